/*
 * Brings the prefixed SQL schema up to date by running numbered, forward-only migrations against a
 * JDBC connection. all() builds the ordered list of migrations, with column types taken from the
 * Dialect, and migrate() compares each version with the highest one recorded in the schema_version
 * table. Each pending migration runs with its version row in one transaction. latest() reports the
 * highest version defined here, so callers can compare it with the value migrate() returns.
 */
package link.systemlukas.staffpanel.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Forward-only schema migrations for the local SQL store. One migration per integer
 * version — the runner walks them in order and records each applied version in the
 * prefixed {@code schema_version} table.
 */
final class Migrations {

    /**
     * A single schema step: its statements run in list order, and the version is written to
     * schema_version only after all of them succeed.
     */
    private record Migration(int version, String description, List<String> statements) {
    }

    /**
     * Supplies the per-database column type strings used in the CREATE TABLE statements.
     */
    private final Dialect dialect;
    /**
     * Prepended to every table and index name, including schema_version itself, so all statements
     * and lookups must use it consistently.
     */
    private final String prefix;
    private final Logger log;

    Migrations(final Dialect dialect, final String prefix, final Logger log) {
        this.dialect = dialect;
        this.prefix = prefix;
        this.log = log;
    }

    /**
     * Builds a new list on each call, in ascending version order; migrate() and latest() both rely
     * on that order. A new step must be appended with the next version, because editing an already
     * recorded step will not make it run again on existing databases.
     */
    private List<Migration> all() {
        final Dialect d = this.dialect;
        final String p = this.prefix;
        final List<Migration> out = new ArrayList<>();

        // v1 — base tables: players, ip hashes, punishments, notes.
        out.add(new Migration(1, "players, address hashes, punishments, notes", List.of(
                "CREATE TABLE " + p + "players (" +
                        "uuid " + d.uuidType + " NOT NULL PRIMARY KEY, " +
                        "name " + d.nameType + " NOT NULL, " +
                        "first_seen BIGINT NOT NULL, " +
                        "last_seen BIGINT NOT NULL, " +
                        "playtime_ms BIGINT NOT NULL DEFAULT 0, " +
                        "staff INTEGER NOT NULL DEFAULT 0)",
                "CREATE INDEX " + p + "idx_players_name ON " + p + "players (name)",

                "CREATE TABLE " + p + "ip_hashes (" +
                        "uuid " + d.uuidType + " NOT NULL, " +
                        "ip_hash CHAR(32) NOT NULL, " +
                        "last_seen BIGINT NOT NULL, " +
                        "PRIMARY KEY (uuid, ip_hash))",
                "CREATE INDEX " + p + "idx_ip_hash ON " + p + "ip_hashes (ip_hash)",

                "CREATE TABLE " + p + "punishments (" +
                        "id " + d.autoIncrementKey + ", " +
                        "target " + d.uuidType + " NOT NULL, " +
                        "target_name " + d.nameType + " NOT NULL, " +
                        "kind VARCHAR(8) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "actor " + d.uuidType + " NULL, " +
                        "actor_name VARCHAR(32) NOT NULL, " +
                        "created_at BIGINT NOT NULL, " +
                        "expires_at BIGINT NOT NULL DEFAULT 0, " +
                        "ip_ban INTEGER NOT NULL DEFAULT 0, " +
                        "ip_hash CHAR(32) NULL, " +
                        "revoked_at BIGINT NOT NULL DEFAULT 0, " +
                        "revoked_by VARCHAR(32) NULL, " +
                        "revoke_reason VARCHAR(255) NULL, " +
                        "appeal_note VARCHAR(255) NULL, " +
                        "server VARCHAR(32) NULL)",
                "CREATE INDEX " + p + "idx_pun_target ON " + p + "punishments (target, created_at)",
                "CREATE INDEX " + p + "idx_pun_ip ON " + p + "punishments (ip_hash)",

                "CREATE TABLE " + p + "notes (" +
                        "id " + d.autoIncrementKey + ", " +
                        "target " + d.uuidType + " NOT NULL, " +
                        "author " + d.uuidType + " NULL, " +
                        "author_name VARCHAR(32) NOT NULL, " +
                        "text VARCHAR(500) NOT NULL, " +
                        "created_at BIGINT NOT NULL)",
                "CREATE INDEX " + p + "idx_notes_target ON " + p + "notes (target)"
        )));

        // v2 — reports + audit.
        out.add(new Migration(2, "reports and audit log", List.of(
                "CREATE TABLE " + p + "reports (" +
                        "id " + d.autoIncrementKey + ", " +
                        "reporter " + d.uuidType + " NOT NULL, " +
                        "reporter_name " + d.nameType + " NOT NULL, " +
                        "target " + d.uuidType + " NOT NULL, " +
                        "target_name " + d.nameType + " NOT NULL, " +
                        "category VARCHAR(32) NOT NULL, " +
                        "reason VARCHAR(400) NOT NULL, " +
                        "created_at BIGINT NOT NULL, " +
                        "status VARCHAR(8) NOT NULL, " +
                        "claimed_by " + d.uuidType + " NULL, " +
                        "claimed_by_name VARCHAR(32) NULL, " +
                        "resolved_at BIGINT NOT NULL DEFAULT 0, " +
                        "outcome VARCHAR(16) NULL, " +
                        "resolution VARCHAR(255) NULL, " +
                        "world VARCHAR(64) NULL, x DOUBLE PRECISION NOT NULL DEFAULT 0, " +
                        "y DOUBLE PRECISION NOT NULL DEFAULT 0, z DOUBLE PRECISION NOT NULL DEFAULT 0)",
                "CREATE INDEX " + p + "idx_reports_reporter ON " + p + "reports (reporter, created_at)",
                "CREATE INDEX " + p + "idx_reports_status ON " + p + "reports (status)",

                "CREATE TABLE " + p + "audit (" +
                        "id " + d.autoIncrementKey + ", " +
                        "ts BIGINT NOT NULL, " +
                        "actor " + d.uuidType + " NULL, " +
                        "actor_name VARCHAR(32) NOT NULL, " +
                        "action VARCHAR(32) NOT NULL, " +
                        "target " + d.uuidType + " NULL, " +
                        "target_name VARCHAR(32) NULL, " +
                        "detail VARCHAR(1000) NULL, " +
                        "server VARCHAR(32) NULL)",
                "CREATE INDEX " + p + "idx_audit_ts ON " + p + "audit (ts)"
        )));

        // v3 — chat log + server state.
        out.add(new Migration(3, "chat log and server state", List.of(
                "CREATE TABLE " + p + "chat_log (" +
                        "id " + d.autoIncrementKey + ", " +
                        "uuid " + d.uuidType + " NOT NULL, " +
                        "ts BIGINT NOT NULL, " +
                        "world VARCHAR(64) NULL, " +
                        "message VARCHAR(256) NOT NULL)",
                "CREATE INDEX " + p + "idx_chat_uuid ON " + p + "chat_log (uuid, ts)",
                "CREATE INDEX " + p + "idx_chat_ts ON " + p + "chat_log (ts)",

                "CREATE TABLE " + p + "state (" +
                        "k VARCHAR(64) NOT NULL PRIMARY KEY, " +
                        "v VARCHAR(1000) NOT NULL)"
        )));

        // Holds versions 1, 2 and 3 in that order, so latest() currently returns 3.
        return out;
    }

