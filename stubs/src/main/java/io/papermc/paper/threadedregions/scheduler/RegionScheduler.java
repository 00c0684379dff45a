// Stand-in for Paper's API: io.papermc.paper.threadedregions.scheduler.RegionScheduler (not used by the plugin).
package io.papermc.paper.threadedregions.scheduler;

/**
 * Empty in this stub; Paper's interface declares region scheduling methods.
 */
public interface RegionScheduler {
}
