// Stand-in for a Paper entity: location, scheduler, invulnerability; base of the stand-in player and item.
package paperstub;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.permissions.Permission;

abstract class StubEntity implements Entity {

    final StubServer server;
    final UUID id;
    volatile Location loc;
    volatile boolean invulnerable;
    volatile int fireTicks;
    final Schedulers.Ent scheduler;

    StubEntity(StubServer server, UUID id, Location loc) {
        this.server = server;
        this.id = id;
        this.loc = loc;
        this.scheduler = server.sched.new Ent();
    }

    @Override public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** Completes on the main thread. */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        Runnable r = () -> {
            loc = to.clone();
            f.complete(true);
        };
        if (server.isMain()) r.run();
        else server.later(r);
        return f;
    }

    @Override public Location getLocation() {
        return loc.clone();
    }

    @Override public World getWorld() {
        return loc.getWorld();
    }

    /**
     * Only stores the count here; on Paper it sets the entity burning for that many ticks.
     */
    @Override public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override public UUID getUniqueId() {
        return id;
    }

    /**
     * Always false in this stub, whereas Paper reports whether the entity is actually sneaking.
     */
    @Override public boolean isSneaking() {
        return false;
    }

    @Override public Server getServer() {
        return server;
    }

    @Override public boolean isOp() {
        return false;
    }

    @Override public void setOp(boolean value) {
    }

    @Override public boolean hasPermission(String name) {
        return server.pm.has(isOp(), null, name);
    }

    @Override public boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }
}
