/*
 * Keeps the maintenance flag, the slowmode seconds and the chat-mute flag in volatile fields, so
 * getters and snapshot never touch the database. Each setter writes through under the keys
 * "maintenance", "slowmode" and "chat-muted", with booleans stored as "1" or "0". Until load() has
 * run, the getters report false, 0 and false.
 */
package link.systemlukas.staffpanel.service;

import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.storage.Database;

/**
 * The global toggles, cached in memory and persisted on every change.
 */
public final class ServerState {

    private final Database db;
    private volatile boolean maintenance;
    private volatile int slowmode;
    private volatile boolean chatMuted;

    public ServerState(Database db) {
        this.db = db;
    }

    /** Reads persisted state. {@link #load()} blocks on the database. */
    public void load() {
        // Only the exact stored string "1" reads as on; any other value, or a missing key, reads
        // as off.
        this.maintenance = db.blocking().state("maintenance").map("1"::equals).orElse(false);
        // A stored value that is not an integer makes parseInt throw NumberFormatException out of
        // load.
        this.slowmode = db.blocking().state("slowmode").map(Integer::parseInt).orElse(0);
        this.chatMuted = db.blocking().state("chat-muted").map("1"::equals).orElse(false);
    }

    public boolean maintenance() {
        return maintenance;
    }

    public int slowmode() {
        return slowmode;
    }

    public boolean chatMuted() {
        return chatMuted;
    }

    public void maintenance(boolean on) {
        // Memory is updated before the write is handed to db.run, so the getter reports the new
        // value at once, whenever the stored row changes.
        maintenance = on;
        db.run(s -> s.setState("maintenance", on ? "1" : "0"));
    }

    public void slowmode(int seconds) {
        slowmode = seconds;
        db.run(s -> s.setState("slowmode", String.valueOf(seconds)));
    }

    public void chatMuted(boolean on) {
        chatMuted = on;
        db.run(s -> s.setState("chat-muted", on ? "1" : "0"));
    }

    /** Snapshot for the Tools screen. */
    public Records.ToolsState snapshot(String motd) {
        // The three fields are read one by one, not under a lock, so a concurrent setter can land
        // between the reads.
        return new Records.ToolsState(maintenance, slowmode, chatMuted, motd);
    }
}
