// Stand-in for Paper's API: org.bukkit.event.HandlerList, the listeners of one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.jetbrains.annotations.NotNull;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * A listener registered twice is added twice here and then called twice per event, while Paper
     * throws IllegalStateException for one already registered at that priority.
     */
    public synchronized void register(@NotNull RegisteredListener listener) {
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(@NotNull Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin().equals(plugin))) {
            bake();
        }
    }

    public synchronized void unregisterAllListeners() {
        listeners.clear();
        bake();
    }

    private void bake() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = sorted.toArray(new RegisteredListener[0]);
    }

    /** The listeners, LOWEST first, in registration order within a priority. */
    public @NotNull RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    private static List<HandlerList> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    public static void unregisterAll(@NotNull Plugin plugin) {
        for (HandlerList h : all()) {
            h.unregister(plugin);
        }
    }

    public static void unregisterAll() {
        for (HandlerList h : all()) {
            h.unregisterAllListeners();
        }
    }
}
