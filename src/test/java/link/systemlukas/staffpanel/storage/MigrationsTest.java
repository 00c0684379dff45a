/*
 * Runs Migrations against SQLite and MariaDB and checks that a fresh database reaches version 3
 * with every table in place. A second run on an up-to-date database must change nothing. Messages
 * from the Logger passed to Migrations are collected in a list, so tests can count them. Each test
 * gets a fresh SQLite file in its temp folder or an emptied MariaDB database.
 */
package link.systemlukas.staffpanel.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MigrationsTest {

    /**
     * A new temp folder for each test, so the SQLite file always starts empty.
     */
    @TempDir
    Path dir;

    private final List<String> logged = new ArrayList<>();
    private final Logger log = Logger.getAnonymousLogger();

    {
        // Stops records from reaching the console; they go only to the list.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /**
     * MariaDbServer.connect empties the shared database before returning a connection, and skips
     * the test when MariaDB is not installed.
     */
    private Connection connect(String type) throws Exception {
        return type.equals("sqlite") ? DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("m.db"))
                : MariaDbServer.connect();
    }

    /**
     * Joins the first two columns of each row as "a/b;", giving one string that is easy to
     * compare.
     */
    private static String rows(Statement st, String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('/').append(rs.getString(2)).append(';');
            }
        }
        return sb.toString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void freshDatabaseGetsVersion3AndAllTables(String type) throws Exception {
        Dialect d = type.equals("sqlite") ? Dialect.SQLITE : Dialect.MYSQL;
        try (Connection c = connect(type); Statement st = c.createStatement()) {
            Migrations m = new Migrations(d, "sp_", log);
            assertEquals(3, m.latest());
            assertEquals(3, m.migrate(c));
            // A fresh database logs three messages on its way to version 3.
            assertEquals(3, logged.size(), String.valueOf(logged));
            for (String t : List.of("players", "ip_hashes", "punishments", "notes", "reports", "audit", "chat_log", "state")) {
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sp_" + t)) {
                    rs.next();
                    assertEquals(0, rs.getInt(1), t);
                }
            }
            // A second prefix gets its own full set of tables in the same database and is migrated
            // from scratch.
            assertEquals(3, new Migrations(d, "other_", log).migrate(c), "a second prefix shares the database");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void databaseAtVersion3IsLeftUntouched(String type) throws Exception {
        Dialect d = type.equals("sqlite") ? Dialect.SQLITE : Dialect.MYSQL;
        try (Connection c = connect(type); Statement st = c.createStatement()) {
            new Migrations(d, "sp_", log).migrate(c);
            // This row shows that a second run leaves existing data alone.
            st.executeUpdate("INSERT INTO sp_state (k, v) VALUES ('kept', 'yes')");
            // The applied_at values are kept so the test can show the version rows are not
            // rewritten.
            String versions = rows(st, "SELECT version, applied_at FROM sp_schema_version ORDER BY version");
            logged.clear();
            assertEquals(3, new Migrations(d, "sp_", log).migrate(c));
            // Nothing is logged when no migration needs to run.
            assertEquals(List.of(), logged);
            assertEquals(versions, rows(st, "SELECT version, applied_at FROM sp_schema_version ORDER BY version"));
            assertEquals("kept/yes;", rows(st, "SELECT k, v FROM sp_state"));
        }
    }
}
