// Stand-in for Paper's API: io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public interface ScheduledTask {
    @NotNull Plugin getOwningPlugin();

    boolean isRepeatingTask();

    @NotNull CancelledState cancel();

    @NotNull ExecutionState getExecutionState();

    default boolean isCancelled() {
        ExecutionState s = getExecutionState();
        return s == ExecutionState.CANCELLED || s == ExecutionState.CANCELLED_RUNNING;
    }

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY
    }

    enum ExecutionState {
        IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING
    }
}
