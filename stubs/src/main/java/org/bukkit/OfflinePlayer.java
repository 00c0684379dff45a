// Stand-in for Paper's API: org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer extends ServerOperator {
    @NotNull UUID getUniqueId();

    boolean isOnline();

    @Nullable String getName();

    @Nullable Player getPlayer();
}
