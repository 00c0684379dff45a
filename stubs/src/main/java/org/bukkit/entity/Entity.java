// Stand-in for Paper's API: org.bukkit.entity.Entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public interface Entity extends CommandSender {
    @NotNull EntityScheduler getScheduler();

    @NotNull CompletableFuture<Boolean> teleportAsync(@NotNull Location loc);

    @NotNull Location getLocation();

    @NotNull World getWorld();

    void setFireTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    @NotNull UUID getUniqueId();

    boolean isSneaking();

    @Override
    @NotNull Server getServer();
}
