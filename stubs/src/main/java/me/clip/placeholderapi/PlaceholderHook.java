// Stand-in for PlaceholderAPI 2.11: me.clip.placeholderapi.PlaceholderHook.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderHook {
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        return null;
    }
}
