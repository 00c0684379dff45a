// Stand-in for Paper's API: org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;

public interface LivingEntity extends Attributable, Damageable {
}
