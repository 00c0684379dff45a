/*
 * Keeps a session for each online player and writes join and quit data through the database
 * runner. join starts a session with a base playtime of zero, and the database task then fills in
 * the stored total. quit removes the session and adds its length to the stored total. playtime()
 * combines the base and the current session for a live figure. The IP hash is computed only when
 * the settings enable alt lookup.
 */
package link.systemlukas.staffpanel.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.storage.Database;
import link.systemlukas.staffpanel.util.IpHasher;

import org.bukkit.entity.Player;

/** Join/quit bookkeeping: lastseen, playtime counters and (optionally) alt-lookup IP hashes. */
public final class PlayerTracker {

    /**
     * joinedAt is wall-clock millis; basePlaytime is the stored total, read from the database
     * after the join.
     */
    private record Session(long joinedAt, long basePlaytime) {
    }

    private final Database db;
    private final PlayerDirectory directory;
    private final Supplier<IpHasher> hasher;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public PlayerTracker(Database db, PlayerDirectory directory, Supplier<IpHasher> hasher,
                         Supplier<link.systemlukas.staffpanel.config.Runtime> runtime) {
        this.db = db;
        this.directory = directory;
        this.hasher = hasher;
        this.runtime = runtime;
    }

    public void join(Player p) {
        long now = System.currentTimeMillis();
        UUID id = p.getUniqueId();
        String name = p.getName();
        int flags = flags(p);
        // The session is stored before the async task runs so playtime() works at once, reporting
        // only the current session until the stored base arrives.
        sessions.put(id, new Session(now, 0));
        directory.learn(name, id);
        // Only a hash of the address is stored, and only when alt lookup is enabled.
        String ipHash = (p.getAddress() != null && runtime.get().settings().altLookup)
                ? hasher.get().hash(p.getAddress().getAddress()) : null;
        db.run(s -> {
            s.touchPlayer(id, name, now, flags);
            if (ipHash != null) {
                s.recordIp(id, ipHash, now);
            }
            long base = s.player(id).map(Records.KnownPlayer::playtimeMillis).orElse(0L);
            // computeIfPresent creates nothing if the player quit before this task ran, and it
            // keeps the original join time. Example: a stored 3,600,000 ms plus 60,000 ms online
            // gives playtime() 3,660,000.
            sessions.computeIfPresent(id, (k, old) -> new Session(old.joinedAt(), base));
        });
    }

    public void quit(Player p) {
        Session s = sessions.remove(p.getUniqueId());
        long now = System.currentTimeMillis();
        int flags = flags(p);
        UUID id = p.getUniqueId();
        String name = p.getName();
        // A missing session counts as zero played time, and zero is never written to the database.
        long played = s == null ? 0 : now - s.joinedAt();
        db.run(st -> {
            st.touchPlayer(id, name, now, flags);
            if (played > 0) {
                st.addPlaytime(id, played, now);
            }
        });
    }

    /** Playtime including the current session. */
    public long playtime(UUID id) {
        Session s = sessions.get(id);
        return s == null ? 0 : s.basePlaytime() + (System.currentTimeMillis() - s.joinedAt());
    }

    /**
     * Bit flags stored with the player row; a player holding both permissions gets STAFF | IMMUNE.
     */
    public static int flags(Player p) {
        return (p.hasPermission("staffpanel.panel.use") ? Records.KnownPlayer.STAFF : 0)
                | (p.hasPermission("staffpanel.immune") ? Records.KnownPlayer.IMMUNE : 0);
    }
}
