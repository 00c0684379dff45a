/*
 * Reads the plugin configuration once into typed final fields. It fills in defaults for missing
 * keys, clamps numeric options into fixed ranges, and throws IllegalArgumentException on invalid
 * values, so a bad config fails during construction. Lists of maps become Reason, Category and
 * Template records, and every configured duration is checked through DurationParser. Item icons
 * are not checked by the constructor; validateIcons does that in a separate call, and icon and
 * iconOr can also be used on their own.
 */
package link.systemlukas.staffpanel.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;

import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.PunishmentKind;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Typed view of the plugin configuration. */
public final class Settings {
    public final String language;
    public final String serverName;
    public final Storage storage;
    public final String ipSalt;
    public final boolean altLookup;
    public final boolean chatLogEnabled;
    public final int chatLogKeep;
    public final int chatLogRetentionDays;
    public final boolean requireReason;
    public final String defaultReason;
    public final boolean allowIpBans;
    /**
     * Longest temporary punishment in milliseconds, derived from a day count. It is 0 when the key
     * is unset or negative.
     */
    public final long maxTempMillis;
    public final String appealUrl;
    /**
     * Holds one entry per PunishmentKind, filled in by the constructor; every kind defaults to
     * true except WARN.
     */
    public final Map<PunishmentKind, Boolean> broadcast = new LinkedHashMap<>();
    public final List<String> mutedCommands;
    public final List<String> durations;
    public final List<Reason> reasons;
    public final int reportCooldownSeconds;
    public final int reportMaxOpen;
    public final int reportMaxPerDay;
    public final int reportDuplicateMinutes;
    public final int reportAbuseStrikes;
    public final int reportMaxLength;
    public final boolean reportChat;
    public final boolean reportActionbar;
    public final String reportSound;
    public final List<Category> categories;
    public final boolean vanishOnEnter;
    public final boolean staffFly;
    public final boolean staffInvulnerable;
    /**
     * Maps a hotbar item key to a slot 0-8, and no two keys share a slot.
     */
    public final Map<String, Integer> hotbar;
    public final boolean freezeEnabled;
    public final boolean freezeAllowChat;
    public final boolean freezeLogoutPunish;
    public final long freezeLogoutMillis;
    public final String freezeLogoutReason;
    public final List<Integer> slowmodePresets;
    public final int clearLines;
    public final String staffChatFormat;
    public final int sampleSeconds;
    public final int historySamples;
    public final int lagChunks;
    public final String maintenanceKick;
    public final String maintenanceMotd;
    public final List<Template> templates;
    public final String webhookUrl;
    public final boolean webhookInsecure;
    public final String webhookName;
    public final List<String> webhookEvents;
    public final boolean inspectEdit;
    public final boolean demoEnabled;
    public final boolean demoOnly;

    /**
     * The type is always lowercase sqlite or mysql, and the prefix is up to 16 letters, digits or
     * underscores.
     */
    public record Storage(String type, String sqliteFile, String host, int port, String database,
                          String username, String password, boolean useSsl, int poolSize, String prefix) {
        public boolean sqlite() {
            // Exact comparison works because the constructor lowercases the type, so "SQLite" in
            // the config still counts.
            return type.equals("sqlite");
        }

        public Path sqlitePath(Path dataFolder) {
            // A relative file name resolves inside the data folder; an absolute path replaces the
            // folder, following Path.resolve.
            return dataFolder.resolve(sqliteFile);
        }
    }

    /**
     * kind is null and durationMillis is -1 when the config entry leaves them out.
     */
    public record Reason(String id, String name, String icon, PunishmentKind kind, long durationMillis, String reason) {
    }

    public record Category(String id, String name, String icon) {
    }

    public record Template(String name, String text) {
    }

