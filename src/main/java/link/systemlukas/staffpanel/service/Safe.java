package link.systemlukas.staffpanel.service;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import link.systemlukas.staffpanel.backend.Result;
import link.systemlukas.staffpanel.util.Messages;

/** Error boundary for async work. */
final class Safe {
    private static final Logger LOG = Logger.getLogger("StaffPanel");

    private Safe() {}

    /** Logs failures in full, answers the operator with a calm generic line. */
    static CompletableFuture<Result> guard(CompletableFuture<Result> future, Supplier<Messages> msgs, String what) {
        return future.exceptionally(ex -> {
            // ex is usually a CompletionException wrapping the real error, so the message names
            // the cause while the full stack trace still goes to the log.
            LOG.log(Level.WARNING, what + " failed: " + (ex.getCause() != null ? ex.getCause() : ex), ex);
            return Result.fail(msgs.get().chat("error.generic"));
        });
    }
}
