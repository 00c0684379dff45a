// Stand-in for Paper's API: io.papermc.paper.plugin.PermissionManager.
package io.papermc.paper.plugin;

import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PermissionManager {
    void addPermission(@NotNull Permission perm);

    void removePermission(@NotNull Permission perm);

    void removePermission(@NotNull String name);

    @Nullable Permission getPermission(@NotNull String name);
}
