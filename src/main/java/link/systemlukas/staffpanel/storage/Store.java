package link.systemlukas.staffpanel.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.logic.ReportRules;

/**
 * Persistence contract for the whole plugin, implemented by {@link SqlStore}.
 *
 * <ul>
 *   <li>{@link #touchPlayer} is update + insert-ignore, never replace, so
 *       {@code first_seen} and {@code playtime_ms} survive a rejoin.</li>
 * </ul>
 */
public interface Store {

    // players
    void touchPlayer(UUID uuid, String name, long now, int staffFlags);
    /**
     * Only adds to a row already created by touchPlayer; an unknown uuid gains nothing.
     */
    void addPlaytime(UUID uuid, long millis, long now);
    Optional<Records.KnownPlayer> player(UUID uuid);
    Optional<Records.KnownPlayer> playerByName(String name);
    List<Records.KnownPlayer> staffPlayers(int limit);
    List<Records.KnownPlayer> allPlayers(int limit);

    // ip hashes / alts
    void recordIp(UUID uuid, String ipHash, long now);
    /**
     * At most 50 other players sharing an ip hash, newest first, each flagged if under an active
     * ban.
     */
    List<Records.AltEntry> alts(UUID uuid, long now);
    /** Most recently seen ip hash. */
    Optional<String> latestIpHash(UUID uuid);

    // punishments
    long insertPunishment(Punishment p);
    Optional<Punishment> punishment(long id);
    List<Punishment> history(UUID target, int limit);
    /**
     * Unrevoked BAN and MUTE rows whose expires_at is 0 or later than now.
     */
    List<Punishment> activeFor(UUID target, long now);
    Optional<Punishment> activeIpBan(String ipHash, long now);
    List<Punishment> recentPunishments(int limit);
    /** Whole-server active (as-of-{@code now}) bans+mutes, newest first. */
    List<Punishment> activePunishments(long now, int limit);
    /** @return true if a row was actually revoked (was active). */
    boolean revoke(long id, String byName, String reason, long now);
    boolean setAppeal(long id, String note);
    int countActive(PunishmentKind kind, long now);

    // notes
    long addNote(Records.Note note);
    List<Records.Note> notes(UUID target);
    int noteCount(UUID target);
    boolean deleteNote(long id);

    // reports
    long insertReport(Report report);
    Optional<Report> report(long id);
    List<Report> reports(int limit);
    /**
     * OPEN and CLAIMED reports both count.
     */
    int countOpenReports();
    /**
     * Only an OPEN report can be claimed; returns false once it is claimed or resolved.
     */
    boolean claimReport(long id, UUID byUuid, String byName);
    boolean resolveReport(long id, UUID byUuid, String byName, Report.Outcome outcome, String note, long now);
    /** Recent report history of {@code reporter}, including duplicates against {@code target}. */
    ReportRules.History reporterHistory(UUID reporter, UUID target, long now, long dupeWindowMillis);

    // audit, chat, kv
    void addAudit(Records.AuditEntry e, String server);
    List<Records.AuditEntry> audit(int limit);
    void addChat(UUID uuid, long ts, String world, String message);
    List<Records.ChatLine> chatLog(UUID uuid, int limit);
    /**
     * Drop raw chat lines with a timestamp before {@code olderThanMillis}; returns how many
     * rows were removed.
     */
    int pruneChat(long olderThanMillis);
    Optional<String> state(String key);
    /**
     * Updates the key's row, inserting one only when none exists.
     */
    void setState(String key, String value);

    /** Schema version now current. */
    int schemaVersion();
}
