// Stand-in for Paper's API: org.bukkit.inventory.meta.LeatherArmorMeta.
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LeatherArmorMeta extends ItemMeta {
    @NotNull Color getColor();

    void setColor(@Nullable Color color);

    @Override
    @NotNull LeatherArmorMeta clone();
}
