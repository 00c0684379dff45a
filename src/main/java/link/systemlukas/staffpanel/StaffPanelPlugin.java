/*
 * Starts the staff panel in one of three ways: it disables itself on invalid config, runs a
 * storage-free demo-only sandbox, or opens the database and builds the full set of services,
 * listeners, commands and timers. Every component reads the current Runtime and IpHasher through a
 * supplier lambda rather than a captured copy. That lets reloadAll swap those two fields without
 * rewiring anything. onDisable tolerates a partial enable, because several fields stay null when
 * onEnable returns early.
 */
package link.systemlukas.staffpanel;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.logging.Level;

import link.systemlukas.staffpanel.backend.LiveBackend;
import link.systemlukas.staffpanel.command.PanelCommand;
import link.systemlukas.staffpanel.command.PunishCommands;
import link.systemlukas.staffpanel.command.ReportCommand;
import link.systemlukas.staffpanel.command.ToolCommands;
import link.systemlukas.staffpanel.config.Runtime;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.gui.Panel;
import link.systemlukas.staffpanel.listener.ChatListener;
import link.systemlukas.staffpanel.listener.ConnectionListener;
import link.systemlukas.staffpanel.listener.FreezeListener;
import link.systemlukas.staffpanel.listener.StaffModeListener;
import link.systemlukas.staffpanel.listener.VanishListener;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Role;
import link.systemlukas.staffpanel.placeholder.StaffPanelExpansion;
import link.systemlukas.staffpanel.service.Audit;
import link.systemlukas.staffpanel.service.ChatService;
import link.systemlukas.staffpanel.service.FreezeService;
import link.systemlukas.staffpanel.service.MonitorService;
import link.systemlukas.staffpanel.service.PlayerDirectory;
import link.systemlukas.staffpanel.service.PlayerTracker;
import link.systemlukas.staffpanel.service.ServerState;
import link.systemlukas.staffpanel.service.StaffModeService;
import link.systemlukas.staffpanel.service.VanishService;
import link.systemlukas.staffpanel.storage.Database;
import link.systemlukas.staffpanel.storage.SqlStore;
import link.systemlukas.staffpanel.storage.StoreFactory;
import link.systemlukas.staffpanel.util.IpHasher;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;

import org.bukkit.command.TabCompleter;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: wires every subsystem together and registers all listeners.
 * Kept deliberately thin; behaviour lives in listeners, services and panels.
 */
public final class StaffPanelPlugin extends JavaPlugin {

