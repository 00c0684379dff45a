// Stand-in for Paper's API: org.bukkit.event.block.BlockExpEvent.
package org.bukkit.event.block;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class BlockExpEvent extends BlockEvent {
    protected BlockExpEvent() {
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
