// Stand-in for a Paper inventory view: top = the opened inventory, bottom = the player's; raw slots top first.
package paperstub;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StubView implements InventoryView {

    final StubInventory top;
    private final StubPlayer player;

    StubView(StubPlayer player, StubInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override public Inventory getTopInventory() {
        return top;
    }

    @Override public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override public HumanEntity getPlayer() {
        return player;
    }

    /** Raw slots past the top map to the player's storage 9-35, then the hotbar 0-8. */
    @Override public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) return rawSlot;
        int s = rawSlot - size;
        return s >= 27 ? s - 27 : s + 9;
    }

    @Override public int countSlots() {
        return top.getSize() + 36;
    }
}
