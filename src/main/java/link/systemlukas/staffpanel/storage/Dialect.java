package link.systemlukas.staffpanel.storage;

/**
 * Holds the small handful of things that differ between SQLite and MySQL:
 * <ul>
 *   <li>{@code INSERT OR IGNORE} (sqlite) vs {@code INSERT IGNORE} (mysql).</li>
 *   <li>{@code INTEGER PRIMARY KEY AUTOINCREMENT} vs {@code BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY}.</li>
 *   <li>{@code TEXT} vs {@code VARCHAR(...)} sizing for indexed strings.</li>
 * </ul>
 */
public enum Dialect {
    SQLITE(
            "INSERT OR IGNORE INTO",
            "INTEGER PRIMARY KEY AUTOINCREMENT",
            "TEXT",
            "TEXT",
            "TEXT"),
    /**
     * MySQL needs bounded lengths where SQLite takes TEXT. Each autoIncrementKey already includes
     * PRIMARY KEY, so a column built from it needs no separate key clause.
     */
    MYSQL(
            "INSERT IGNORE INTO",
            "BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY",
            "CHAR(36)",         // UUID always 36 chars
            "VARCHAR(16)",      // MC name cap
            "VARCHAR(1024)");   // bounded free text

    /**
     * These fragments are pasted verbatim into the SQL strings that Migrations builds.
     */
    final String insertIgnore;
    final String autoIncrementKey;
    final String uuidType;
    final String nameType;
    final String textType;

    Dialect(final String insertIgnore,
            final String autoIncrementKey,
            final String uuidType,
            final String nameType,
            final String textType) {
        this.insertIgnore = insertIgnore;
        this.autoIncrementKey = autoIncrementKey;
        this.uuidType = uuidType;
        this.nameType = nameType;
        this.textType = textType;
    }
}
