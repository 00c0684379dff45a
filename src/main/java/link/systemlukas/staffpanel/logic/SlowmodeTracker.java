package link.systemlukas.staffpanel.logic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enforces a chat slowmode by remembering the time of each player's last
 * passed message.
 */
public final class SlowmodeTracker {

    private final Map<UUID, Long> last = new ConcurrentHashMap<>();

    /**
     * @param seconds cooldown window; 0 = slowmode off → always passes
     * @param now     current time in millis
     * @return 0 when the message may pass (and the player's stamp is taken);
     *         otherwise the remaining wait in millis
     */
    public long tryPass(UUID player, int seconds, long now) {
        if (seconds <= 0) {
            return 0;
        }
        // A one-element array because the lambda can only capture effectively final locals.
        final long[] wait = {0};
        // ConcurrentHashMap.compute is atomic per key, so two concurrent messages cannot both pass
        // one window.
        last.compute(player, (k, prev) -> {
            long due = prev == null ? 0L : prev + seconds * 1000L;
            // A blocked message keeps the old stamp, so retrying does not extend the wait. seconds
            // 3, stamp 10,000, now 11,500 gives a wait of 1,500.
            if (due > now) { wait[0] = due - now; return prev; }
            return now;
        });
        return wait[0];
    }

    /** Forget a player's stamp. */
    public void forget(UUID player) { last.remove(player); }

    /** Reset all stamps. */
    public void clear() { last.clear(); }
}
