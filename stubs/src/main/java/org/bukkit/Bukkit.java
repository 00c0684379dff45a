// Stand-in for Paper's API: org.bukkit.Bukkit, a static facade over the current Server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Replaces any previous server; null allowed. */
    public static void setServer(Server s) {
        // Paper's Bukkit.setServer instead throws UnsupportedOperationException once a server is
        // set, so there the server can be set only once.
        server = s;
    }

    public static @NotNull Logger getLogger() {
        return server.getLogger();
    }

    public static @NotNull Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static @Nullable Player getPlayer(@NotNull UUID id) {
        return server.getPlayer(id);
    }

    public static @Nullable Player getPlayer(@NotNull String name) {
        return server.getPlayer(name);
    }

    public static @Nullable Player getPlayerExact(@NotNull String name) {
        return server.getPlayerExact(name);
    }

    public static @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static @Nullable World getWorld(@NotNull String name) {
        return server.getWorld(name);
    }

    public static @NotNull List<World> getWorlds() {
        return server.getWorlds();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static @NotNull ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static @NotNull PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static @NotNull double[] getTPS() {
        return server.getTPS();
    }

    public static @NotNull long[] getTickTimes() {
        return server.getTickTimes();
    }

    public static @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title) throws IllegalArgumentException {
        return server.createInventory(owner, size, title);
    }

    public static @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size) throws IllegalArgumentException {
        return server.createInventory(owner, size);
    }

    public static @NotNull PlayerProfile createProfile(@Nullable UUID uuid, @Nullable String name) {
        return server.createProfile(uuid, name);
    }

    public static @NotNull AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static @NotNull GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }
}
