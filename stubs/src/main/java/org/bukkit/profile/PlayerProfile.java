// Stand-in for Paper's API: org.bukkit.profile.PlayerProfile (supertype only).
package org.bukkit.profile;

/**
 * Declares none of the members of the real PlayerProfile, such as getUniqueId or getName; only the
 * type exists here.
 */
public interface PlayerProfile {
}
