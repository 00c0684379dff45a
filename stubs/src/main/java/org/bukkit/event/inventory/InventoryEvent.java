// Stand-in for Paper's API: org.bukkit.event.inventory.InventoryEvent.
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.NotNull;

public class InventoryEvent extends Event {
    protected final InventoryView transaction;

    public InventoryEvent(@NotNull InventoryView view) {
        this.transaction = view;
    }

    public @NotNull Inventory getInventory() {
        return transaction.getTopInventory();
    }

    public @NotNull List<HumanEntity> getViewers() {
        return transaction.getTopInventory().getViewers();
    }

    public @NotNull InventoryView getView() {
        return transaction;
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
