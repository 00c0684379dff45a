/*
 * Starts a local MariaDB server the first time a test asks for storage. After that, every call
 * drops and recreates the staffpanel database. storageYaml and connect both go through the
 * synchronized reset, which skips the test when the binaries are missing, starts the server once,
 * and reuses its port and any start failure across all later calls.
 */
package link.systemlukas.staffpanel.storage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;

/**
 * Test support: one MariaDB server per test JVM, started on first use on a free loopback port with a
 * temporary data directory, and stopped when the JVM exits. Each call hands out an emptied database.
 */
public final class MariaDbServer {

    /**
     * The server binary; both it and the install tool must be executable, or tests that need
     * MariaDB are skipped.
     */
    private static final Path DAEMON = Path.of("/usr/sbin/mariadbd");
    private static final Path INSTALL = Path.of("/usr/bin/mariadb-install-db");
    /**
     * 0 until the server has started; set once and then read by url().
     */
    private static int port;
    /**
     * Holds the first start failure, so later tests fail at once rather than trying to start
     * again.
     */
    private static IllegalStateException failure;

    private MariaDbServer() {
    }

    /** The storage section of a config pointing at a freshly emptied database. */
    public static String storageYaml() throws Exception {
        reset();
        return "storage:\n  type: mysql\n  host: 127.0.0.1\n  port: " + port
                + "\n  database: staffpanel\n  username: root\n  password: ''\n  table-prefix: sp_\n";
    }

    /** A connection to a freshly emptied database. */
    static Connection connect() throws Exception {
        reset();
        return DriverManager.getConnection(url() + "staffpanel", "root", "");
    }

    private static String url() {
        return "jdbc:mariadb://127.0.0.1:" + port + "/";
    }

    /**
     * Synchronized so that parallel tests can neither start two servers nor drop the database
     * while another is creating it.
     */
    private static synchronized void reset() throws Exception {
        // A false assumption makes JUnit skip the calling test instead of failing it.
        Assumptions.assumeTrue(Files.isExecutable(DAEMON) && Files.isExecutable(INSTALL),
                "MariaDB is not installed; .ci/run installs mariadb-server");
        if (failure != null) {
            throw failure;
        }
        if (port == 0) {
            try {
                start();
            } catch (Exception e) {
                failure = new IllegalStateException("MariaDB did not start", e);
                throw failure;
            }
        }
        // The connection uses no database name, since staffpanel is about to be dropped.
        try (Connection c = DriverManager.getConnection(url(), "root", ""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS staffpanel");
            st.execute("CREATE DATABASE staffpanel");
        }
    }

    private static void start() throws Exception {
        Path dir = Files.createTempDirectory("staffpanel-mariadb");
        Path data = dir.resolve("data");
        // Normal root authentication lets the tests log in as root with an empty password over
        // TCP.
        Process install = new ProcessBuilder(INSTALL.toString(), "--no-defaults", "--auth-root-authentication-method=normal",
                "--skip-test-db", "--user=root", "--datadir=" + data)
                .redirectErrorStream(true).redirectOutput(dir.resolve("install.log").toFile()).start();
        // waitFor returns false on timeout, and the short-circuit then skips exitValue, which
        // would throw while the process is still running.
        if (!install.waitFor(120, TimeUnit.SECONDS) || install.exitValue() != 0) {
            install.destroyForcibly();
            throw new IOException("mariadb-install-db failed, see " + dir.resolve("install.log"));
        }
        int p;
        // The port is taken by binding to port 0 and closing the socket, then handed to the
        // server.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            p = s.getLocalPort();
        }
        Path log = dir.resolve("server.log");
        Process server = new ProcessBuilder(DAEMON.toString(), "--no-defaults", "--datadir=" + data, "--port=" + p,
                "--bind-address=127.0.0.1", "--socket=" + dir.resolve("sock"), "--user=root", "--skip-name-resolve",
                "--character-set-server=utf8mb4")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The hook stops the server and deletes the temp folder; the reverse sort puts children
        // before their parents, so each folder is empty when it is deleted.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try {
                server.waitFor(30, TimeUnit.SECONDS);
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            } catch (InterruptedException | IOException ignored) {
            }
        }));
        // Set before polling because url() reads it.
        port = p;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            try (Connection c = DriverManager.getConnection(url(), "root", "")) {
                return;
            } catch (SQLException e) {
                // Polls every 200 ms for up to 60 seconds, giving up early if the server process
                // has exited.
                if (!server.isAlive() || System.nanoTime() > deadline) {
                    throw new IOException("MariaDB accepts no connections, see " + log, e);
                }
                Thread.sleep(200);
            }
        }
    }
}
