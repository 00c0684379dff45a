// Stand-in for Paper's API: org.bukkit.event.entity.EntityPickupItemEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private final Item item;

    public EntityPickupItemEvent(@NotNull LivingEntity entity, @NotNull Item item) {
        super(entity);
        this.item = item;
    }

    @Override
    public @NotNull LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public @NotNull Item getItem() {
        return item;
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
