// Stand-in for Paper's API: org.bukkit.attribute.Attribute (an enum in 1.21.1).
package org.bukkit.attribute;

/**
 * Only three constants exist here, so any other attribute name fails valueOf.
 */
public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_MOVEMENT_SPEED, GENERIC_ATTACK_DAMAGE
}
