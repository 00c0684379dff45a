/*
 * Switches players in and out of staff mode. Session bookkeeping goes to an InventoryVault built
 * from two inner strategies: FileStore keeps each player's snapshot bytes as a .snap file under
 * the staffmode folder, and BukkitGear captures, restores and swaps the gear on the live player.
 * The public methods wrap vault.enter, exit and recover with vanish changes and sounds. A snapshot
 * holds, in order: a marker int, the game-mode name, the allow-flight, flying and invulnerable
 * flags, the slot count, and then one length-prefixed byte block per slot.
 */
package link.systemlukas.staffpanel.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.InventoryVault;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Sounds;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Stash-and-equip staff mode. Each player serializes their full gear to one snapshot file so a
 * crash cannot lose it; the snapshot is restored on the next join. Capture/restore use
 * {@link ItemStack#serializeAsBytes()}.
 */
public final class StaffModeService {

    /**
     * Written first in every snapshot; restore rejects bytes that do not start with it.
     */
    private static final int MAGIC = 0x53504D31;

    private final Path dir;
    private final Logger log;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final VanishService vanish;
    private final InventoryVault<byte[]> vault;

    public StaffModeService(Path dataFolder, Logger log, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime,
            VanishService vanish) {
        this.dir = dataFolder.resolve("staffmode");
        this.log = log;
        this.runtime = runtime;
        this.vanish = vanish;
        // The inner classes are non-static, so they read this instance's dir and runtime supplier.
        this.vault = new InventoryVault<>(new FileStore(), new BukkitGear());
    }

    public boolean active(UUID player) {
        return vault.isActive(player);
    }

    public Set<UUID> activeIds() {
        return vault.activeIds();
    }

    /** @return {@code true} when staff mode is now on. */
    public boolean toggle(Player p) {
        // A false result covers two cases: the player just left staff mode, or enter was refused.
        if (vault.isActive(p.getUniqueId())) {
            exit(p);
            return false;
        }
        return enter(p);
    }

    /** @return {@code false} when staff mode could not be entered. */
    public boolean enter(Player p) {
        if (!vault.enter(p.getUniqueId())) {
            return false;
        }
        Settings cfg = runtime.get().settings();
        // The same vanishOnEnter flag is passed to StaffKit.build in equipStaffKit, so the vanish
        // item's icon matches this state.
        if (cfg.vanishOnEnter) {
            vanish.set(p, true);
        }
        Sounds.play(p, Sounds.OK, 1f, 1.4f);
        return true;
    }

    public void exit(Player p) {
        if (vault.exit(p.getUniqueId())) {
            // After each successful exit, vanish is switched off, whatever it was before entering.
            vanish.set(p, false);
            Sounds.play(p, Sounds.CLOSE, 1f, 1.2f);
        }
    }

    /** Restores a stashed session for a player who logged in in staff mode. */
    public boolean recover(Player p) {
        boolean restored = vault.recover(p.getUniqueId());
        if (restored) {
            vanish.set(p, false);
        }
        return restored;
    }

    public void shutdown() {
        for (UUID id : vault.activeIds()) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                continue; // the stash survives; the snapshot is restored when they rejoin
            }
            try {
                exit(p);
            } catch (RuntimeException ex) {
                // keep the snapshot so the next join recovers the gear even past a partial apply
                log.warning("Could not leave staff mode for " + p.getName()
                        + " on shutdown; the snapshot stays on disk and is restored on next join.");
            }
        }
    }

    /** One self-contained file per player, written through a temporary then moved atomically. */
    private final class FileStore implements InventoryVault.Store<byte[]> {

        private Path file(UUID id) {
            return dir.resolve(id + ".snap");
        }

        @Override
        public void save(UUID id, byte[] snapshot) throws IOException {
            Files.createDirectories(dir);
            // The temporary file sits in the same directory as the target, so the atomic move
            // stays on one file system.
            Path tmp = dir.resolve(id + ".tmp");
            try (FileChannel ch = FileChannel.open(tmp,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ch.write(ByteBuffer.wrap(snapshot));
                // Forces the bytes and metadata to storage before the rename makes them the
                // current snapshot.
                ch.force(true);
            }
            Files.move(tmp, file(id), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }

        @Override
        public byte[] load(UUID id) throws IOException {
            return Files.readAllBytes(file(id));
        }

        @Override
        public boolean exists(UUID id) {
            // Only the .snap file counts; a leftover .tmp from an interrupted save is ignored.
            return Files.exists(file(id));
        }

        @Override
        public void delete(UUID id) throws IOException {
            Files.deleteIfExists(file(id));
        }
    }

    /** The Bukkit side: what a player wears and what a snapshot does. */
    private final class BukkitGear implements InventoryVault.Gear<byte[]> {

        @Override
        public byte[] capture(UUID id) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                throw new IllegalStateException("player offline");
            }
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                 DataOutputStream out = new DataOutputStream(bos)) {
                out.writeInt(MAGIC);
                // The game mode is stored by enum name. On restore, valueOf throws
                // IllegalArgumentException for an unknown name, which the IOException handler does
                // not catch.
                out.writeUTF(p.getGameMode().name());
                out.writeBoolean(p.getAllowFlight());
                out.writeBoolean(p.isFlying());
                out.writeBoolean(p.isInvulnerable());
                ItemStack[] contents = p.getInventory().getContents();
                // The slot count is stored so restore sizes its array to match. For example, 41
                // slots holding 3 items give 41 length prefixes, 38 of them zero.
                out.writeInt(contents.length);
                for (ItemStack it : contents) {
                    // Null and air slots are both stored as zero length and come back as null.
                    byte[] raw = (it == null || it.getType().isAir()) ? new byte[0] : it.serializeAsBytes();
                    out.writeInt(raw.length);
                    out.write(raw);
                }
                out.flush();
                return bos.toByteArray();
            } catch (IOException ex) {
                // The stream is in memory, but the checked exception is wrapped because capture
                // declares none.
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void restore(UUID id, byte[] snapshot) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                throw new IllegalStateException("player offline");
            }
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(snapshot))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("bad snapshot");
                }
                GameMode gm = GameMode.valueOf(in.readUTF());
                boolean allowFlight = in.readBoolean();
                boolean flying = in.readBoolean();
                boolean invulnerable = in.readBoolean();
                ItemStack[] contents = new ItemStack[in.readInt()];
                for (int i = 0; i < contents.length; i++) {
                    byte[] raw = new byte[in.readInt()];
                    in.readFully(raw);
                    contents[i] = raw.length == 0 ? null : ItemStack.deserializeBytes(raw);
                }
                p.getInventory().clear(); // wipe the staff hotbar before restoring the personal gear
                p.getInventory().setContents(contents);
                p.setGameMode(gm);
                // Creative and spectator always get flight back, even if the stored flag is false.
                p.setAllowFlight(allowFlight || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR);
                // Flying is restored only when flight is now allowed, so the two settings stay
                // consistent.
                p.setFlying(flying && p.getAllowFlight());
                p.setInvulnerable(invulnerable);
                p.updateInventory();
            } catch (IOException ex) {
                throw new IllegalStateException("unreadable staff mode snapshot for " + id, ex);
            }
        }

        @Override
        public void equipStaffKit(UUID id) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                return; // they left; the stash is restored on the next join
            }
            Settings cfg = runtime.get().settings();
            // Clearing first means any slot without a configured tool ends up empty rather than
            // keeping personal gear.
            p.getInventory().clear();
            p.getInventory().setContents(StaffKit.build(cfg, runtime.get().messages(), cfg.vanishOnEnter));
            // When staffFly is off, allow-flight is left as it was before equipping.
            p.setGameMode(GameMode.SURVIVAL);
            if (cfg.staffFly) {
                p.setAllowFlight(true);
                p.setFlying(true);
            }
            // Invulnerability follows the config in both directions, switching it off as well as
            // on.
            p.setInvulnerable(cfg.staffInvulnerable);
            p.updateInventory();
        }

        @Override
        public void stripStaffItems(UUID id) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                return;
            }
            ItemStack[] contents = p.getInventory().getContents();
            boolean changed = false;
            for (int i = 0; i < contents.length; i++) {
                // Removes every item tagged as a tool, wherever it sits. The changed flag skips
                // rewriting the inventory when there are none.
                if (Items.isTool(contents[i])) {
                    contents[i] = null;
                    changed = true;
                }
            }
            if (changed) {
                p.getInventory().setContents(contents);
                p.updateInventory();
            }
        }
    }
}
