// Stand-in for Paper's API: org.bukkit.event.player.PlayerCommandPreprocessEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private String message;

    public PlayerCommandPreprocessEvent(@NotNull Player player, @NotNull String message) {
        super(player);
        this.message = message;
    }

    public @NotNull String getMessage() {
        return message;
    }

    /**
     * Takes null or an empty string without complaint, while Paper rejects both with
     * IllegalArgumentException.
     */
    public void setMessage(@NotNull String command) {
        this.message = command;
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
