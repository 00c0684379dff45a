/*
 * Lists every permission the panel checks, each as an area and an action name that node() joins
 * under the shared "staffpanel" root. Role builds its permission sets from these constants, and
 * forPunishment picks the constant that a given punishment needs.
 */
package link.systemlukas.staffpanel.logic;

/**
 * All permission actions of the panel. Each action maps to a permission node;
 * roles grant fixed sets of actions (see {@link Role}).
 */
public enum Action {

    // panel
    PANEL_USE("panel", "use"),
    PANEL_RELOAD("panel", "reload"),

    // players
    PLAYERS_VIEW("players", "view"),
    PLAYERS_TELEPORT("players", "teleport"),
    PLAYERS_TELEPORTHERE("players", "teleporthere"),
    PLAYERS_FREEZE("players", "freeze"),
    PLAYERS_SPECTATE("players", "spectate"),
    PLAYERS_HEAL("players", "heal"),
    PLAYERS_FEED("players", "feed"),
    PLAYERS_GAMEMODE("players", "gamemode"),
    PLAYERS_CLEAR("players", "clear"),
    PLAYERS_ALTS("players", "alts"),

    // storage
    INVENTORY_VIEW("inventory", "view"),
    INVENTORY_EDIT("inventory", "edit"),
    ENDERCHEST_VIEW("enderchest", "view"),
    ENDERCHEST_EDIT("enderchest", "edit"),

    // notes
    NOTES_VIEW("notes", "view"),
    NOTES_ADD("notes", "add"),
    NOTES_DELETE("notes", "delete"),

    // punishments
    PUNISH_KICK("punish", "kick"),
    PUNISH_MUTE("punish", "mute"),
    PUNISH_TEMPMUTE("punish", "tempmute"),
    PUNISH_BAN("punish", "ban"),
    PUNISH_TEMPBAN("punish", "tempban"),
    PUNISH_WARN("punish", "warn"),
    PUNISH_IPBAN("punish", "ipban"),
    PUNISH_REVOKE("punish", "revoke"),
    PUNISH_HISTORY("punish", "history"),
    PUNISH_APPEAL("punish", "appeal"),

    // monitor
    MONITOR_VIEW("monitor", "view"),
    MONITOR_TELEPORT("monitor", "teleport"),

    // reports
    REPORTS_VIEW("reports", "view"),
    REPORTS_NOTIFY("reports", "notify"),
    REPORTS_CLAIM("reports", "claim"),
    REPORTS_RESOLVE("reports", "resolve"),

    // staffmode and vanish
    STAFFMODE_USE("staffmode", "use"),
    STAFFMODE_VANISH("staffmode", "vanish"),

    // chat tools
    CHAT_STAFFCHAT("chat", "staffchat"),
    CHAT_SLOWMODE("chat", "slowmode"),
    CHAT_CLEAR("chat", "clear"),
    CHAT_MUTE("chat", "mute"),
    CHAT_BYPASS("chat", "bypass"),
    CHAT_LOG("chat", "log"),

    // global tools
    TOOLS_MAINTENANCE("tools", "maintenance"),
    TOOLS_BROADCAST("tools", "broadcast"),

    AUDIT_VIEW("audit", "view"),
    STAFF_VIEW("staff", "view");

    /** Root of all panel permission nodes. */
    public static final String ROOT = "staffpanel";

    /**
     * The area is the middle node segment and is shared by several constants; the name is the last
     * segment.
     */
    private final String area;
    private final String name;

    Action(String area, String name) {
        this.area = area;
        this.name = name;
    }

    public String area() {
        return area;
    }

    /**
     * The name is exposed as action() because Enum.name() is final and already returns the
     * constant's own name, such as "PLAYERS_FREEZE".
     */
    public String action() {
        return name;
    }

    /** Raw permission node, e.g. {@code staffpanel.players.freeze}. */
    public String node() {
        // The string is built anew on each call, so changing ROOT, an area or a name changes every
        // node that permission checks look up.
        return ROOT + "." + area + "." + name;
    }

    /** Maps a punishment kind to the matching panel action. */
    public static Action forPunishment(PunishmentKind kind, boolean temporary, boolean ipBan) {
        // This switch expression covers all four PunishmentKind constants, so it needs no default,
        // and adding a kind breaks compilation until it is mapped here.
        return switch (kind) {
            case KICK -> PUNISH_KICK;
            case WARN -> PUNISH_WARN;
            // A mute ignores ipBan, so a mute with ipBan set still maps to PUNISH_MUTE or
            // PUNISH_TEMPMUTE.
            case MUTE -> temporary ? PUNISH_TEMPMUTE : PUNISH_MUTE;
            // The ipBan check runs first: a BAN with both flags true gives PUNISH_IPBAN, not
            // PUNISH_TEMPBAN.
            case BAN -> ipBan ? PUNISH_IPBAN : (temporary ? PUNISH_TEMPBAN : PUNISH_BAN);
        };
    }
}
