// Stand-in for Paper's API: org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(@NotNull InventoryView view, @Nullable ItemStack newCursor, @NotNull ItemStack oldCursor,
            @NotNull Map<Integer, ItemStack> newItems) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = Collections.unmodifiableMap(newItems);
    }

    public @NotNull ItemStack getOldCursor() {
        return oldCursor.clone();
    }

    public @Nullable ItemStack getCursor() {
        return newCursor;
    }

    public @NotNull Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public @NotNull Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public @NotNull Set<Integer> getInventorySlots() {
        Set<Integer> out = new LinkedHashSet<>();
        for (int raw : newItems.keySet()) {
            out.add(getView().convertSlot(raw));
        }
        return out;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
