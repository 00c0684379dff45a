// Stand-in for Paper's schedulers: global region and entity tasks on the main thread, async tasks on a pool.
package paperstub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;

final class Schedulers {

    private final StubServer server;
    final Global global = new Global();
    final Async async = new Async();
    /** Every live task that runs on the main thread (global and entity). */
    private final List<Task> tasks = new ArrayList<>();
    private final List<Task> asyncTasks = new ArrayList<>();

    Schedulers(StubServer server) {
        this.server = server;
    }

    /** One scheduled task; period 0 means run once. */
    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Runnable retired;
        final Ent owner;
        final long period;
        long next;
        volatile ExecutionState state = ExecutionState.IDLE;
        volatile Future<?> future;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, Ent owner, long next, long period) {
            // Paper throws IllegalPluginAccessException here, while this stub throws
            // IllegalStateException, so a catch for the Paper type will not see it.
            if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.plugin = plugin;
            this.body = body;
            this.retired = retired;
            this.owner = owner;
            this.next = next;
            this.period = period;
        }

        void runOnce() {
            synchronized (this) {
                if (state != ExecutionState.IDLE) return;
                state = ExecutionState.RUNNING;
            }
            try {
                body.accept(this);
            } catch (Throwable e) {
                server.getLogger().log(java.util.logging.Level.WARNING, "Task of " + plugin.getName() + " generated an exception", e);
            }
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) state = ExecutionState.CANCELLED;
                else if (state == ExecutionState.RUNNING) state = period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
            }
        }

        @Override public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override public boolean isRepeatingTask() {
            return period > 0;
        }

        @Override public synchronized CancelledState cancel() {
            Future<?> f = future;
            if (f != null) f.cancel(false);
            switch (state) {
                case IDLE:
                    state = ExecutionState.CANCELLED;
                    return CancelledState.CANCELLED_BY_CALLER;
                case RUNNING:
                    if (period <= 0) return CancelledState.RUNNING;
                    state = ExecutionState.CANCELLED_RUNNING;
                    return CancelledState.NEXT_RUNS_CANCELLED;
                case CANCELLED_RUNNING:
                    return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                case FINISHED:
                    return CancelledState.ALREADY_EXECUTED;
                default:
                    return CancelledState.CANCELLED_ALREADY;
            }
        }

        @Override public ExecutionState getExecutionState() {
            return state;
        }

        boolean done() {
            return state == ExecutionState.CANCELLED || state == ExecutionState.FINISHED;
        }
    }

    private Task add(Task t) {
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    /** Runs the main-thread tasks due at this tick. */
    void tick(long now) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(Task::done);
            for (Task t : tasks) if (t.next <= now) due.add(t);
        }
        for (Task t : due) {
            if (t.owner != null && t.owner.retired) continue;
            t.runOnce();
            if (t.period > 0) t.next = now + t.period;
        }
    }

    void cancelAll(Plugin plugin) {
        List<Task> all = new ArrayList<>();
        synchronized (tasks) {
            for (Task t : tasks) if (t.plugin == plugin) all.add(t);
        }
        synchronized (asyncTasks) {
            for (Task t : asyncTasks) if (t.plugin == plugin) all.add(t);
        }
        all.forEach(Task::cancel);
    }

    private static void positive(long ticks, String what) {
        if (ticks <= 0) throw new IllegalArgumentException(what + " must be > 0");
    }

    final class Global implements GlobalRegionScheduler {
        @Override public void execute(Plugin plugin, Runnable run) {
            run(plugin, t -> run.run());
        }

        @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return add(new Task(plugin, task, null, null, server.ticks + 1, 0));
        }

        @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            positive(delayTicks, "Delay ticks");
            return add(new Task(plugin, task, null, null, server.ticks + delayTicks, 0));
        }

        @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            positive(initialDelayTicks, "Initial delay ticks");
            positive(periodTicks, "Period ticks");
            return add(new Task(plugin, task, null, null, server.ticks + initialDelayTicks, periodTicks));
        }

        @Override public void cancelTasks(Plugin plugin) {
            List<Task> all = new ArrayList<>();
            synchronized (tasks) {
                for (Task t : tasks) if (t.plugin == plugin && t.owner == null) all.add(t);
            }
            all.forEach(Task::cancel);
        }
    }

    /** The scheduler of one entity; retired when the entity leaves. */
    final class Ent implements EntityScheduler {
        volatile boolean retired;

        /** Retires the entity: pending tasks are dropped and their retired callbacks run. */
        void retire() {
            List<Task> mine = new ArrayList<>();
            synchronized (tasks) {
                retired = true;
                for (Task t : tasks) if (t.owner == this && !t.done()) mine.add(t);
                tasks.removeAll(mine);
            }
            for (Task t : mine) {
                t.cancel();
                if (t.retired != null) server.safe(t.retired, "retired callback");
            }
        }

        private ScheduledTask sched(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
            Task t = new Task(plugin, task, retired, this, server.ticks + delay, period);
            synchronized (tasks) {
                if (this.retired) return null;
                tasks.add(t);
            }
            return t;
        }

        @Override public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
            return sched(plugin, t -> run.run(), retired, Math.max(1, delay), 0) != null;
        }

        @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return sched(plugin, task, retired, 1, 0);
        }

        @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            positive(delayTicks, "Delay ticks");
            return sched(plugin, task, retired, delayTicks, 0);
        }

        @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
            positive(initialDelayTicks, "Initial delay ticks");
            positive(periodTicks, "Period ticks");
            return sched(plugin, task, retired, initialDelayTicks, periodTicks);
        }
    }

    final class Async implements AsyncScheduler {
        private ScheduledTask submit(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
            Task t = new Task(plugin, task, null, null, 0, period);
            synchronized (asyncTasks) {
                asyncTasks.removeIf(Task::done);
                asyncTasks.add(t);
            }
            Runnable hand = () -> server.async.execute(t::runOnce);
            if (period > 0) t.future = server.timer.scheduleAtFixedRate(hand, delay, period, unit);
            else if (delay > 0) t.future = server.timer.schedule(hand, delay, unit);
            else t.future = server.async.submit(t::runOnce);
            return t;
        }

        @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return submit(plugin, task, 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            if (delay < 0) throw new IllegalArgumentException("Delay may not be < 0");
            return submit(plugin, task, delay, 0, unit);
        }

        @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            if (initialDelay < 0) throw new IllegalArgumentException("Initial delay may not be < 0");
            if (period <= 0) throw new IllegalArgumentException("Period may not be <= 0");
            return submit(plugin, task, initialDelay, period, unit);
        }

        @Override public void cancelTasks(Plugin plugin) {
            List<Task> all = new ArrayList<>();
            synchronized (asyncTasks) {
                for (Task t : asyncTasks) if (t.plugin == plugin) all.add(t);
            }
            all.forEach(Task::cancel);
        }
    }
}
