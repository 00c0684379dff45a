/*
 * Persists the staff plugin's players, IP hashes, punishments, notes, reports, audit entries, chat
 * lines and key/value state in SQL tables whose names all begin with a configured prefix. open
 * builds the pool and runs Migrations on one connection before handing the store out, and it
 * closes the pool again if migration throws. Every public method goes through query, update,
 * insertReturningId or count. Each of these borrows a pooled connection for one statement, binds
 * parameters through a Binder lambda, maps rows through a Mapper and wraps SQLException in
 * StorageException. Upserts run an UPDATE first and fall back to the dialect's insert-ignore only
 * when no row changed.
 */
package link.systemlukas.staffpanel.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.logic.ReportRules;

/**
 * SQL implementation of {@link Store} over a Hikari pool. The insert-ignore keyword comes
 * from {@link Dialect}. Every statement binds parameters and runs on a pooled connection.
 */
public final class SqlStore implements Store, AutoCloseable {

    /**
     * Pool shared by every call. It is closed by close(), or by open when migration fails.
     */
    private final HikariDataSource ds;
    /**
     * Pasted straight into the SQL text in front of each table name rather than bound as a
     * parameter, so prefix "sp_" turns "players" into "sp_players".
     */
    private final String prefix;
    /**
     * Only its insertIgnore keyword is used, in the three upserts: touchPlayer, recordIp and
     * setState.
     */
    private final Dialect dialect;
    /**
     * Not final because open assigns it after construction, from the value that Migrations.migrate
     * returns.
     */
    private int version;

    /**
     * Private so that callers can only get an instance through open, which means a store is never
     * used before its schema is migrated.
     */
    private SqlStore(HikariDataSource ds, Dialect dialect, String prefix) {
        this.ds = ds;
        this.dialect = dialect;
        this.prefix = prefix;
    }

    /** Connect and migrate the schema in one step. Throws if the database is unreachable. */
    public static SqlStore open(HikariConfig config, Dialect dialect, String prefix, Logger log) throws SQLException {
        HikariDataSource ds = new HikariDataSource(config);
        SqlStore store = new SqlStore(ds, dialect, prefix);
        // This connection serves only the migration and goes back to the pool when the try block
        // ends.
        try (Connection c = ds.getConnection()) {
            store.version = new Migrations(dialect, prefix, log).migrate(c);
        } catch (SQLException e) {
            // Without this the pool would stay open with no owner when open fails. The original
            // exception is rethrown unchanged.
            ds.close();
            throw e;
        }
        return store;
    }

    @Override
    public void close() {
        // Shuts the pool down, so the store should not be used after this call.
        ds.close();
    }

    @Override
    public int schemaVersion() {
        return version;
    }

    // ---- query helpers ----

    @FunctionalInterface
    private interface Binder {
        /**
         * Sets the statement's parameters. It may throw SQLException so lambdas can call ps.setX
         * directly, and the helper catches it.
         */
        void bind(PreparedStatement ps) throws SQLException;
    }

