/*
 * Starts the plugin on a test server, then checks what a clean start writes, what a clean stop
 * restores and how storage is chosen. Each test opens a Harness in try-with-resources, so the
 * server is shut down even when an assertion fails. Console commands go through run, and the log
 * lines they produce are matched with expect, since and until. The last test needs MariaDbServer
 * and reaches its database directly to check the table names.
 */
package link.systemlukas.staffpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import link.systemlukas.staffpanel.storage.MariaDbServer;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Jobs 1 and 2: start, stop and storage. */
class StartupJobsTest {

    @Test
    void job1_enableWritesFilesAndSchemaAndDisableLeavesStaffMode() throws Exception {
        try (Harness h = Harness.start()) {
            h.expect("Storage ready: sqlite, schema version 3");
            h.expect("StaffPanel 1.0.0 enabled.");
            Path data = h.dir.resolve("plugins/StaffPanel");
            assertTrue(Files.isRegularFile(data.resolve("lang/messages_en.yml")));
            assertTrue(Files.isRegularFile(data.resolve("lang/messages_de.yml")));
            assertTrue(Files.isRegularFile(data.resolve("staffpanel.db")));
            // The (?s) flag lets the pattern span newlines, so the salt may sit anywhere in the
            // file; it must be exactly 48 lowercase hex characters, with or without a leading
            // quote.
            assertTrue(Files.readString(data.resolve("config.yml")).matches("(?s).*ip-hash-salt: '?[0-9a-f]{48}.*"));

            h.run("op Alice", "join Alice", "give Alice DIAMOND 3", "as Alice /staffmode");
            h.expect("[Alice] [Staff] Staff mode on.");
            h.run("inv Alice");
            h.expect("[Alice inv] 8: RED_DYE x1 Leave staff mode");
            h.run("stop");
            // Stopping the server while Alice is in staff mode must take her out of it, and this
            // closing sound sent to her is the proof.
            assertTrue(h.since().stream().anyMatch(l -> l.contains("[Alice sound] minecraft:block.ender_chest.close")));
            try (var snaps = Files.list(data.resolve("staffmode"))) {
                // An empty staffmode folder after stop means the gear snapshot taken on entering
                // staff mode was restored and removed.
                assertEquals(0, snaps.count(), "the stash is left behind");
            }
            // SQLite removes the -wal file when the last connection closes cleanly, so a leftover
            // file would mean the database was not closed on stop.
            assertFalse(Files.exists(data.resolve("staffpanel.db-wal")), "the database stays open");
        }
    }

    @Test
    void job1_badConfigOrDeadDatabaseDisablesWithOneLine() throws Exception {
        // Binding port 0 gets a free loopback port, and closing the socket at once leaves nothing
        // listening there, so the mysql case below points at a dead database.
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // The first entry of each row is the text the SEVERE line must contain; the rest are
        // config edits applied before start.
        String[][] cases = {
                {"storage.type must be sqlite or mysql, found 'oracle'", "storage.type=oracle"},
                {"reports.categories needs at least one category", "reports.categories=[]"},
                {"unknown item 'NOT_AN_ITEM'", "reports.categories=[{id: x, name: X, icon: NOT_AN_ITEM}]"},
                {"Cannot open the database", "storage.type=mysql", "storage.host=127.0.0.1", "storage.port=" + closed},
        };
        for (String[] c : cases) {
            // Only the config edits are passed on, so the expected message is not taken for an
            // edit.
            try (Harness h = Harness.start(Arrays.copyOfRange(c, 1, c.length))) {
                String line = h.expect("[SEVERE] [StaffPanel]");
                assertTrue(line.contains(c[0]), line);
                // The plugin is disabled after the failure, so its command is not registered and
                // the server answers with its unknown-command line.
                h.run("/panel version");
                h.expect("Unknown or incomplete command");
                List<String> severe = new ArrayList<>();
                // Lines starting with a tab and "at " are stack trace frames, so the count of one
                // also rules out a printed stack trace.
                for (String l : h.server.lines()) if (l.startsWith("[SEVERE]") || l.startsWith("\tat ")) severe.add(l);
                assertEquals(1, severe.size(), String.join("\n", severe));
            }
        }
    }

    @Test
    void job2_mysqlStorageWithPrefix() throws Exception {
        // storageYaml empties the shared MariaDB database first, so this test starts with no
        // tables.
        Map<String, Object> storage = new Yaml().<Map<String, Map<String, Object>>>load(MariaDbServer.storageYaml()).get("storage");
        storage.put("table-prefix", "job2_");
        List<String> edits = new ArrayList<>();
        // An empty value such as the password is written as '' so that the edit still carries an
        // empty string.
        storage.forEach((k, v) -> edits.add("storage." + k + "=" + (v.toString().isEmpty() ? "''" : v)));
        try (Harness h = Harness.start(edits.toArray(String[]::new))) {
            h.expect("Storage ready: mysql, schema version 3");
            h.run("op Alice", "join Alice", "join Bob", "as Alice /ban Bob griefing");
            h.expect("[Bob kicked] You are banned.");
            h.expect("[Alice] [Staff] BAN for Bob applied (#1).");
            h.run("join Bob");
            h.expect("[Bob kicked] You are banned.");
            h.run("as Alice /note Bob keeps griefing");
            h.expect("[Alice] [Staff] Note saved for Bob.");
            h.run("join Carl", "as Carl /report Bob");
            // Slot 12 of the report menu opened for Carl holds the TNT_MINECART category, and the
            // click on it files the report.
            h.until("show Carl", "12: TNT_MINECART");
            h.run("click Carl 12");
            h.expect("[Carl] [Staff] Report #1 against Bob sent.");
            h.run("as Alice /unban Bob");
            h.expect("[Alice] [Staff] BAN of Bob lifted.");
            h.run("join Bob");
            h.expect("[Carl] Bob joined the game");
            // The password is empty, matching the storage section that MariaDbServer hands out.
            String url = "jdbc:mariadb://127.0.0.1:" + storage.get("port") + "/" + storage.get("database");
            List<String> tables = new ArrayList<>();
            try (Connection c = DriverManager.getConnection(url, (String) storage.get("username"), "");
                 ResultSet rs = c.createStatement().executeQuery("SHOW TABLES")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            assertTrue(tables.containsAll(List.of("job2_punishments", "job2_notes", "job2_players", "job2_reports")), tables.toString());
            // Every table, the schema version table included, must carry the prefix, so nothing is
            // created under the default name.
            assertTrue(tables.stream().allMatch(t -> t.startsWith("job2_")), tables.toString());
        }
    }
}
