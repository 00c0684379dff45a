package link.systemlukas.staffpanel.service;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Name → UUID resolution with an in-memory layer over the database. Tab completion reads the
 * on-heap names (preloaded and learned on join) plus the online players; {@link #resolve}
 * checks online players first and otherwise asks the database.
 */
public final class PlayerDirectory {

    private final Database db;
    /**
     * Keys keep their stored case. A renamed player stays mapped under the old name as well as the
     * new one.
     */
    private final Map<String, UUID> known = new ConcurrentHashMap<>();

    public PlayerDirectory(Database db) {
        this.db = db;
    }

    /** Pre-warm the directory from the database (max 2000 names). */
    public void reload() {
        // Blocks the calling thread until the database answers.
        for (Records.KnownPlayer k : db.blocking().allPlayers(2000)) {
            known.put(k.name(), k.uuid());
        }
    }

    public void learn(String name, UUID uuid) {
        known.put(name, uuid);
    }

    public Collection<String> names() {
        // Case-insensitive set: names that differ only in case collapse to whichever was added
        // first.
        Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        out.addAll(known.keySet());
        Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
        return out;
    }

    /** Resolve a name to a ref; online fast path, async database fallback. */
    public CompletableFuture<Optional<Records.PlayerRef>> resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        // Online hits complete immediately without touching the database and return the player's
        // current name.
        if (online != null) {
            return CompletableFuture.completedFuture(Optional.of(new Records.PlayerRef(online.getUniqueId(), online.getName())));
        }
        // The returned name comes from storage, not from the caller's input.
        return db.async(s -> s.playerByName(name).map(k -> new Records.PlayerRef(k.uuid(), k.name())));
    }
}
