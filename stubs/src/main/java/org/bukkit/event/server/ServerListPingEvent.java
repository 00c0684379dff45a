// Stand-in for Paper's API: org.bukkit.event.server.ServerListPingEvent.
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class ServerListPingEvent extends ServerEvent {
    private Component motd;
    private final int numPlayers;
    private int maxPlayers;

    public ServerListPingEvent(@NotNull Component motd, int numPlayers, int maxPlayers) {
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public @NotNull Component motd() {
        return motd;
    }

    public void motd(@NotNull Component motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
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
