/*
 * Turns the storage settings into a Hikari pool configuration and hands it to SqlStore.open with
 * the matching dialect and table prefix. The sqlite flag picks one of two branches: a local file
 * behind a one-connection pool, or a MariaDB JDBC URL with credentials and a configurable pool
 * size.
 */
package link.systemlukas.staffpanel.storage;

import com.zaxxer.hikari.HikariConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.logging.Logger;

import link.systemlukas.staffpanel.config.Settings;

/**
 * Builds the right {@link SqlStore} from settings: a pooled MySQL/MariaDB connection, or a single-writer
 * pooled SQLite file.
 */
public final class StoreFactory {

    private StoreFactory() {
    }

    public static SqlStore create(Settings.Storage s, Path dataFolder, Logger log) throws SQLException {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("StaffPanel");
        // Hikari keeps retrying the first connection for up to 10 s before startup fails.
        hc.setInitializationFailTimeout(10_000);

        if (s.sqlite()) {
            try {
                Files.createDirectories(dataFolder);
            } catch (IOException e) {
                // Wrapped so callers only have to handle SQLException.
                throw new SQLException("cannot create " + dataFolder + ": " + e.getMessage(), e);
            }
            hc.setDriverClassName("org.sqlite.JDBC");
            hc.setJdbcUrl("jdbc:sqlite:" + s.sqlitePath(dataFolder).toAbsolutePath());
            // A single connection, so all SQLite access goes through one writer.
            hc.setMaximumPoolSize(1);
            hc.addDataSourceProperty("journal_mode", "WAL");
            hc.addDataSourceProperty("busy_timeout", "5000");
            return SqlStore.open(hc, Dialect.SQLITE, s.prefix(), log);
        }

        hc.setDriverClassName("org.mariadb.jdbc.Driver");
        hc.setJdbcUrl("jdbc:mariadb://" + s.host() + ":" + s.port() + "/" + s.database()
                + "?useUnicode=true&characterEncoding=utf8"
                + (s.useSsl() ? "&sslMode=verify-ca" : "&sslMode=disable"));
        hc.setUsername(s.username());
        hc.setPassword(s.password());
        hc.setMaximumPoolSize(s.poolSize());
        // Keeps the idle count at or below the maximum, e.g. poolSize 1 gives 1 idle and poolSize
        // 10 gives 2.
        hc.setMinimumIdle(Math.min(2, s.poolSize()));
        hc.setConnectionTimeout(8_000);
        return SqlStore.open(hc, Dialect.MYSQL, s.prefix(), log);
    }
}
