// Stand-in for a Paper player inventory: 0-8 hotbar, 9-35 storage, 36-39 boots/legs/chest/helmet, 40 off hand.
package paperstub;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StubPlayerInventory extends StubInventory implements PlayerInventory {

    private final StubPlayer owner;
    int held;

    StubPlayerInventory(StubPlayer owner) {
        super(owner, 41, Component.text("Inventory"));
        this.owner = owner;
    }

    /**
     * Reports 36 although 41 slots are backed, whereas Paper reports 41 for a player inventory,
     * counting the armor and off-hand slots.
     */
    @Override public int getSize() {
        return 36;
    }

    @Override int storageSlots() {
        return 36;
    }

    private int slot(EquipmentSlot s) {
        return switch (s) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    @Override public ItemStack getItem(EquipmentSlot s) {
        int i = slot(s);
        ItemStack it = i < 0 ? null : getItem(i);
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    @Override public void setItem(EquipmentSlot s, ItemStack item) {
        int i = slot(s);
        if (i >= 0) setItem(i, item);
    }

    @Override public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override public int getHeldItemSlot() {
        return held;
    }

    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override public HumanEntity getHolder() {
        return owner;
    }
}
