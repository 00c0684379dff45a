// Stand-in for Paper's API: io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public interface GlobalRegionScheduler {
    void execute(@NotNull Plugin plugin, @NotNull Runnable run);

    @NotNull ScheduledTask run(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task);

    @NotNull ScheduledTask runDelayed(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task, long delayTicks);

    @NotNull ScheduledTask runAtFixedRate(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks);

    void cancelTasks(@NotNull Plugin plugin);
}
