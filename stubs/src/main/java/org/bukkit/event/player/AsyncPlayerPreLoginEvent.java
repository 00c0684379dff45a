// Stand-in for Paper's API: org.bukkit.event.player.AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import paperstub.api.StubProfile;

public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(@NotNull String name, @NotNull InetAddress address, @NotNull UUID uniqueId) {
        super(true);
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public @NotNull Result getLoginResult() {
        return result;
    }

    public void setLoginResult(@NotNull Result result) {
        this.result = result;
    }

    public @NotNull Component kickMessage() {
        return message;
    }

    public void kickMessage(@NotNull Component message) {
        this.message = message;
    }

    public void allow() {
        result = Result.ALLOWED;
        message = Component.empty();
    }

    public void disallow(@NotNull Result result, @NotNull Component message) {
        this.result = result;
        this.message = message;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull InetAddress getAddress() {
        return address;
    }

    public @NotNull UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Builds a new StubProfile on every call, so changes made to one are not kept by the event,
     * while Paper returns the profile the event holds.
     */
    public @NotNull PlayerProfile getPlayerProfile() {
        return new StubProfile(uniqueId, name);
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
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