    /**
     * Volatile so that a Runtime swapped in by reloadAll is seen by async timer threads, which
     * read it through the suppliers.
     */
    private volatile Runtime runtime;
    /**
     * Replaced by each ensureSalt call and handed to services only through suppliers, so a
     * regenerated salt reaches them without rewiring.
     */
    private volatile IpHasher hasher;
    /**
     * Stays null in demo-only mode and when the database fails to open; onDisable checks for that.
     */
    private Database db;
    private Sched sched;
    private MonitorService monitor;
    private StaffModeService staffMode;
    private PlayerDirectory directory;
    private ChatService chat;
    private link.systemlukas.staffpanel.service.PunishmentService punishments;
    private link.systemlukas.staffpanel.service.ReportService reports;
    private link.systemlukas.staffpanel.demo.DemoService demo;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            // An IllegalArgumentException from load disables the plugin before any permission,
            // scheduler or command is set up.
            runtime = load();
        } catch (IllegalArgumentException e) {
            getLogger().severe("config.yml is invalid: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Registered before the demo-only branch, so both modes define the same permission nodes.
        registerPermissions();
        sched = new Sched(this);

        if (runtime.settings().demoOnly) {
            enableDemoOnly();
            return;
        }

        // Only the full mode creates a salt and hasher; demo-only never touches privacy settings.
        ensureSalt();

        // Storage comes from config.yml. A broken database disables the plugin
        // with a single log line.
        try {
            SqlStore store = StoreFactory.create(
                    runtime.settings().storage, getDataFolder().toPath(), getLogger());
            // The connection count is 1 for SQLite, otherwise poolSize capped at 4. A configured
            // 10 becomes 4 and a configured 2 stays 2.
            db = new Database(store,
                    runtime.settings().storage.sqlite()
                            ? 1 : Math.min(4, runtime.settings().storage.poolSize()),
                    getLogger());
            getLogger().info("Storage ready: " + runtime.settings().storage.type()
                    + ", schema version " + db.schemaVersion());
        } catch (SQLException | com.zaxxer.hikari.pool.HikariPool.PoolInitializationException e) {
            // Hikari pool start-up failures are caught alongside SQLException. The exception is
            // logged only by message, so the failure shows as one log line without a stack trace.
            getLogger().log(Level.SEVERE, "Cannot open the database (" + e.getMessage()
                    + "). StaffPanel is disabled; check storage in config.yml.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Core services.
        directory = new PlayerDirectory(db);
        var audit = new Audit(this, db, () -> runtime);
        var state = new ServerState(db);
        // Loaded synchronously here, before any listener or command that receives state is
        // registered.
        state.load();
        var tracker = new PlayerTracker(db, directory, () -> hasher, () -> runtime);
        punishments = new link.systemlukas.staffpanel.service.PunishmentService(
                db, audit, sched, () -> runtime, () -> hasher);
        reports = new link.systemlukas.staffpanel.service.ReportService(db, audit, sched, () -> runtime);
        chat = new ChatService(db, () -> runtime);
        monitor = new MonitorService(sched, () -> runtime);
        var freeze = new FreezeService(sched, () -> runtime);
        var vanish = new VanishService(this, sched);
        staffMode = new StaffModeService(getDataFolder().toPath(), getLogger(), () -> runtime, vanish);

        // One backend aggregates the live services and is shared by the connection and staff-mode
        // listeners and by the commands.
        var backend = new LiveBackend(sched, () -> runtime, db, audit, directory, tracker,
                punishments, reports, state, monitor, freeze, vanish, staffMode);
        var panel = new Panel(this, () -> runtime, sched);
        // The sandbox can run beside live data. demo may stay null, so PanelCommand receives it as
        // a supplier.
        if (runtime.settings().demoEnabled) {
            demo = new link.systemlukas.staffpanel.demo.DemoService(
                    this, panel, () -> runtime, sched);
        }

        // Listeners.
        var pm = getServer().getPluginManager();
        pm.registerEvents(new ConnectionListener(sched, () -> runtime, punishments, state, tracker,
                vanish, staffMode, freeze, chat, reports, audit, backend), this);
        pm.registerEvents(new ChatListener(() -> runtime, punishments, state, chat, freeze), this);
        pm.registerEvents(new FreezeListener(freeze, () -> runtime), this);
        pm.registerEvents(new StaffModeListener(() -> runtime, staffMode, backend, panel, reports), this);
        pm.registerEvents(new VanishListener(vanish), this);

        // Commands.
        bind("panel", new PanelCommand(panel, () -> runtime, backend, directory, reports,
                () -> demo, this::reloadAll, getPluginMeta().getVersion()));
        // bind throws IllegalStateException for any name absent from plugin.yml, which aborts the
        // rest of onEnable.
        bind("report", new ReportCommand(panel, () -> runtime, backend, directory));
        var punishCommands = new PunishCommands(panel, () -> runtime, directory, punishments, backend);
        // A single PunishCommands instance is bound to all fifteen names.
        for (String c : new String[] {"punish", "ban", "tempban", "unban", "mute", "tempmute",
                "unmute", "kick", "warn", "history", "note", "alts", "chatlog", "invsee", "endersee"}) {
            bind(c, punishCommands);
        }
        var toolCommands = new ToolCommands(() -> runtime, backend, directory, chat, state);
        // A single ToolCommands instance serves these eight names.
        for (String c : new String[] {"freeze", "vanish", "staffmode", "staffchat", "slowmode",
                "clearchat", "mutechat", "maintenance"}) {
            bind(c, toolCommands);
        }

        // PlaceholderAPI is optional.
        if (pm.getPlugin("PlaceholderAPI") != null) {
            // Constructed only when PlaceholderAPI is installed, so the expansion class is not
            // used otherwise.
            new StaffPanelExpansion(getPluginMeta().getVersion(), reports, punishments, state,
                    monitor, freeze, vanish, staffMode).register();
            getLogger().info("PlaceholderAPI expansion registered (%staffpanel_*%).");
        }

        monitor.start();
        // Loads the directory at once in the background instead of waiting for the first periodic
        // reload.
        sched.async(directory::reload);
        // Periodic refreshes of online mutes, reports, punishment counts and the player directory,
        // plus chat log pruning.
        sched.asyncTimer(() -> punishments.refreshOnlineMutes(), 30L, 30L);
        sched.asyncTimer(() -> {
            reports.refresh();
            punishments.refreshCounts();
        }, 2L, 15L);
        sched.asyncTimer(directory::reload, 300L, 300L);
        sched.asyncTimer(chat::prune, 60L, 3600L);

        if (Sched.isFolia()) {
            getLogger().info("Folia detected: live inventory editing and the lag-chunk scan are "
                    + "disabled, TPS is reported per region.");
        }
        // demo is non-null here only when demoEnabled created the sandbox above.
        getLogger().info("StaffPanel " + getPluginMeta().getVersion() + " enabled"
                + (demo != null ? " (demo sandbox ON)" : "") + ".");
    }

    /** Demo-only mode: a simulated panel without any storage or live state. */
    private void enableDemoOnly() {
        // No database, listeners or timers exist in this mode. The same 25 command names as the
        // full mode all go to one DemoOnlyCommands executor.
        var panel = new Panel(this, () -> runtime, sched);
        demo = new link.systemlukas.staffpanel.demo.DemoService(this, panel, () -> runtime, sched);
        var cmds = new link.systemlukas.staffpanel.command.DemoOnlyCommands(() -> runtime, demo);
        for (String c : new String[] {"panel", "report", "punish", "ban", "tempban", "unban", "mute",
                "tempmute", "unmute", "kick", "warn", "history", "note", "alts", "chatlog", "invsee",
                "endersee", "freeze", "vanish", "staffmode", "staffchat", "slowmode", "clearchat",
                "mutechat", "maintenance"}) {
            bind(c, cmds);
        }
        getLogger().info("StaffPanel " + getPluginMeta().getVersion()
                + " enabled in DEMO-ONLY mode: /panel opens a sandbox with simulated players; nothing real is loaded.");
    }

    @Override
    public void onDisable() {
        // Each field is checked because onEnable may have returned early, after config, database
        // or demo-only handling, leaving it null.
        if (staffMode != null) {
            staffMode.shutdown();
        }
        if (monitor != null) {
            monitor.stop();
        }
        if (db != null) {
            db.close();
        }
    }

    /** Binds one executor to a command, failing loudly if plugin.yml lacks it. */
    private void bind(String name, org.bukkit.command.CommandExecutor executor) {
        // getCommand returns null when plugin.yml does not declare the name.
        var cmd = getCommand(name);
        if (cmd == null) {
            throw new IllegalStateException("command missing in plugin.yml: " + name);
        }
        cmd.setExecutor(executor);
        // Executors that also implement TabCompleter supply completions; others keep the default
        // tab completion.
        if (executor instanceof TabCompleter tc) {
            cmd.setTabCompleter(tc);
        }
    }

    // ---- configuration ----

    private Runtime load() {
        // Re-reads config.yml from disk, so manual edits are picked up on reload.
        reloadConfig();
        Settings s = new Settings(getConfig());
        s.validateIcons();
        // An IllegalArgumentException from Settings, validateIcons or Messages.load propagates to
        // onEnable or reloadAll.
        return new Runtime(s, Messages.load(this, s.language, getLogger()));
    }

    /** Hot-applies config + language. Returns an error message (rejected) or null. */
    private String reloadAll() {
        try {
            Runtime fresh = load();
            // The open Database keeps its old storage settings. A changed storage section only
            // logs a warning, and the reload is still accepted.
            if (!fresh.settings().storage.equals(runtime.settings().storage)) {
                getLogger().warning("storage settings changed; a restart is needed for them to take effect.");
            }
            // Assigned only after load succeeded, so a rejected reload leaves the previous Runtime
            // in place.
            runtime = fresh;
            // Re-reads the salt from the freshly loaded config and rebuilds the hasher, generating
            // a salt if the file's value is now blank.
            ensureSalt();
            return null;
        } catch (IllegalArgumentException e) {
            getLogger().warning("Reload rejected: " + e.getMessage());
            // Callers read null as success and a non-null message as the rejection reason.
            return e.getMessage();
        }
    }

    /** Generates and persists the secret salt on first start. */
    private void ensureSalt() {
        // A missing key yields an empty default, and isBlank also treats a whitespace-only value
        // as absent.
        String salt = getConfig().getString("privacy.ip-hash-salt", "");
        if (salt.isBlank()) {
            // 24 random bytes become a 48-character lowercase hex string.
            byte[] raw = new byte[24];
            new SecureRandom().nextBytes(raw);
            salt = HexFormat.of().formatHex(raw);
            getConfig().set("privacy.ip-hash-salt", salt);
            // Persisted so later starts reuse the same salt and address hashes stay comparable
            // across restarts.
            saveConfig();
            getLogger().info("Generated a new secret salt for address hashes (privacy.ip-hash-salt).");
        }
        hasher = new IpHasher(salt);
    }

    // ---- permissions ----

    private void registerPermissions() {
        var pm = getServer().getPluginManager();
        // The root wildcard defaults to operators. Its children are every action node plus five
        // extra nodes.
        Permission all = new Permission("staffpanel.*", "Everything", PermissionDefault.OP);
        for (Action a : Action.values()) {
            add(pm, new Permission(a.node(),
                    "StaffPanel: " + a.area() + " " + a.action(), PermissionDefault.OP));
            all.getChildren().put(a.node(), true);
        }
        for (String extra : new String[] {"staffpanel.immune", "staffpanel.immune.override",
                "staffpanel.vanish.see", "staffpanel.maintenance.bypass", "staffpanel.report.bypass"}) {
            all.getChildren().put(extra, true);
        }
        add(pm, all);
        for (Role r : Role.values()) {
            // Role bundles default to FALSE, so players get them only when granted explicitly.
            Permission p = new Permission(r.node(), "Role bundle: " + r.id(), PermissionDefault.FALSE);
            for (Action a : r.actions()) {
                p.getChildren().put(a.node(), true);
            }
            // Every role except HELPER also sees vanished staff.
            if (r != Role.HELPER) {
                p.getChildren().put("staffpanel.vanish.see", true);
            }
            add(pm, p);
        }
        // Per-area wildcards.
        for (Action a : Action.values()) {
            String node = "staffpanel." + a.area() + ".*";
            // Several actions can share an area, so the first action of an area builds the
            // wildcard with all of that area's nodes. Later actions in the same area find it
            // already registered and skip it.
            if (pm.getPermission(node) == null) {
                Permission area = new Permission(node, "All " + a.area() + " actions",
                        PermissionDefault.FALSE);
                for (Action b : Action.values()) {
                    if (b.area().equals(a.area())) {
                        area.getChildren().put(b.node(), true);
                    }
                }
                add(pm, area);
            }
        }
    }

    private void add(org.bukkit.plugin.PluginManager pm, Permission p) {
        // Bukkit's addPermission rejects a name that is already registered, so the old node is
        // removed first and replaced.
        if (pm.getPermission(p.getName()) != null) {
            pm.removePermission(p.getName());
        }
        pm.addPermission(p);
    }
}
