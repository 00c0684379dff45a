// Stand-in for Paper's API: io.papermc.paper.event.player.AbstractChatEvent.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    /**
     * No chat renderer or signed message is kept, unlike Paper's event; the viewers set is stored
     * exactly as passed.
     */
    AbstractChatEvent(boolean async, @NotNull Player player, @NotNull Set<Audience> viewers, @NotNull Component message) {
        super(player, async);
        this.viewers = viewers;
        this.originalMessage = message;
        this.message = message;
    }

    public final @NotNull Set<Audience> viewers() {
        return viewers;
    }

    public final @NotNull Component message() {
        return message;
    }

    public final void message(@NotNull Component message) {
        this.message = message;
    }

    public final @NotNull Component originalMessage() {
        return originalMessage;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
