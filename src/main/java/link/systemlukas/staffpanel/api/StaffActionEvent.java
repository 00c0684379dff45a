/*
 * Immutable asynchronous Bukkit event that describes one staff action: its id, the acting and
 * targeted players, an optional detail and a timestamp. It follows Bukkit's event contract, with
 * one static handler list returned by both getHandlers and getHandlerList.
 */
package link.systemlukas.staffpanel.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Informational event describing a staff action; other plugins may observe it.
 */
public final class StaffActionEvent extends Event {

    /**
     * Shared by every instance, since Bukkit keeps listeners per event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String action;
    private final String actorName;
    private final java.util.UUID actor;
    private final String targetName;
    private final java.util.UUID target;
    private final String detail;
    private final long timestamp;

    /**
     * The parameter order differs from the field order: each UUID comes before its name.
     */
    public StaffActionEvent(String action, java.util.UUID actor, String actorName,
            java.util.UUID target, String targetName, String detail, long timestamp) {
        // Passing true marks the event asynchronous, so Bukkit requires it to be fired off the
        // main server thread.
        super(true); // fired async
        this.action = action;
        this.actor = actor;
        this.actorName = actorName;
        this.target = target;
        this.targetName = targetName;
        this.detail = detail;
        this.timestamp = timestamp;
    }

    /** Action id. */
    public String action() {
        return action;
    }

    @Nullable
    public java.util.UUID actor() {
        return actor;
    }

    public String actorName() {
        return actorName;
    }

    @Nullable
    public java.util.UUID target() {
        return target;
    }

    @Nullable
    public String targetName() {
        return targetName;
    }

    @Nullable
    public String detail() {
        return detail;
    }

    public long timestamp() {
        return timestamp;
    }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit locates this static method by reflection when listeners register for the event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