    @FunctionalInterface
    private interface Mapper<T> {
        /**
         * Converts the row under the cursor. It is called once per row and must not move the
         * cursor itself.
         */
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Reads every row in cursor order into a list, which is empty when nothing matches. The
     * connection, statement and result set are all closed before returning. An
     * IllegalArgumentException from a mapper (a bad UUID or enum name) is not caught here and
     * propagates as is.
     */
    private <T> List<T> query(String sql, Binder binder, Mapper<T> mapper) {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            binder.bind(ps);
            try (ResultSet rs = ps.executeQuery()) {
                List<T> out = new ArrayList<>();
                while (rs.next()) out.add(mapper.map(rs));
                return out;
            }
        } catch (SQLException e) {
            // Wrapping is what lets the Store methods leave SQLException out of their signatures.
            throw new StorageException("query failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the affected-row count. The upserts test it against 0, and the boolean methods test
     * it with > 0.
     */
    private int update(String sql, Binder binder) {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            binder.bind(ps);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("update failed: " + e.getMessage(), e);
        }
    }

    /** Insert and return the generated id (or -1 if the dialect reported none). */
    private long insertReturningId(String sql, Binder binder) {
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            binder.bind(ps);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1L;
            }
        } catch (SQLException e) {
            throw new StorageException("insert failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reads column 1 of the first row and returns 0 only when the result has no row at all.
     */
    private int count(String sql, Binder binder) {
        List<Integer> r = query(sql, binder, rs -> rs.getInt(1));
        return r.isEmpty() ? 0 : r.get(0);
    }

    /**
     * Null-tolerant parse for nullable columns such as actor, author, claimed_by and the audit
     * target. A malformed string still throws IllegalArgumentException.
     */
    private static UUID uuid(String s) {
        return s == null ? null : UUID.fromString(s);
    }

    /**
     * Writes a typed SQL NULL for a missing UUID, so nullable columns stay NULL.
     */
    private static void setUuid(PreparedStatement ps, int i, UUID u) throws SQLException {
        if (u == null) ps.setNull(i, java.sql.Types.VARCHAR);
        else ps.setString(i, u.toString());
    }

    // ---- mappers ----

    private static Records.KnownPlayer player(ResultSet rs) throws SQLException {
        // Requires a non-null uuid column. The staff column holds the int flags written by
        // touchPlayer.
        return new Records.KnownPlayer(UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                rs.getLong("first_seen"), rs.getLong("last_seen"), rs.getLong("playtime_ms"), rs.getInt("staff"));
    }

    /**
     * kind must match a PunishmentKind name exactly, or valueOf throws. ip_ban is stored as an int
     * and any nonzero value reads as true. actor may be NULL.
     */
    private static Punishment punishment(ResultSet rs) throws SQLException {
        return new Punishment(rs.getLong("id"), UUID.fromString(rs.getString("target")),
                rs.getString("target_name"), PunishmentKind.valueOf(rs.getString("kind")),
                rs.getString("reason"), uuid(rs.getString("actor")), rs.getString("actor_name"),
                rs.getLong("created_at"), rs.getLong("expires_at"), rs.getInt("ip_ban") != 0,
                rs.getString("ip_hash"), rs.getLong("revoked_at"), rs.getString("revoked_by"),
                rs.getString("revoke_reason"), rs.getString("appeal_note"), rs.getString("server"));
    }

    /**
     * outcome stays NULL until the report is resolved, so it is parsed only when present. status
     * is always parsed. JDBC getDouble gives 0.0 for NULL coordinates.
     */
    private static Report report(ResultSet rs) throws SQLException {
        String outcome = rs.getString("outcome");
        return new Report(rs.getLong("id"), UUID.fromString(rs.getString("reporter")), rs.getString("reporter_name"),
                UUID.fromString(rs.getString("target")), rs.getString("target_name"), rs.getString("category"),
                rs.getString("reason"), rs.getLong("created_at"), Report.Status.valueOf(rs.getString("status")),
                uuid(rs.getString("claimed_by")), rs.getString("claimed_by_name"), rs.getLong("resolved_at"),
                outcome == null ? null : Report.Outcome.valueOf(outcome), rs.getString("resolution"),
                rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"));
    }

    // ---- players ----

    /**
     * UPDATE-then-INSERT-ignore: never clobbers {@code first_seen} or {@code playtime}. The
     * INSERT is a no-op if a concurrent first-join already inserted the row.
     */
    @Override
    public void touchPlayer(UUID uuid, String name, long now, int flags) {
        int changed = update("UPDATE " + prefix + "players SET name = ?, last_seen = ?, staff = ? WHERE uuid = ?",
                ps -> { ps.setString(1, name); ps.setLong(2, now); ps.setInt(3, flags); ps.setString(4, uuid.toString()); });
        // Runs only when the UPDATE matched nothing. Example: a first join at now=1000 stores
        // first_seen=1000, last_seen=1000 and playtime_ms=0, and a later touch at 5000 changes
        // only name, staff and last_seen.
        if (changed == 0) {
            update(dialect.insertIgnore + " " + prefix + "players (uuid, name, first_seen, last_seen, playtime_ms, staff) "
                            + "VALUES (?, ?, ?, ?, 0, ?)",
                    ps -> { ps.setString(1, uuid.toString()); ps.setString(2, name); ps.setLong(3, now);
                            ps.setLong(4, now); ps.setInt(5, flags); });
        }
    }

    @Override
    public void addPlaytime(UUID uuid, long millis, long now) {
        // Adds inside SQL so two concurrent additions both count. An unknown uuid matches no row
        // and is silently ignored.
        update("UPDATE " + prefix + "players SET playtime_ms = playtime_ms + ?, last_seen = ? WHERE uuid = ?",
                ps -> { ps.setLong(1, millis); ps.setLong(2, now); ps.setString(3, uuid.toString()); });
    }

    @Override
    public Optional<Records.KnownPlayer> player(UUID uuid) {
        return query("SELECT * FROM " + prefix + "players WHERE uuid = ?",
                ps -> ps.setString(1, uuid.toString()), SqlStore::player).stream().findFirst();
    }

    @Override
    public Optional<Records.KnownPlayer> playerByName(String name) {
        // Lowercases both sides with Locale.ROOT for a case-insensitive match. If "Steve" and
        // "steve" both exist, the row with the later last_seen wins.
        return query("SELECT * FROM " + prefix + "players WHERE LOWER(name) = ? ORDER BY last_seen DESC LIMIT 1",
                ps -> ps.setString(1, name.toLowerCase(Locale.ROOT)), SqlStore::player).stream().findFirst();
    }

    @Override
    public List<Records.KnownPlayer> staffPlayers(int limit) {
        // Bit 1 of the staff flags marks staff, so flags 3 match and flags 2 do not.
        return query("SELECT * FROM " + prefix + "players WHERE (staff & 1) = 1 ORDER BY last_seen DESC LIMIT ?",
                ps -> ps.setInt(1, limit), SqlStore::player);
    }

    @Override
    public List<Records.KnownPlayer> allPlayers(int limit) {
        return query("SELECT * FROM " + prefix + "players ORDER BY last_seen DESC LIMIT ?",
                ps -> ps.setInt(1, limit), SqlStore::player);
    }

    // ---- alts ----

    @Override
    public void recordIp(UUID uuid, String hash, long now) {
        // Same update-then-insert pattern, keyed on the (uuid, ip_hash) pair, so one player may
        // hold many hashes.
        int changed = update("UPDATE " + prefix + "ip_hashes SET last_seen = ? WHERE uuid = ? AND ip_hash = ?",
                ps -> { ps.setLong(1, now); ps.setString(2, uuid.toString()); ps.setString(3, hash); });
        if (changed == 0) {
            update(dialect.insertIgnore + " " + prefix + "ip_hashes (uuid, ip_hash, last_seen) VALUES (?, ?, ?)",
                    ps -> { ps.setString(1, uuid.toString()); ps.setString(2, hash); ps.setLong(3, now); });
        }
    }

    /**
     * Self-joins ip_hashes on the hash and excludes the player's own rows. seen is the other
     * player's newest last_seen on any shared hash. Players missing from the players table drop
     * out of the join, and the result is capped at 50.
     */
    @Override
    public List<Records.AltEntry> alts(UUID uuid, long now) {
        // distinct other players sharing any IP hash, newest first
        List<Records.AltEntry> raw = query(
                "SELECT pl.uuid AS uuid, pl.name AS name, MAX(o.last_seen) AS seen FROM " + prefix
                        + "ip_hashes me JOIN " + prefix + "ip_hashes o ON o.ip_hash = me.ip_hash AND o.uuid <> me.uuid "
                        + "JOIN " + prefix + "players pl ON pl.uuid = o.uuid WHERE me.uuid = ? "
                        + "GROUP BY pl.uuid, pl.name ORDER BY seen DESC LIMIT 50",
                ps -> ps.setString(1, uuid.toString()),
                rs -> new Records.AltEntry(UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                        rs.getLong("seen"), false));
        // banned flag resolved per alt
        List<Records.AltEntry> out = new ArrayList<>();
        // Runs one activeFor query per alt, which can mean up to 50 extra round trips. An alt
        // counts as banned only when it has an active BAN, and active mutes are ignored.
        for (Records.AltEntry a : raw) {
            boolean banned = !activeFor(a.uuid(), now).stream().filter(p -> p.kind() == PunishmentKind.BAN).toList().isEmpty();
            out.add(new Records.AltEntry(a.uuid(), a.name(), a.lastSeen(), banned));
        }
        return out;
    }

    @Override
    public Optional<String> latestIpHash(UUID uuid) {
        return query("SELECT ip_hash FROM " + prefix + "ip_hashes WHERE uuid = ? ORDER BY last_seen DESC LIMIT 1",
                ps -> ps.setString(1, uuid.toString()), rs -> rs.getString(1)).stream().findFirst();
    }

    // ---- punishments ----

    @Override
    public long insertPunishment(Punishment p) {
        // p.id is not written, because the new row's id is the generated key, or -1 when the
        // driver reports none. revoked_at and the appeal columns are not set here.
        return insertReturningId("INSERT INTO " + prefix + "punishments "
                        + "(target, target_name, kind, reason, actor, actor_name, created_at, expires_at, ip_ban, ip_hash, server) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ps -> {
                    ps.setString(1, p.target().toString()); ps.setString(2, p.targetName());
                    // The enum name is stored so that PunishmentKind.valueOf in the mapper can
                    // read it back.
                    ps.setString(3, p.kind().name()); ps.setString(4, p.reason());
                    // A null actor is stored as NULL.
                    setUuid(ps, 5, p.actor()); ps.setString(6, p.actorName());
                    ps.setLong(7, p.createdAt()); ps.setLong(8, p.expiresAt());
                    ps.setInt(9, p.ipBan() ? 1 : 0); ps.setString(10, p.ipHash());
                    ps.setString(11, p.server());
                });
    }

    @Override
    public Optional<Punishment> punishment(long id) {
        return query("SELECT * FROM " + prefix + "punishments WHERE id = ?",
                ps -> ps.setLong(1, id), SqlStore::punishment).stream().findFirst();
    }

    @Override
    public List<Punishment> history(UUID target, int limit) {
        // Ties on created_at are broken by id descending, so rows created in the same millisecond
        // keep a stable order.
        return query("SELECT * FROM " + prefix + "punishments WHERE target = ? ORDER BY created_at DESC, id DESC LIMIT ?",
                ps -> { ps.setString(1, target.toString()); ps.setInt(2, limit); }, SqlStore::punishment);
    }

    @Override
    public List<Punishment> activeFor(UUID target, long now) {
        // Active means BAN or MUTE, revoked_at of 0, and expires_at of 0 (permanent) or strictly
        // after now. With now=1000, expires_at 1000 is inactive and 1001 is active.
        return query("SELECT * FROM " + prefix + "punishments WHERE target = ? AND kind IN ('BAN','MUTE') "
                        + "AND revoked_at = 0 AND (expires_at = 0 OR expires_at > ?)",
                ps -> { ps.setString(1, target.toString()); ps.setLong(2, now); }, SqlStore::punishment);
    }

    @Override
    public Optional<Punishment> activeIpBan(String ipHash, long now) {
        // Needs both the ip_ban flag and kind BAN. When several match, the newest is returned.
        return query("SELECT * FROM " + prefix + "punishments WHERE ip_hash = ? AND ip_ban = 1 AND kind = 'BAN' "
                        + "AND revoked_at = 0 AND (expires_at = 0 OR expires_at > ?) ORDER BY created_at DESC LIMIT 1",
                ps -> { ps.setString(1, ipHash); ps.setLong(2, now); }, SqlStore::punishment).stream().findFirst();
    }

    @Override
    public List<Punishment> recentPunishments(int limit) {
        // Unlike the active queries, this one includes every kind, whether revoked or expired.
        return query("SELECT * FROM " + prefix + "punishments ORDER BY created_at DESC, id DESC LIMIT ?",
                ps -> ps.setInt(1, limit), SqlStore::punishment);
    }

    @Override
    public List<Punishment> activePunishments(long now, int limit) {
        // Uses the same active filter as activeFor but across all targets.
        return query("SELECT * FROM " + prefix + "punishments WHERE kind IN ('BAN','MUTE') "
                        + "AND revoked_at = 0 AND (expires_at = 0 OR expires_at > ?) ORDER BY created_at DESC, id DESC LIMIT ?",
                ps -> { ps.setLong(1, now); ps.setInt(2, limit); }, SqlStore::punishment);
    }

    @Override
    public boolean revoke(long id, String by, String reason, long now) {
        // The revoked_at = 0 condition makes a second revoke match nothing and return false, and
        // kinds other than BAN and MUTE can never be revoked.
        return update("UPDATE " + prefix + "punishments SET revoked_at = ?, revoked_by = ?, revoke_reason = ? "
                        + "WHERE id = ? AND revoked_at = 0 AND kind IN ('BAN','MUTE')",
                ps -> { ps.setLong(1, now); ps.setString(2, by); ps.setString(3, reason); ps.setLong(4, id); }) > 0;
    }

    @Override
    public boolean setAppeal(long id, String note) {
        // Has no status condition, so it overwrites any earlier note and returns false only for an
        // unknown id.
        return update("UPDATE " + prefix + "punishments SET appeal_note = ? WHERE id = ?",
                ps -> { ps.setString(1, note); ps.setLong(2, id); }) > 0;
    }

    @Override
    public int countActive(PunishmentKind kind, long now) {
        // Applies the active filter to whichever kind is passed, matched by its enum name.
        return count("SELECT COUNT(*) FROM " + prefix + "punishments WHERE kind = ? "
                        + "AND revoked_at = 0 AND (expires_at = 0 OR expires_at > ?)",
                ps -> { ps.setString(1, kind.name()); ps.setLong(2, now); });
    }

    // ---- notes ----

    @Override
    public long addNote(Records.Note note) {
        // author may be null and is then stored as NULL.
        return insertReturningId("INSERT INTO " + prefix + "notes (target, author, author_name, text, created_at) VALUES (?, ?, ?, ?, ?)",
                ps -> { ps.setString(1, note.target().toString()); setUuid(ps, 2, note.author());
                        ps.setString(3, note.authorName()); ps.setString(4, note.text()); ps.setLong(5, note.createdAt()); });
    }

    @Override
    public List<Records.Note> notes(UUID target) {
        return query("SELECT * FROM " + prefix + "notes WHERE target = ? ORDER BY created_at DESC, id DESC",
                ps -> ps.setString(1, target.toString()),
                rs -> new Records.Note(rs.getLong("id"), UUID.fromString(rs.getString("target")),
                        uuid(rs.getString("author")), rs.getString("author_name"), rs.getString("text"),
                        rs.getLong("created_at")));
    }

    @Override
    public int noteCount(UUID target) {
        return count("SELECT COUNT(*) FROM " + prefix + "notes WHERE target = ?", ps -> ps.setString(1, target.toString()));
    }

    @Override
    public boolean deleteNote(long id) {
        // Returns false when the id did not exist.
        return update("DELETE FROM " + prefix + "notes WHERE id = ?", ps -> ps.setLong(1, id)) > 0;
    }

    // ---- reports ----

    @Override
    public long insertReport(Report r) {
        // status is always written as OPEN, whatever r.status() holds. The claim and resolution
        // columns are left unset.
        return insertReturningId("INSERT INTO " + prefix + "reports "
                        + "(reporter, reporter_name, target, target_name, category, reason, created_at, status, world, x, y, z) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, 'OPEN', ?, ?, ?, ?)",
                ps -> {
                    ps.setString(1, r.reporter().toString()); ps.setString(2, r.reporterName());
                    ps.setString(3, r.target().toString()); ps.setString(4, r.targetName());
                    ps.setString(5, r.category()); ps.setString(6, r.reason()); ps.setLong(7, r.createdAt());
                    ps.setString(8, r.world()); ps.setDouble(9, r.x()); ps.setDouble(10, r.y()); ps.setDouble(11, r.z());
                });
    }

    @Override
    public Optional<Report> report(long id) {
        return query("SELECT * FROM " + prefix + "reports WHERE id = ?",
                ps -> ps.setLong(1, id), SqlStore::report).stream().findFirst();
    }

    @Override
    public List<Report> reports(int limit) {
        // Ordered by id, not created_at.
        return query("SELECT * FROM " + prefix + "reports ORDER BY id DESC LIMIT ?",
                ps -> ps.setInt(1, limit), SqlStore::report);
    }

    @Override
    public int countOpenReports() {
        // Counts every status except RESOLVED, so claimed reports count as open.
        return count("SELECT COUNT(*) FROM " + prefix + "reports WHERE status <> 'RESOLVED'", ps -> {});
    }

    @Override
    public boolean claimReport(long id, UUID staff, String staffName) {
        // Only OPEN reports can be claimed. The check sits inside the same UPDATE, so of two
        // concurrent claims only the first changes the row, and a repeat claim returns false.
        return update("UPDATE " + prefix + "reports SET status = 'CLAIMED', claimed_by = ?, claimed_by_name = ? "
                        + "WHERE id = ? AND status = 'OPEN'",
                ps -> { setUuid(ps, 1, staff); ps.setString(2, staffName); ps.setLong(3, id); }) > 0;
    }

    @Override
    public boolean resolveReport(long id, UUID staff, String staffName, Report.Outcome outcome, String note, long now) {
        // Works from OPEN or CLAIMED. COALESCE keeps an existing claimer and records the resolver
        // only when the report was unclaimed. Returns false for an already resolved or unknown id.
        return update("UPDATE " + prefix + "reports SET status = 'RESOLVED', "
                        + "claimed_by = COALESCE(claimed_by, ?), claimed_by_name = COALESCE(claimed_by_name, ?), "
                        + "resolved_at = ?, outcome = ?, resolution = ? WHERE id = ? AND status <> 'RESOLVED'",
                ps -> { setUuid(ps, 1, staff); ps.setString(2, staffName); ps.setLong(3, now);
                        // outcome.name() means outcome must not be null.
                        ps.setString(4, outcome.name()); ps.setString(5, note); ps.setLong(6, id); }) > 0;
    }

    @Override
    public ReportRules.History reporterHistory(UUID reporter, UUID target, long now, long duplicateWindowMillis) {
        String r = reporter.toString();
        // MAX over zero rows still yields one row holding NULL, which getLong reads as 0, so a
        // reporter with no reports gets last = 0.
        long last = query("SELECT MAX(created_at) FROM " + prefix + "reports WHERE reporter = ?",
                ps -> ps.setString(1, r), rs -> rs.getLong(1)).stream().findFirst().orElse(0L);
        // The five lookups run as separate statements, each on its own pooled connection.
        int open = count("SELECT COUNT(*) FROM " + prefix + "reports WHERE reporter = ? AND status <> 'RESOLVED'",
                ps -> ps.setString(1, r));
        // A rolling 24-hour window (86,400,000 ms), not a calendar day. With now=100,000,000 it
        // counts created_at > 13,600,000.
        int today = count("SELECT COUNT(*) FROM " + prefix + "reports WHERE reporter = ? AND created_at > ?",
                ps -> { ps.setString(1, r); ps.setLong(2, now - 86_400_000L); });
        // The count query runs first, so a window of 0 or less still costs a query but always
        // yields false.
        boolean dupe = count("SELECT COUNT(*) FROM " + prefix + "reports WHERE reporter = ? AND target = ? AND created_at > ?",
                ps -> { ps.setString(1, r); ps.setString(2, target.toString()); ps.setLong(3, now - duplicateWindowMillis); }) > 0
                && duplicateWindowMillis > 0;
        // Counts only reports resolved as ABUSE within the last 30 days (2,592,000,000 ms).
        int abuse = count("SELECT COUNT(*) FROM " + prefix + "reports WHERE reporter = ? AND outcome = 'ABUSE' AND resolved_at > ?",
                ps -> { ps.setString(1, r); ps.setLong(2, now - 30L * 86_400_000L); });
        return new ReportRules.History(last, open, today, dupe, abuse);
    }

    // ---- audit / chat / state ----

    @Override
    public void addAudit(Records.AuditEntry e, String server) {
        update("INSERT INTO " + prefix + "audit (ts, actor, actor_name, action, target, target_name, detail, server) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                ps -> { ps.setLong(1, e.ts()); setUuid(ps, 2, e.actor()); ps.setString(3, e.actorName());
                        ps.setString(4, e.action()); setUuid(ps, 5, e.target()); ps.setString(6, e.targetName());
                        // Truncates the detail to its first 1000 characters, and a null detail
                        // passes through as NULL.
                        ps.setString(7, e.detail() != null && e.detail().length() > 1000 ? e.detail().substring(0, 1000) : e.detail());
                        ps.setString(8, server); });
    }

    @Override
    public List<Records.AuditEntry> audit(int limit) {
        return query("SELECT * FROM " + prefix + "audit ORDER BY ts DESC, id DESC LIMIT ?",
                ps -> ps.setInt(1, limit),
                rs -> new Records.AuditEntry(rs.getLong("id"), rs.getLong("ts"), uuid(rs.getString("actor")),
                        rs.getString("actor_name"), rs.getString("action"), uuid(rs.getString("target")),
                        rs.getString("target_name"), rs.getString("detail")));
    }

    @Override
    public void addChat(UUID uuid, long ts, String world, String message) {
        update("INSERT INTO " + prefix + "chat_log (uuid, ts, world, message) VALUES (?, ?, ?, ?)", ps -> {
            ps.setString(1, uuid.toString()); ps.setLong(2, ts); ps.setString(3, world);
            // Truncates to 256 characters, and calling length() means message must not be null.
            ps.setString(4, message.length() > 256 ? message.substring(0, 256) : message);
        });
    }

    @Override
    public List<Records.ChatLine> chatLog(UUID uuid, int count) {
        // count is the row limit. Ties on ts fall back to id descending.
        return query("SELECT ts, world, message FROM " + prefix + "chat_log WHERE uuid = ? ORDER BY ts DESC, id DESC LIMIT ?",
                ps -> { ps.setString(1, uuid.toString()); ps.setInt(2, count); },
                rs -> new Records.ChatLine(rs.getLong("ts"), rs.getString("world"), rs.getString("message")));
    }

    @Override
    public int pruneChat(long olderThan) {
        // Strictly less than, so a line stamped exactly olderThan is kept. Returns the deleted-row
        // count.
        return update("DELETE FROM " + prefix + "chat_log WHERE ts < ?", ps -> ps.setLong(1, olderThan));
    }

    @Override
    public Optional<String> state(String key) {
        return query("SELECT v FROM " + prefix + "state WHERE k = ?", ps -> ps.setString(1, key), rs -> rs.getString(1))
                .stream().findFirst();
    }

    @Override
    public void setState(String key, String value) {
        // Only when the UPDATE matched no row is the key inserted, through the dialect's
        // insert-ignore.
        int changed = update("UPDATE " + prefix + "state SET v = ? WHERE k = ?", ps -> { ps.setString(1, value); ps.setString(2, key); });
        if (changed == 0) {
            update(dialect.insertIgnore + " " + prefix + "state (k, v) VALUES (?, ?)", ps -> { ps.setString(1, key); ps.setString(2, value); });
        }
    }
}
