// Stand-in for Paper's API: org.bukkit.event.entity.EntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class EntityEvent extends Event {
    protected final Entity entity;

    protected EntityEvent(@NotNull Entity what) {
        this.entity = what;
    }

    public @NotNull Entity getEntity() {
        return entity;
    }
}
