// Stand-in for Paper's API: org.bukkit.entity.Player (implemented by the stand-in host).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    @NotNull String getName();

    int getPing();

    @Nullable InetSocketAddress getAddress();

    void kick(@Nullable Component message);

    void kick();

    void setCompassTarget(@NotNull Location loc);

    @Override
    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    void updateInventory();

    void hidePlayer(@NotNull Plugin plugin, @NotNull Player player);

    void showPlayer(@NotNull Plugin plugin, @NotNull Player player);

    boolean canSee(@NotNull Player player);

    void setSpectatorTarget(@Nullable Entity entity);

    @Nullable Entity getSpectatorTarget();
}
