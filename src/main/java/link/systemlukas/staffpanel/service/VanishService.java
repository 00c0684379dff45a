package link.systemlukas.staffpanel.service;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import link.systemlukas.staffpanel.util.Sched;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Vanish toggling. Also owns visibility for players joining while others are vanished and the
 * see-vanished permission bypass.
 */
public final class VanishService {

    private final Plugin plugin;
    private final Sched sched;
    /**
     * A concurrent set lets reads and toggles happen on different threads. all() hands out a copy,
     * so callers never see later changes.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    public VanishService(Plugin plugin, Sched sched) {
        this.plugin = plugin;
        this.sched = sched;
    }

    public boolean vanished(UUID id) {
        return vanished.contains(id);
    }

    public Set<UUID> all() {
        return Set.copyOf(vanished);
    }

    /** Sets a target's vanish state and re-applies visibility to everyone online. */
    public void set(Player target, boolean on) {
        if (on) {
            vanished.add(target.getUniqueId());
        } else {
            vanished.remove(target.getUniqueId());
        }
        applyToAll(target);
    }

    /** Re-applies {@code target}'s visibility to everyone else online. */
    private void applyToAll(Player target) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(target)) {
                continue; // a player is never hidden from themselves
            }
            // Each viewer's update goes through sched.entity. apply reads the set when it runs, so
            // the latest toggle wins if several updates are queued.
            sched.entity(viewer, () -> apply(viewer, target));
        }
    }

    /** Shows or hides {@code target} to {@code viewer} according to current state. */
    public void apply(Player viewer, Player target) {
        // Viewers with staffpanel.vanish.see always see vanished players. Targets that are not
        // vanished are shown explicitly, which undoes any earlier hide.
        boolean hide = vanished.contains(target.getUniqueId()) && !viewer.hasPermission("staffpanel.vanish.see");
        if (hide) {
            viewer.hidePlayer(plugin, target);
        } else {
            viewer.showPlayer(plugin, target);
        }
    }

    /**
     * Brings a freshly joined player up to date with who is vanished, and everyone else online
     * with the joined player, since a viewer keeps an earlier hide of a player across a relog.
     */
    public void onJoin(Player joined) {
        for (UUID id : vanished) {
            Player v = Bukkit.getPlayer(id);
            if (v != null && !v.equals(joined)) {
                apply(joined, v);
            }
        }
        applyToAll(joined);
    }

    public void drop(UUID id) {
        // Removes the player from the set only; onJoin re-applies their visibility when they return.
        vanished.remove(id);
    }
}
