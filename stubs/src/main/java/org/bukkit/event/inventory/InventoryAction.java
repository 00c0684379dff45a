// Stand-in for Paper's API: org.bukkit.event.inventory.InventoryAction.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, UNKNOWN
}
