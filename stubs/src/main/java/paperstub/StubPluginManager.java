// Stand-in for the Paper plugin manager: plugins, permissions and event dispatch.
package paperstub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

final class StubPluginManager implements PluginManager {

    private final StubServer server;
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    final Map<String, Permission> perms = new ConcurrentHashMap<>();
    final Map<Plugin, PluginDescriptionFile> descriptions = new ConcurrentHashMap<>();

    StubPluginManager(StubServer server) {
        this.server = server;
    }

    /** Registers and enables a plugin (main thread). */
    void add(JavaPlugin p, PluginDescriptionFile desc) {
        synchronized (plugins) {
            plugins.put(p.getName(), p);
        }
        descriptions.put(p, desc);
        p.getLogger().info("Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
        try {
            // No PluginEnableEvent is fired after enabling, unlike Bukkit.
            p.setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName() + " (Is it up to date?)", e);
            disablePlugin(p);
        }
    }

    @Override public Plugin getPlugin(String name) {
        synchronized (plugins) {
            return plugins.get(name);
        }
    }

    List<Plugin> enabled() {
        List<Plugin> on = new ArrayList<>();
        synchronized (plugins) {
            for (Plugin p : plugins.values()) if (p.isEnabled()) on.add(p);
        }
        return on;
    }

    @Override public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        // Only listeners and scheduled tasks are dropped here; Bukkit also fires
        // PluginDisableEvent and unregisters the plugin's services and plugin messaging channels.
        HandlerList.unregisterAll(plugin);
        server.sched.cancelAll(plugin);
    }

    // ---- events ----

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new HashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // A method marked @EventHandler with a wrong signature is skipped silently, whereas
            // Bukkit logs an error that names the invalid handler signature.
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            handlerList(type).register(new RegisteredListener(listener, (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new EventException(ex);
                }
            }, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    /** The static handler list of an event class or its nearest superclass that has one. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No static getHandlerList() for " + type.getName());
    }

    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isMain())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !server.isMain())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + l.getPlugin().getName() + " v" + l.getPlugin().getPluginMeta().getVersion(), cause);
            }
        }
    }

    // ---- permissions ----

    @Override public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase();
        if (perms.putIfAbsent(name, perm) != null)
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
    }

    @Override public void removePermission(Permission perm) {
        removePermission(perm.getName());
    }

    @Override public void removePermission(String name) {
        perms.remove(name.toLowerCase());
    }

    @Override public Permission getPermission(String name) {
        return perms.get(name.toLowerCase());
    }

    /** Bukkit-like check: explicit grants and their children over defaults and their children; unregistered nodes fall to op. */
    boolean has(boolean op, Map<String, Boolean> granted, String node) {
        node = node.toLowerCase();
        Map<String, Boolean> eff = new java.util.HashMap<>();
        for (Permission p : perms.values()) if (applies(p.getDefault(), op)) set(eff, p.getName().toLowerCase(), true, 0);
        if (granted != null) synchronized (granted) {
            granted.forEach((k, v) -> set(eff, k.toLowerCase(), v, 0));
        }
        Boolean v = eff.get(node);
        if (v != null) return v;
        Permission p = perms.get(node);
        return p == null ? op : applies(p.getDefault(), op);
    }

    private void set(Map<String, Boolean> eff, String name, boolean value, int depth) {
        eff.put(name, value);
        Permission p = perms.get(name);
        if (p == null || depth > 32) return;
        p.getChildren().forEach((child, v) -> set(eff, child.toLowerCase(), v == value, depth + 1));
    }

    private static boolean applies(PermissionDefault d, boolean op) {
        return d == PermissionDefault.TRUE || (d == PermissionDefault.OP && op) || (d == PermissionDefault.NOT_OP && !op);
    }
}
