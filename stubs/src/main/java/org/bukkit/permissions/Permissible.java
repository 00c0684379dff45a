// Stand-in for Paper's API: org.bukkit.permissions.Permissible.
package org.bukkit.permissions;

import org.jetbrains.annotations.NotNull;

public interface Permissible extends ServerOperator {
    boolean hasPermission(@NotNull String name);

    boolean hasPermission(@NotNull Permission perm);
}
