package link.systemlukas.staffpanel.storage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Async facade over the {@link Store}.
 *
 * <ul>
 *   <li>{@link #async(Function)} runs an operation on the executor and returns a
 *       {@link CompletableFuture}.</li>
 *   <li>{@link #blocking()} hands back the {@link Store} for callers that need a
 *       synchronous result.</li>
 * </ul>
 */
public final class Database implements AutoCloseable {

    private final SqlStore store;
    private final ExecutorService pool;
    private final Logger log;

    public Database(final SqlStore store, final int threads, final Logger log) {
        this.store = store;
        this.log = log;
        // A thread count of zero or less still gets one worker. Daemon threads do not keep the JVM
        // running at shutdown.
        this.pool = Executors.newFixedThreadPool(Math.max(1, threads), task -> {
            final Thread t = new Thread(task, "StaffPanel-DB");
            t.setDaemon(true);
            return t;
        });
    }

    /** Run {@code work} on the database thread pool, returning a future of its result. */
    public <T> CompletableFuture<T> async(final Function<Store, T> work) {
        return CompletableFuture
                .supplyAsync(() -> work.apply(this.store), this.pool)
                .whenComplete((r, t) -> {
                    // The returned future still completes exceptionally. This only logs the
                    // message, without the stack trace.
                    if (t != null) {
                        this.log.log(Level.WARNING, "Database operation failed: " + t.getMessage());
                    }
                });
    }

    /** Fire-and-forget variant — log failures, do not block the caller. */
    public void run(final Consumer<Store> work) {
        // The future is dropped, so a failure shows up only as the warning logged in async.
        this.async(s -> {
            work.accept(s);
            return null;
        });
    }

    /** Synchronous access to the store. */
    public Store blocking() {
        return this.store;
    }

    /** Schema version reported by the store. */
    public int schemaVersion() {
        return this.store.schemaVersion();
    }

    @Override
    public void close() {
        this.pool.shutdown();
        try {
            // Queued work gets up to 8 seconds. The store is closed afterwards whether the wait
            // finished, timed out or was interrupted.
            this.pool.awaitTermination(8, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.store.close();
    }
}
