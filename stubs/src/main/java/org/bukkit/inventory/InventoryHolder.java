// Stand-in for Paper's API: org.bukkit.inventory.InventoryHolder.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface InventoryHolder {
    @NotNull Inventory getInventory();
}
