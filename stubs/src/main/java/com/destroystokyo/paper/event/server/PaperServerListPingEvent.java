// Stand-in for Paper's API: com.destroystokyo.paper.event.server.PaperServerListPingEvent.
package com.destroystokyo.paper.event.server;

import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.server.ServerListPingEvent;
import org.jetbrains.annotations.NotNull;

public class PaperServerListPingEvent extends ServerListPingEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private final List<ListedPlayerInfo> listed;
    private int numPlayers;
    private boolean hidePlayers;

    /**
     * Paper's constructor also takes the status client, version, protocol version and favicon,
     * which this stub leaves out.
     */
    public PaperServerListPingEvent(@NotNull Component motd, int numPlayers, int maxPlayers, @NotNull List<ListedPlayerInfo> listed) {
        super(motd, numPlayers, maxPlayers);
        this.numPlayers = numPlayers;
        this.listed = listed;
    }

    @Override
    public int getNumPlayers() {
        return hidePlayers ? -1 : numPlayers;
    }

    public void setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
    }

    public boolean shouldHidePlayers() {
        return hidePlayers;
    }

    public void setHidePlayers(boolean hidePlayers) {
        this.hidePlayers = hidePlayers;
    }

    public @NotNull List<ListedPlayerInfo> getListedPlayers() {
        return listed;
    }

    public record ListedPlayerInfo(@NotNull String name, @NotNull UUID id) {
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
