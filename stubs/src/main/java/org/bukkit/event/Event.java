// Stand-in for Paper's API: org.bukkit.event.Event.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract @NotNull HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public @NotNull String getEventName() {
        return getClass().getSimpleName();
    }

    /** Calls this event; false when it ends cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }
}
