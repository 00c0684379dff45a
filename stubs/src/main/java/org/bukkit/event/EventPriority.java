// Stand-in for Paper's API: org.bukkit.event.EventPriority (declaration order is call order).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
