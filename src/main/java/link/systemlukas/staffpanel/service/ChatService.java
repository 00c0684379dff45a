/*
 * Keeps the in-memory staff-chat membership set and a slowmode tracker, and writes and prunes the
 * persistent chat log through the database runner. The config is read on each log and prune call,
 * so reloads apply immediately.
 */
package link.systemlukas.staffpanel.service;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.logic.SlowmodeTracker;
import link.systemlukas.staffpanel.storage.Database;

/** Staff chat membership, the slowmode tracker and the chat log. */
public final class ChatService {

    private final Database db;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Set<UUID> staffChat = ConcurrentHashMap.newKeySet();
    private final SlowmodeTracker slowmode = new SlowmodeTracker();

    public ChatService(Database db, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime) {
        this.db = db;
        this.runtime = runtime;
    }

    /**
     * Set.add returns false when the id was already present, so that branch turns staff chat off.
     * The return value is the new membership state.
     */
    public boolean toggleStaffChat(UUID id) {
        if (!staffChat.add(id)) {
            staffChat.remove(id);
            return false;
        }
        return true;
    }

    public boolean inStaffChat(UUID id) {
        return staffChat.contains(id);
    }

    public SlowmodeTracker slowmode() {
        return slowmode;
    }

    /** Append one public message to the rolling chat log (config-gated). */
    public void log(UUID id, String world, String message) {
        if (!runtime.get().settings().chatLogEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        db.run(s -> s.addChat(id, now, world, message));
    }

    /** Drop chat-log rows older than the configured retention window. */
    public void prune() {
        // The long literal keeps the multiplication in long range; for example, 30 days gives
        // 2,592,000,000 ms, which is past Integer.MAX_VALUE.
        long cutoff = System.currentTimeMillis()
                - runtime.get().settings().chatLogRetentionDays * 86_400_000L;
        db.run(s -> s.pruneChat(cutoff));
    }

    /**
     * Clears both the staff-chat membership and the slowmode state for the id, so a returning
     * player starts outside staff chat with no slowmode history.
     */
    public void forget(UUID id) {
        staffChat.remove(id);
        slowmode.forget(id);
    }
}
