package link.systemlukas.staffpanel.logic;

import java.util.EnumSet;
import java.util.Set;

/**
 * The three staff roles. Each role grants a fixed set of {@link Action}s and
 * is marked by the permission node {@code staffpanel.role.<id>}.
 */
public enum Role {

    HELPER("helper"),
    MODERATOR("moderator"),
    ADMIN("admin");

    private final String id;

    Role(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Permission node that marks a player as holding this role. */
    public String node() {
        return Action.ROOT + ".role." + id;
    }

    /** All actions this role grants. Roles are cumulative: Moderator ⊃ Helper, Admin has everything. */
    public Set<Action> actions() {
        // Built fresh on every call, so a caller changing the returned set affects nobody else.
        EnumSet<Action> helper = EnumSet.of(
                Action.PANEL_USE,
                Action.PLAYERS_VIEW, Action.PLAYERS_TELEPORT,
                Action.PLAYERS_FREEZE, Action.PLAYERS_SPECTATE,
                Action.INVENTORY_VIEW, Action.ENDERCHEST_VIEW,
                Action.NOTES_VIEW, Action.NOTES_ADD,
                Action.PUNISH_KICK, Action.PUNISH_TEMPMUTE, Action.PUNISH_WARN, Action.PUNISH_HISTORY,
                Action.REPORTS_VIEW, Action.REPORTS_NOTIFY, Action.REPORTS_CLAIM, Action.REPORTS_RESOLVE,
                Action.STAFFMODE_USE, Action.STAFFMODE_VANISH,
                Action.CHAT_STAFFCHAT, Action.CHAT_BYPASS, Action.CHAT_LOG,
                Action.MONITOR_VIEW, Action.STAFF_VIEW
        );
        if (this == HELPER) {
            return helper;
        }

        // Copied from helper so MODERATOR always holds every helper action.
        EnumSet<Action> moderator = EnumSet.copyOf(helper);
        moderator.addAll(EnumSet.of(
                Action.PLAYERS_TELEPORTHERE, Action.PLAYERS_HEAL, Action.PLAYERS_FEED, Action.PLAYERS_ALTS,
                Action.PUNISH_MUTE, Action.PUNISH_BAN, Action.PUNISH_TEMPBAN, Action.PUNISH_REVOKE,
                Action.PUNISH_APPEAL, Action.NOTES_DELETE,
                Action.CHAT_SLOWMODE, Action.CHAT_CLEAR, Action.CHAT_MUTE,
                Action.MONITOR_TELEPORT,
                Action.AUDIT_VIEW, Action.PLAYERS_GAMEMODE
        ));
        if (this == MODERATOR) {
            return moderator;
        }

        // ADMIN has every action
        return EnumSet.allOf(Action.class);
    }
}
