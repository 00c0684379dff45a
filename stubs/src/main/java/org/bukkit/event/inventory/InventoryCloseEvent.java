// Stand-in for Paper's API: org.bukkit.event.inventory.InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.NotNull;

public class InventoryCloseEvent extends InventoryEvent {
    private final Reason reason;

    public InventoryCloseEvent(@NotNull InventoryView view) {
        this(view, Reason.PLAYER);
    }

    public InventoryCloseEvent(@NotNull InventoryView view, @NotNull Reason reason) {
        super(view);
        this.reason = reason;
    }

    public final @NotNull HumanEntity getPlayer() {
        return transaction.getPlayer();
    }

    public @NotNull Reason getReason() {
        return reason;
    }

    public enum Reason {
        UNKNOWN, TELEPORT, CANT_USE, UNLOADED, OPEN_NEW, PLAYER, DISCONNECT, DEATH, PLUGIN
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
