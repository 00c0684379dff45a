// Stand-in for Paper's API: org.bukkit.inventory.meta.SkullMeta.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SkullMeta extends ItemMeta {
    @Nullable PlayerProfile getPlayerProfile();

    void setPlayerProfile(@Nullable PlayerProfile profile);

    boolean setOwningPlayer(@Nullable OfflinePlayer owner);

    @Override
    @NotNull SkullMeta clone();
}