    public Settings(FileConfiguration c) {
        language = c.getString("language", "en").toLowerCase(Locale.ROOT);
        serverName = c.getString("server-name", "main");

        String type = c.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
        // Only the two supported backends pass; e.g. "postgres" fails here.
        if (!type.equals("sqlite") && !type.equals("mysql")) {
            throw new IllegalArgumentException("storage.type must be sqlite or mysql, found '" + type + "'");
        }
        String prefix = c.getString("storage.table-prefix", "sp_");
        // An empty prefix is allowed. "sp_" passes, but "sp-" fails because of the dash.
        if (!prefix.matches("[A-Za-z0-9_]{0,16}")) {
            throw new IllegalArgumentException("storage.table-prefix may only contain letters, digits and _ (max 16)");
        }
        storage = new Storage(type, c.getString("storage.sqlite-file", "staffpanel.db"),
                c.getString("storage.host", "localhost"), c.getInt("storage.port", 3306),
                c.getString("storage.database", "staffpanel"), c.getString("storage.username", "staffpanel"),
                c.getString("storage.password", ""), c.getBoolean("storage.use-ssl", false),
                Math.max(1, c.getInt("storage.pool-size", 6)), prefix);

        ipSalt = c.getString("privacy.ip-hash-salt", "");
        altLookup = c.getBoolean("privacy.alt-lookup", true);
        chatLogEnabled = c.getBoolean("privacy.chat-log.enabled", true);
        // Kept within 5-500, e.g. 3 becomes 5 and 900 becomes 500.
        chatLogKeep = clamp(c.getInt("privacy.chat-log.keep-per-player", 50), 5, 500);
        chatLogRetentionDays = Math.max(1, c.getInt("privacy.chat-log.retention-days", 14));

        requireReason = c.getBoolean("punishments.require-reason", true);
        defaultReason = c.getString("punishments.default-reason", "No reason given");
        allowIpBans = c.getBoolean("punishments.allow-ip-bans", true);
        // Configured in days: 7 gives 7 × 86,400,000 = 604,800,000 ms. Negative values are raised
        // to 0 before multiplying.
        maxTempMillis = Math.max(0, c.getLong("punishments.max-temp-duration", 0)) * 86_400_000L;
        appealUrl = c.getString("punishments.appeal-url", "");
        for (PunishmentKind k : PunishmentKind.values()) {
            // Each kind reads punishments.broadcast.<lowercase kind name> and defaults to on for
            // everything but WARN.
            broadcast.put(k, c.getBoolean("punishments.broadcast." + k.name().toLowerCase(Locale.ROOT), k != PunishmentKind.WARN));
        }
        mutedCommands = c.getStringList("punishments.muted-commands").stream()
                .map(s -> s.toLowerCase(Locale.ROOT)).toList();
        List<String> d = new ArrayList<>();
        // Every listed duration must parse, so one bad entry such as "3x" stops loading. An empty
        // list falls back to 1h, 1d and 7d.
        for (String s : c.getStringList("punishments.durations")) {
            if (DurationParser.parse(s).isEmpty()) {
                throw new IllegalArgumentException("punishments.durations: '" + s + "' is not a duration (examples: 30m, 2h, 7d, 1w)");
            }
            d.add(s);
        }
        durations = List.copyOf(d.isEmpty() ? List.of("1h", "1d", "7d") : d);
        reasons = parseReasons(c.getMapList("punishments.reasons"));

        reportCooldownSeconds = Math.max(0, c.getInt("reports.cooldown-seconds", 120));
        // The open-report and daily limits are at least 1, while the cooldown, duplicate window
        // and strike count may be 0.
        reportMaxOpen = Math.max(1, c.getInt("reports.max-open-per-player", 3));
        reportMaxPerDay = Math.max(1, c.getInt("reports.max-per-day", 10));
        reportDuplicateMinutes = Math.max(0, c.getInt("reports.duplicate-window-minutes", 30));
        reportAbuseStrikes = Math.max(0, c.getInt("reports.abuse-strikes-block", 3));
        // Reason text length is held between 10 and 400 characters.
        reportMaxLength = clamp(c.getInt("reports.max-reason-length", 120), 10, 400);
        reportChat = c.getBoolean("reports.notify.chat", true);
        reportActionbar = c.getBoolean("reports.notify.actionbar", true);
        reportSound = c.getString("reports.notify.sound", "block.note_block.bell");
        categories = parseCategories(c.getMapList("reports.categories"));

        vanishOnEnter = c.getBoolean("staff-mode.vanish-on-enter", true);
        staffFly = c.getBoolean("staff-mode.fly", true);
        staffInvulnerable = c.getBoolean("staff-mode.invulnerable", true);
        Map<String, Integer> hb = new LinkedHashMap<>();
        ConfigurationSection hs = c.getConfigurationSection("staff-mode.hotbar");
        if (hs != null) {
            for (String key : hs.getKeys(false)) {
                // A missing or non-integer value reads as -1 and fails the range check.
                int slot = hs.getInt(key, -1);
                if (slot < 0 || slot > 8) {
                    throw new IllegalArgumentException("staff-mode.hotbar." + key + " must be a hotbar slot 0-8");
                }
                // Slots must be unique: if two keys are both set to 4, the second one fails.
                if (hb.containsValue(slot)) {
                    throw new IllegalArgumentException("staff-mode.hotbar: slot " + slot + " is used twice");
                }
                hb.put(key, slot);
            }
        }
        hotbar = Map.copyOf(hb);

        freezeEnabled = c.getBoolean("freeze.enabled", true);
        freezeAllowChat = c.getBoolean("freeze.allow-chat", true);
        freezeLogoutPunish = c.getBoolean("freeze.logout-punishment.enabled", true);
        // The default 7d goes through the same parser, so an unparsable value stops loading
        // instead of falling back.
        OptionalLong fl = DurationParser.parse(c.getString("freeze.logout-punishment.duration", "7d"));
        if (fl.isEmpty()) {
            throw new IllegalArgumentException("freeze.logout-punishment.duration is not a valid duration");
        }
        freezeLogoutMillis = fl.getAsLong();
        freezeLogoutReason = c.getString("freeze.logout-punishment.reason", "Logged out while frozen");

        List<Integer> sp = new ArrayList<>();
        // Presets outside 1-3600 are dropped silently rather than failing. If none remain, 3, 5,
        // 10 and 30 are used.
        for (int v : c.getIntegerList("chat.slowmode-presets")) {
            if (v > 0 && v <= 3600) {
                sp.add(v);
            }
        }
        slowmodePresets = List.copyOf(sp.isEmpty() ? List.of(3, 5, 10, 30) : sp);
        // Clear lines are kept within 20-400, e.g. 10 becomes 20.
        clearLines = clamp(c.getInt("chat.clear-lines", 120), 20, 400);
        staffChatFormat = c.getString("chat.staff-chat-format", "<gray><player></gray>: <message>");

        // Sample interval is 1-120 seconds, history is 36-720 samples, and lag chunks are 3-21.
        sampleSeconds = clamp(c.getInt("monitor.sample-interval-seconds", 10), 1, 120);
        historySamples = clamp(c.getInt("monitor.history-samples", 90), 36, 720);
        lagChunks = clamp(c.getInt("monitor.lag-chunks", 14), 3, 21);
        maintenanceKick = c.getString("maintenance.kick-message", "Maintenance");
        maintenanceMotd = c.getString("maintenance.motd", "Maintenance");

        List<Template> t = new ArrayList<>();
        for (Map<?, ?> m : c.getMapList("broadcast.templates")) {
            t.add(new Template(String.valueOf(m.get("name")), String.valueOf(m.get("text"))));
        }
        templates = List.copyOf(t);

        webhookUrl = c.getString("discord-webhook.url", "");
        webhookInsecure = c.getBoolean("discord-webhook.allow-insecure", false);
        if (!webhookUrl.isEmpty() && !webhookUrl.startsWith("https://")
                && !(webhookInsecure && webhookUrl.startsWith("http://"))) {
            throw new IllegalArgumentException("discord-webhook.url must start with https:// (http:// only with allow-insecure: true, for local testing)");
        }
        webhookName = c.getString("discord-webhook.username", "StaffPanel");
        webhookEvents = c.getStringList("discord-webhook.events").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();

        inspectEdit = c.getBoolean("inspect.edit-enabled", true);
        demoOnly = c.getBoolean("demo.only", false);
        // demo.only forces demo mode on, whatever demo.enabled says.
        demoEnabled = demoOnly || c.getBoolean("demo.enabled", false);
    }

