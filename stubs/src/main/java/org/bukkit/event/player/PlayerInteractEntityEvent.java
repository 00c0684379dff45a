// Stand-in for Paper's API: org.bukkit.event.player.PlayerInteractEntityEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    protected Entity clickedEntity;
    private final EquipmentSlot hand;

    public PlayerInteractEntityEvent(@NotNull Player who, @NotNull Entity clicked, @NotNull EquipmentSlot hand) {
        super(who);
        this.clickedEntity = clicked;
        this.hand = hand;
    }

    public @NotNull Entity getRightClicked() {
        return clickedEntity;
    }

    public @NotNull EquipmentSlot getHand() {
        return hand;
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
