package link.systemlukas.staffpanel.logic;

import java.util.List;
import java.util.UUID;

/**
 * Plain data records shared between store, services, GUI and commands.
 */
public final class Records {

    private Records() {
    }

    /** Reference to a player by uuid and name. */
    public record PlayerRef(UUID uuid, String name) {
    }

    /** A staff note attached to a player. */
    public record Note(long id, UUID target, UUID author, String authorName, String text,
                       long createdAt) {
    }

    /** An audit log entry. */
    public record AuditEntry(long id, long ts, UUID actor, String actorName, String action,
                             UUID target, String targetName, String detail) {
    }

    /** A related account (alt) of the searched player. */
    public record AltEntry(UUID uuid, String name, long lastSeen, boolean banned) {
    }

    /** A line of a player's chat log. */
    public record ChatLine(long ts, String world, String message) {
    }

    /**
     * A known player.
     * @param flags {@link #STAFF} and {@link #IMMUNE} bits
     */
    public record KnownPlayer(UUID uuid, String name, long firstSeen, long lastSeen,
                              long playtimeMillis, int flags) {

        /**
         * Bit values that combine: flags 3 means staff and immune.
         */
        public static final int STAFF = 1;
        public static final int IMMUNE = 2;

        /**
         * Other bits in flags are ignored by both accessors.
         */
        public boolean staff() {
            return (flags & STAFF) != 0;
        }

        public boolean immune() {
            return (flags & IMMUNE) != 0;
        }
    }

    /** One measured TPS/MSPT sample. */
    public record MonitorSample(long ts, double tps, double mspt) {
    }

    /** Aggregated monitor data of one world. */
    public record WorldStat(String name, String environment, int chunks, int entities,
                            int tileEntities, int players) {
    }

    /** A loaded chunk with its entity counts. */
    public record LagChunk(String world, int cx, int cz, int entities, int tileEntities) {

        /**
         * Delegates so chunk rankings and the standalone score use the same weighting.
         */
        public int score() {
            return LagScore.score(entities, tileEntities);
        }
    }

    /** JVM memory usage in mebibytes. */
    public record Memory(long usedMb, long allocatedMb, long maxMb) {

        /**
         * A non-positive max gives 0 instead of dividing by zero. The result is capped at 1. 512
         * used of 2,048 max gives 0.25.
         */
        public double usedRatio() {
            return maxMb <= 0 ? 0 : Math.min(1, (double) usedMb / maxMb);
        }
    }

    /** Everything the monitor view needs in one snapshot. */
    public record MonitorSnapshot(List<MonitorSample> samples, double tps, double mspt, Memory memory,
                                  List<WorldStat> worlds, int online, long uptimeMillis,
                                  boolean regionised) {
    }

    /** Global tool state. */
    public record ToolsState(boolean maintenance, int slowmodeSeconds, boolean chatMuted,
                             String maintenanceMotd) {
    }

    /** Staff listing entry. */
    public record StaffEntry(UUID uuid, String name, boolean online, boolean staffMode,
                             boolean vanished, long lastSeen, int claimedReports) {
    }

    /** Online player entry as shown in the player list. */
    public record PlayerEntry(UUID uuid, String name, int pingMs, long playtimeMillis, String world,
                              boolean staff, boolean vanished, boolean frozen, boolean muted,
                              String gameMode) {
    }

    /** Profile data of a player. */
    public record ProfileData(PlayerRef ref, boolean online, long firstSeen, long lastSeen,
                              long playtimeMillis, Punishment activeBan, Punishment activeMute,
                              int warnings, int punishments, int notes, int alts, boolean frozen,
                              boolean vanished, String gameMode, String world, int pingMs,
                              boolean immune) {
    }
}
