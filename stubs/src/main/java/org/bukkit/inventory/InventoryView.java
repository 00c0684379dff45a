// Stand-in for Paper's API: org.bukkit.inventory.InventoryView (an interface since 1.21).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;

public interface InventoryView {
    int OUTSIDE = -999;

    @NotNull Inventory getTopInventory();

    @NotNull Inventory getBottomInventory();

    @NotNull HumanEntity getPlayer();

    int convertSlot(int rawSlot);

    int countSlots();
}
