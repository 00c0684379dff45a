// Stand-in for Paper's API: org.bukkit.inventory.PlayerInventory (implemented by the stand-in host).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlayerInventory extends Inventory {
    @NotNull ItemStack getItem(@NotNull EquipmentSlot slot);

    void setItem(@NotNull EquipmentSlot slot, @Nullable ItemStack item);

    @Override
    void setItem(int index, @Nullable ItemStack item);

    @NotNull ItemStack getItemInMainHand();

    void setItemInMainHand(@Nullable ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    @Nullable HumanEntity getHolder();
}
