// Stand-in for the Paper server: the server object, its main thread, output and the facade tests use.
package paperstub;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import paperstub.api.StubProfile;

public final class StubServer implements Server {

    final Path dir;
    final StubPluginManager pm = new StubPluginManager(this);
    final StubConsole console = new StubConsole(this);
    final Schedulers sched = new Schedulers(this);
    final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    final Map<UUID, StubPlayer> online = new LinkedHashMap<>();
    /** Last state of players who left, by UUID: name, op, grants, inventories, location. */
    final Map<UUID, StubPlayer> known = new HashMap<>();
    final Set<UUID> ops = new HashSet<>();
    final Map<UUID, Map<String, Boolean>> grants = new HashMap<>();
    final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "stub-async"));
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-timer"));
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> out = new ArrayList<>();
    private int mark;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread main;
    private volatile boolean running = true;
    volatile long ticks;
    private final long[] tickTimes = new long[100];
    private final long[] intervals = new long[18000];
    private long intervalCount;
    private final Console cmds = new Console(this);

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private StubServer(Path dir) {
        this.dir = dir;
        logger.setUseParentHandlers(false);
        SimpleFormatter f = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + r.getLevel().getName() + "] " + f.formatMessage(r));
                if (r.getThrown() != null) trace(r.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // Always creates exactly these three worlds, named as a default Paper server names them.
        // Paper instead loads the worlds set in its configuration, and there can be more of them.
        for (World.Environment env : new World.Environment[]{World.Environment.NORMAL, World.Environment.NETHER, World.Environment.THE_END}) {
            String name = env == World.Environment.NORMAL ? "world" : env == World.Environment.NETHER ? "world_nether" : "world_the_end";
            worlds.put(name, new StubWorld(this, name, env));
        }
        main = daemon(this::loop, "Server thread");
    }

    // ---- facade ----

    public static StubServer start(Path serverDir, boolean placeholderApi) {
        HandlerList.unregisterAll();
        PlaceholderAPI.reset();
        StubServer s = new StubServer(serverDir.toAbsolutePath());
        Bukkit.setServer(s);
        s.main.start();
        if (placeholderApi) {
            s.onMain(() -> {
                PapiPlugin p = new PapiPlugin();
                PluginDescriptionFile d = new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PapiPlugin.class.getName());
                p.init(s, d, s.dir.resolve("plugins/PlaceholderAPI").toFile());
                s.pm.add(p, d);
            });
        }
        return s;
    }

    public Plugin loadPlugin(File jar) {
        try {
            URLClassLoader l = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StubServer.class.getClassLoader());
            loaders.add(l);
            URL yml = l.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
            try (InputStream in = yml.openStream()) {
                return load(l, new PluginDescriptionFile(in));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Plugin loadPlugin(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml on the class path");
            return load(loader, new PluginDescriptionFile(in));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Plugin load(ClassLoader loader, PluginDescriptionFile desc) {
        JavaPlugin[] p = new JavaPlugin[1];
        onMain(() -> {
            try {
                p[0] = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load " + desc.getName(), e);
            }
            p[0].init(this, desc, dir.resolve("plugins").resolve(desc.getName()).toFile());
            for (var perm : desc.getPermissions()) {
                try {
                    pm.addPermission(perm);
                } catch (IllegalArgumentException e) {
                    logger.warning("Plugin " + desc.getName() + " tried to register permission '" + perm.getName() + "' but it's already registered");
                }
            }
            pm.add(p[0], desc);
        });
        return p[0];
    }

    public void run(String consoleLine) {
        cmds.run(consoleLine.stripLeading()); // a trailing space matters to `tab`
    }

    public List<String> lines() {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }

    public int mark() {
        synchronized (out) {
            return mark = out.size();
        }
    }

    public String awaitLine(String fragment, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (out) {
            int i = mark;
            while (true) {
                for (; i < out.size(); i++) if (out.get(i).contains(fragment)) return out.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    out.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean[] ok = new boolean[1];
            onMain(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) return true;
            if (System.currentTimeMillis() >= end) return false;
            sleep(50);
        }
    }

    public Player player(String name) {
        return getPlayerExact(name);
    }

    public void shutdown() {
        if (!running) return;
        onMain(() -> {
            List<Plugin> ps = new ArrayList<>(pm.plugins.values());
            for (int i = ps.size() - 1; i >= 0; i--) pm.disablePlugin(ps.get(i));
        });
        running = false;
        main.interrupt();
        try {
            main.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
        timer.shutdownNow();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        HandlerList.unregisterAll();
        PlaceholderAPI.reset();
        for (URLClassLoader l : loaders) {
            try {
                l.close();
            } catch (java.io.IOException ignored) {
                // nothing to do on a closing server
            }
        }
    }

    // ---- main thread ----

    boolean isMain() {
        return Thread.currentThread() == main;
    }

    /** Runs r on the main thread and waits for it; exceptions are logged. */
    void onMain(Runnable r) {
        if (isMain()) {
            safe(r, "console line");
            return;
        }
        if (!running) return;
        FutureTask<Void> t = new FutureTask<>(() -> safe(r, "console line"), null);
        queue.add(t);
        try {
            while (running) {
                try {
                    t.get(100, TimeUnit.MILLISECONDS);
                    return;
                } catch (java.util.concurrent.TimeoutException ignored) {
                    // keep waiting while the server runs
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Queues r for the main thread without waiting. */
    void later(Runnable r) {
        if (running) queue.add(r);
    }

    void safe(Runnable r, String what) {
        try {
            r.run();
        } catch (Throwable e) {
            logger.log(java.util.logging.Level.SEVERE, "Error in " + what, e);
        }
    }

    /** Lets the server run n ticks (never call on the main thread). */
    void waitTicks(long n) {
        long end = ticks + n;
        while (running && ticks < end) sleep(5);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        long next = System.nanoTime();
        long lastStart = 0;
        while (running) {
            long start = System.nanoTime();
            if (lastStart != 0) {
                synchronized (intervals) {
                    intervals[(int) (intervalCount++ % intervals.length)] = start - lastStart;
                }
            }
            lastStart = start;
            sched.tick(ticks);
            long took = System.nanoTime() - start;
            synchronized (tickTimes) {
                tickTimes[(int) (ticks % tickTimes.length)] = took;
            }
            ticks++;
            next += 50_000_000L;
            long now = System.nanoTime();
            if (next < now - 2_000_000_000L) next = now;
            try {
                while ((now = System.nanoTime()) < next) {
                    Runnable r = queue.poll(next - now, TimeUnit.NANOSECONDS);
                    if (r != null) safe(r, "task");
                }
            } catch (InterruptedException e) {
                if (!running) break;
            }
        }
        Runnable r;
        while ((r = queue.poll()) != null) if (r instanceof FutureTask<?> f) f.cancel(false);
    }

    /** Fires an event on the thread its kind demands and waits for it. */
    void fire(Event e) {
        if (!e.isAsynchronous()) {
            onMain(() -> pm.callEvent(e));
            return;
        }
        try {
            async.submit(() -> pm.callEvent(e)).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not fire " + e.getEventName(), ex.getCause());
        }
    }

    // ---- output ----

    void print(String line) {
        synchronized (out) {
            out.add(line);
            System.out.println(line);
            out.notifyAll();
        }
    }

    /** Prints each line of a component under a prefix such as "[Alice]". */
    void print(String prefix, Component c) {
        for (String l : plain(c).split("\n", -1)) print(prefix + " " + l);
    }

    void trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        for (String l : w.toString().split("\\R")) print(l);
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    // ---- players ----

    void quit(StubPlayer p) {
        cmds.quit(p);
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- org.bukkit.Server ----

    @Override public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    /**
     * Returns the first online player, in join order, whose name starts with the given text. Paper
     * instead picks, among all prefix matches, the one whose name is closest in length to the
     * text.
     */
    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String low = name.toLowerCase();
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(low)) return p;
        return null;
    }

    @Override public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        StubPlayer k;
        synchronized (online) {
            k = known.get(id);
        }
        // The name is known only for players who left since this stub started. Paper also looks
        // names up in its user cache and saved player data.
        return new StubOfflinePlayer(this, id, k == null ? null : k.getName());
    }

    @Override public World getWorld(String name) {
        // Matches the exact name only, so "World" gives null here. Paper lower-cases the name
        // before the lookup, so there "World" finds "world".
        return worlds.get(name);
    }

    @Override public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override public int getMaxPlayers() {
        // Always 20 in this stub, whereas Paper returns the max-players value from its
        // configuration.
        return 20;
    }

    @Override public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override public PluginManager getPluginManager() {
        return pm;
    }

    @Override public double[] getTPS() {
        int[] windows = {1200, 6000, 18000};
        double[] tps = new double[3];
        synchronized (intervals) {
            for (int w = 0; w < 3; w++) {
                // Like a rolling average that starts full of 20 TPS samples.
                int n = (int) Math.min(windows[w], intervalCount);
                long sum = (windows[w] - n) * 50_000_000L;
                for (int i = 1; i <= n; i++) sum += intervals[(int) ((intervalCount - i) % intervals.length)];
                tps[w] = Math.min(20.0, 1e9 * windows[w] / sum);
            }
        }
        return tps;
    }

    @Override public long[] getTickTimes() {
        synchronized (tickTimes) {
            return tickTimes.clone();
        }
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
        return new StubInventory(owner, size, title);
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, Component.text("Chest"));
    }

    @Override public PlayerProfile createProfile(UUID uuid, String name) {
        return new StubProfile(uuid, name);
    }

    @Override public AsyncScheduler getAsyncScheduler() {
        return sched.async;
    }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() {
        return sched.global;
    }

    @Override public Logger getLogger() {
        return logger;
    }

    @Override public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(getOnlinePlayers());
        all.add(console);
        return all;
    }
}