    /**
     * Apply every migration not yet recorded in the {@code schema_version} table.
     * @param c the connection to migrate
     * @return the schema version after all pending migrations are applied
     */
    int migrate(final Connection c) throws SQLException {
        // Ensure the bookkeeping table exists outside of any migration step.
        try (Statement st = c.createStatement()) {
            // IF NOT EXISTS lets this run on every start, including against an already migrated
            // database, without failing.
            st.execute("CREATE TABLE IF NOT EXISTS " + this.prefix + "schema_version " +
                    "(version INTEGER NOT NULL PRIMARY KEY, applied_at BIGINT NOT NULL)");
        }

        // An empty table yields 0, so a fresh database gets every migration, starting at version
        // 1.
        int current = this.currentVersion(c);
        for (final Migration m : this.all()) {
            // Skips steps that are already recorded; for example, with current = 1 only versions 2
            // and 3 run.
            if (m.version() <= current) {
                continue;
            }
            this.log.info("Applying storage migration " + m.version() + ": " + m.description());
            // The caller's auto-commit setting is saved so the finally block can restore it
            // whatever happens.
            final boolean auto = c.getAutoCommit();
            // Turning auto-commit off groups the step's statements and its version row into one
            // transaction.
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                for (final String sql : m.statements()) {
                    // Statements run in list order, so each table is created before the indexes
                    // that reference it.
                    st.execute(sql);
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + this.prefix + "schema_version (version, applied_at) VALUES (?, ?)")) {
                    ps.setInt(1, m.version());
                    // applied_at records the wall-clock time in epoch milliseconds.
                    ps.setLong(2, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                // The version row is committed together with the schema changes, so a step is
                // never recorded without its statements having succeeded.
                c.commit();
                // Advancing current here means the returned value reflects the last step that
                // committed.
                current = m.version();
            } catch (final SQLException e) {
                // Undoes this step's uncommitted work before the exception is rethrown; steps
                // committed earlier stay applied and are skipped on the next run.
                c.rollback();
                throw e;
            } finally {
                // Restores the original auto-commit mode on both success and failure, so the
                // connection is handed back in the state it arrived in.
                c.setAutoCommit(auto);
            }
        }
        // If nothing was pending, this is the version read from schema_version, which may be
        // higher than latest() if a newer schema was recorded.
        return current;
    }

    private int currentVersion(final Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM " + this.prefix + "schema_version")) {
            // MAX over an empty table returns one row holding SQL NULL, and getInt maps that to 0;
            // the false branch covers a result with no rows.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Highest migration version available in this build. */
    int latest() {
        // Takes the version of the last list element, which is the highest because all() appends
        // in ascending order.
        return this.all().get(this.all().size() - 1).version();
    }
}