    /**
     * Converts each map to a Reason, matching kind names case-insensitively against
     * PunishmentKind. A bad kind or duration produces an error naming the entry's id. The 14-entry
     * limit is checked only after every entry has parsed.
     */
    private static List<Reason> parseReasons(List<Map<?, ?>> list) {
        List<Reason> out = new ArrayList<>();
        for (Map<?, ?> m : list) {
            String id = String.valueOf(m.get("id"));
            PunishmentKind kind = null;
            if (m.get("kind") != null) {
                try {
                    kind = PunishmentKind.valueOf(String.valueOf(m.get("kind")).toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("punishments.reasons '" + id + "': unknown kind '" + m.get("kind") + "'");
                }
            }
            long dur = -1L;
            if (m.get("duration") != null) {
                OptionalLong p = DurationParser.parse(String.valueOf(m.get("duration")));
                if (p.isEmpty()) {
                    throw new IllegalArgumentException("punishments.reasons '" + id + "': bad duration '" + m.get("duration") + "'");
                }
                dur = p.getAsLong();
            }
            out.add(new Reason(id, String.valueOf(m.get("name")), String.valueOf(m.get("icon")),
                    kind, dur, String.valueOf(m.get("reason"))));
        }
        if (out.size() > 14) {
            throw new IllegalArgumentException("punishments.reasons: at most 14 templates fit the menu");
        }
        return List.copyOf(out);
    }

    /**
     * Requires between 1 and 14 categories; entries are taken in config order and their ids are
     * not checked.
     */
    private static List<Category> parseCategories(List<Map<?, ?>> list) {
        List<Category> out = new ArrayList<>();
        for (Map<?, ?> m : list) {
            String id = String.valueOf(m.get("id"));
            out.add(new Category(id, String.valueOf(m.get("name")), String.valueOf(m.get("icon"))));
        }
        if (out.isEmpty()) {
            throw new IllegalArgumentException("reports.categories needs at least one category");
        }
        if (out.size() > 14) {
            throw new IllegalArgumentException("reports.categories: at most 14 fit the menu");
        }
        return List.copyOf(out);
    }

    /** Fails on the first reason or category icon that is not a known item. */
    public void validateIcons() {
        for (Reason r : reasons) {
            icon(r.icon(), "punishments.reasons '" + r.id() + "'");
        }
        for (Category c : categories) {
            icon(c.icon(), "reports.categories '" + c.id() + "'");
        }
    }

    /**
     * Resolves the name through Material.matchMaterial and requires an item, so a material that is
     * not an item also fails. The error message starts with where.
     */
    public static Material icon(String name, String where) {
        Material mat = Material.matchMaterial(name);
        if (mat == null || !mat.isItem()) {
            throw new IllegalArgumentException(where + ": unknown item '" + name + "'");
        }
        return mat;
    }

    /**
     * Returns the fallback only when the name matches no material, and unlike icon it does not
     * require the match to be an item.
     */
    public static Material iconOr(String name, Material fallback) {
        Material mat = Material.matchMaterial(name);
        return mat == null ? fallback : mat;
    }

    /**
     * Bounds v to lo..hi, e.g. clamp(2, 5, 500) is 5 and clamp(900, 5, 500) is 500.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
