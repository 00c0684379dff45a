// Stand-in for Paper's API: org.bukkit.Server (implemented by the stand-in host).
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Server extends ForwardingAudience {
    @NotNull Logger getLogger();

    @NotNull Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayer(@NotNull UUID id);

    @Nullable Player getPlayer(@NotNull String name);

    @Nullable Player getPlayerExact(@NotNull String name);

    @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id);

    @Nullable World getWorld(@NotNull String name);

    @NotNull List<World> getWorlds();

    int getMaxPlayers();

    @NotNull ConsoleCommandSender getConsoleSender();

    @NotNull PluginManager getPluginManager();

    @NotNull double[] getTPS();

    @NotNull long[] getTickTimes();

    @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title) throws IllegalArgumentException;

    @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size) throws IllegalArgumentException;

    @NotNull PlayerProfile createProfile(@Nullable UUID uuid, @Nullable String name);

    @NotNull AsyncScheduler getAsyncScheduler();

    @NotNull GlobalRegionScheduler getGlobalRegionScheduler();
}
