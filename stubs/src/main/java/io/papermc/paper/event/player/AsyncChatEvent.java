// Stand-in for Paper's API: io.papermc.paper.event.player.AsyncChatEvent.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class AsyncChatEvent extends AbstractChatEvent {
    public AsyncChatEvent(@NotNull Player player, @NotNull Set<Audience> viewers, @NotNull Component message) {
        // Always passes async as true, while Paper's constructor takes the async flag as an
        // argument.
        super(true, player, viewers, message);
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
