/*
 * Checks InventoryVault through one fake that plays both the snapshot store and the player's gear.
 * The vault saves worn gear before handing out the staff kit and puts it back on exit. A snapshot
 * left on disk blocks entry until recover restores it. Each fake call is logged in order, so the
 * tests can check the order of steps, and two flags make saving or restoring fail.
 */
package link.systemlukas.staffpanel.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class InventoryVaultTest {

    /** Records every call in order; a snapshot is the player's "gear" text. */
    private static final class Fake implements InventoryVault.Store<String>, InventoryVault.Gear<String> {
        /**
         * Every capture, save, restore, kit and strip call, in the order made.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The snapshot store, keyed by player; an entry here is what the vault treats as a
         * snapshot on disk.
         */
        final Map<UUID, String> saved = new HashMap<>();
        /**
         * What each player is wearing.
         */
        final Map<UUID, String> worn = new HashMap<>();
        boolean failSave;
        boolean failRestore;

        public void save(UUID p, String s) throws Exception {
            calls.add("save " + s);
            if (failSave) {
                throw new Exception("disk full");
            }
            saved.put(p, s);
        }

        public String load(UUID p) {
            return saved.get(p);
        }

        public boolean exists(UUID p) {
            return saved.containsKey(p);
        }

        public void delete(UUID p) {
            saved.remove(p);
        }

        public String capture(UUID p) {
            calls.add("capture");
            return worn.get(p);
        }

        public void restore(UUID p, String s) {
            calls.add("restore " + s);
            if (failRestore) {
                throw new IllegalStateException("inventory locked");
            }
            worn.put(p, s);
        }

        /**
         * Replaces the worn gear with "kit", so a later capture would see the kit, not the
         * player's own items.
         */
        public void equipStaffKit(UUID p) {
            calls.add("kit");
            worn.put(p, "kit");
        }

        public void stripStaffItems(UUID p) {
            calls.add("strip");
        }
    }

    private final Fake fake = new Fake();
    /**
     * One fake serves as both Store and Gear, so calls to both end up in the same ordered log.
     */
    private final InventoryVault<String> vault = new InventoryVault<>(fake, fake);
    private final UUID id = UUID.randomUUID();

    @Test
    void gearIsSavedBeforeTheKitAndRestoredOnExit() {
        fake.worn.put(id, "diamonds");
        assertTrue(vault.enter(id));
        // The gear is captured and saved before the kit goes on; if the order were swapped, the
        // kit would overwrite the only copy of the gear.
        assertEquals(List.of("capture", "save diamonds", "kit"), fake.calls);
        assertTrue(vault.isActive(id));
        assertFalse(vault.enter(id), "already active");
        // recover returns false while the session is still active, so a live session is never
        // mistaken for a crash.
        assertFalse(vault.recover(id), "a live session is no crash");
        assertTrue(vault.exit(id));
        assertEquals("diamonds", fake.worn.get(id));
        // A clean exit deletes the snapshot, so the next entry does not see a leftover.
        assertFalse(fake.saved.containsKey(id));
        assertFalse(vault.isActive(id));
        assertFalse(vault.exit(id));

        fake.failSave = true;
        fake.calls.clear();
        assertFalse(vault.enter(id));
        // When saving fails, the kit is never given and the player is not marked active.
        assertEquals(List.of("capture", "save diamonds"), fake.calls, "no kit when saving failed");
        assertFalse(vault.isActive(id));
    }

    @Test
    void leftoverSnapshotRefusesEntryUntilRecovered() {
        fake.saved.put(id, "crash gear");
        fake.worn.put(id, "kit");
        assertFalse(vault.enter(id));
        // A leftover snapshot stops entry before capture, so a worn kit is never saved over the
        // real gear.
        assertTrue(fake.calls.isEmpty(), "nothing captured over the leftover snapshot");
        assertTrue(vault.recover(id));
        assertEquals("crash gear", fake.worn.get(id));
        // After recovery the restored gear is worn, so the next entry captures and saves it again.
        assertTrue(vault.enter(id));
        assertEquals("crash gear", fake.saved.get(id));

        UUID other = UUID.randomUUID();
        assertFalse(vault.recover(other), "nothing to restore");
        // Even with no snapshot, recover still strips staff items, the last call it makes.
        assertEquals("strip", fake.calls.get(fake.calls.size() - 1));
    }

    @Test
    void failedRestoreKeepsTheSnapshot() {
        fake.worn.put(id, "gold");
        vault.enter(id);
        fake.failRestore = true;
        // When restoring fails, the snapshot is kept and the session stays active, so a later exit
        // can retry.
        assertFalse(vault.exit(id));
        assertEquals("gold", fake.saved.get(id));
        assertTrue(vault.isActive(id));
        fake.failRestore = false;
        assertTrue(vault.exit(id), "a later attempt retries");
        assertEquals("gold", fake.worn.get(id));
        assertFalse(fake.saved.containsKey(id));
    }
}
