package link.systemlukas.staffpanel.logic;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Staff mode gear handling: on entering, the staff player's gear is persisted
 * and only then the staff kit is handed out; on exiting (or recovering after
 * a logout or crash) the gear is restored. Persistence happens strictly BEFORE
 * the staff kit is handed out.
 *
 * The actual snapshotting and item handling lives in the platform layer.
 */
public final class InventoryVault<S> {

    /** Durable storage abstraction (binding implements it against its store). */
    public interface Store<S> {
        void save(UUID player, S snapshot) throws Exception;
        S load(UUID player) throws Exception;
        boolean exists(UUID player);
        void delete(UUID player) throws Exception;
    }

    /** Inventory operations per player (implemented by the platform layer). */
    public interface Gear<S> {
        S capture(UUID player);
        void restore(UUID player, S snapshot);
        void equipStaffKit(UUID player);
        void stripStaffItems(UUID player);
    }

    private final Store<S> store;
    private final Gear<S> gear;
    /**
     * Guarded by this instance's monitor; every method touching it is synchronized.
     */
    private final Set<UUID> active = new HashSet<>();

    public InventoryVault(Store<S> store, Gear<S> gear) {
        this.store = store;
        this.gear = gear;
    }

    public synchronized boolean isActive(UUID id) {
        return active.contains(id);
    }

    public synchronized Set<UUID> activeIds() {
        // Returns a copy so callers can iterate without holding the lock.
        return new HashSet<>(active);
    }

    /**
     * Enters staff mode. Gear is persisted BEFORE staff items are handed out.
     * Returns false (and changes nothing) if entering isn't possible safely.
     */
    public synchronized boolean enter(UUID id) {
        // A stored snapshot left by a crash must be recovered first. A new save would overwrite
        // the player's real gear with staff gear.
        if (active.contains(id) || store.exists(id)) {
            return false; // already active, or an unrecovered snapshot exists
        }
        S snapshot;
        try {
            // Capture and save both happen before the kit is handed out. If either throws, active
            // and the inventory stay unchanged.
            snapshot = gear.capture(id);
            store.save(id, snapshot);
        } catch (Exception e) {
            return false; // gear untouched, safe to abort
        }
        active.add(id);
        // Runs after the snapshot is stored and the id is marked active, so exit can still restore
        // if this throws.
        gear.equipStaffKit(id);
        return true;
    }

    /** Leaves staff mode, restoring the saved gear. */
    public synchronized boolean exit(UUID id) {
        if (!active.contains(id)) {
            return false;
        }
        return restoreFromStore(id);
    }

    /**
     * Crash/logout recovery: restores a saved snapshot if one exists, otherwise
     * strips staff items. No-op for players with a live session.
     */
    public synchronized boolean recover(UUID id) {
        if (active.contains(id)) {
            return false; // live session, not a crash case
        }
        if (store.exists(id)) {
            return restoreFromStore(id);
        }
        // Nothing was restored, so the result is false even though staff items were removed.
        gear.stripStaffItems(id); // no snapshot, but strip anyway
        return false;
    }

    /**
     * Callers hold the lock. A failed load or restore leaves both the snapshot and the active
     * entry in place, so a later attempt can retry.
     */
    private boolean restoreFromStore(UUID id) {
        S snapshot;
        try {
            snapshot = store.load(id);
        } catch (Exception e) {
            return false;
        }
        try {
            gear.restore(id, snapshot);
        } catch (RuntimeException e) {
            return false; // keep the stored snapshot
        }
        try {
            // A failed delete is ignored. The leftover snapshot makes enter refuse this player
            // until recover restores it.
            store.delete(id); // only once restore succeeded
        } catch (Exception ignored) {
        }
        active.remove(id);
        return true;
    }
}
