// Stand-in for Paper's API: org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    @NotNull PlayerInventory getInventory();

    @NotNull Inventory getEnderChest();

    @NotNull GameMode getGameMode();

    void setGameMode(@NotNull GameMode mode);

    void closeInventory();

    void closeInventory(@NotNull InventoryCloseEvent.Reason reason);

    @Nullable InventoryView openInventory(@NotNull Inventory inventory);

    @NotNull InventoryView getOpenInventory();

    @NotNull ItemStack getItemOnCursor();

    void setItemOnCursor(@Nullable ItemStack item);

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);

    @Override
    @NotNull String getName();
}
