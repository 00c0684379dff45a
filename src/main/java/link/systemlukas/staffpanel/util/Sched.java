package link.systemlukas.staffpanel.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's scheduler, built on the region schedulers that Paper and Folia both have, so the
 * same code runs on either. Entity work runs on the entity's own scheduler; async timers count in
 * seconds, global and entity timers in ticks.
 */
public final class Sched {

    private final Plugin plugin;

    public Sched(Plugin plugin) {
        this.plugin = plugin;
    }

    /** True on Folia, whose region threads replace the single main thread. */
    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    public void asyncTimer(Runnable task, long delaySeconds, long periodSeconds) {
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(), delaySeconds, periodSeconds,
                TimeUnit.SECONDS);
    }

    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    public ScheduledTask globalTimer(Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delayTicks, periodTicks);
    }

    public void entity(Entity entity, Runnable task) {
        entity.getScheduler().execute(plugin, task, null, 1L);
    }

    public void entityLater(Entity entity, Runnable task, long ticks) {
        entity.getScheduler().execute(plugin, task, null, ticks);
    }

    public void entityTimer(Entity entity, Consumer<ScheduledTask> task, long delayTicks, long periodTicks,
                            Runnable retired) {
        entity.getScheduler().runAtFixedRate(plugin, task, retired, delayTicks, periodTicks);
    }
}
