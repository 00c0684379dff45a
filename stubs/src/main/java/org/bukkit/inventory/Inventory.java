// Stand-in for Paper's API: org.bukkit.inventory.Inventory (implemented by the stand-in host).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    @Nullable ItemStack getItem(int index);

    void setItem(int index, @Nullable ItemStack item);

    @NotNull HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... items) throws IllegalArgumentException;

    @Nullable ItemStack @NotNull [] getContents();

    void setContents(@Nullable ItemStack @NotNull [] items) throws IllegalArgumentException;

    void clear();

    @Nullable InventoryHolder getHolder();

    @Nullable InventoryHolder getHolder(boolean useSnapshot);

    @NotNull List<HumanEntity> getViewers();

    @Override
    default @NotNull ListIterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).listIterator();
    }
}
