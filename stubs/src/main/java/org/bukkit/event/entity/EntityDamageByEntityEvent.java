// Stand-in for Paper's API: org.bukkit.event.entity.EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    // No HandlerList of its own, as on the real server: it is called through EntityDamageEvent's list,
    // so a listener of this class must skip events that are not instances of it.
    private final Entity damager;

    public EntityDamageByEntityEvent(@NotNull Entity damager, @NotNull Entity damagee, @NotNull DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public @NotNull Entity getDamager() {
        return damager;
    }
}
