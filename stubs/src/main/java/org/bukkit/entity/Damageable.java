// Stand-in for Paper's API: org.bukkit.entity.Damageable.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void setHealth(double health);

    double getHealth();
}
