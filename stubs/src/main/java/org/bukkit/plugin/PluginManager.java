// Stand-in for Paper's API: org.bukkit.plugin.PluginManager (implemented by the stand-in host).
package org.bukkit.plugin;

import io.papermc.paper.plugin.PermissionManager;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PluginManager extends PermissionManager {
    @Nullable Plugin getPlugin(@NotNull String name);

    boolean isPluginEnabled(@NotNull String name);

    void disablePlugin(@NotNull Plugin plugin);

    void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin);

    void callEvent(@NotNull Event event) throws IllegalStateException;

    @Override
    void addPermission(@NotNull Permission perm);

    @Override
    void removePermission(@NotNull Permission perm);

    @Override
    void removePermission(@NotNull String name);

    @Override
    @Nullable Permission getPermission(@NotNull String name);
}
