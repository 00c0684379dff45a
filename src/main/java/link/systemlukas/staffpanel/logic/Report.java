package link.systemlukas.staffpanel.logic;

import java.util.UUID;

/**
 * A player report. Pure data; the submission rules live in {@link ReportRules}.
 *
 * @param category report category
 * @param resolution closing note
 */
public record Report(long id, UUID reporter, String reporterName, UUID target, String targetName,
                     String category, String reason, long createdAt, Status status, UUID claimedBy,
                     String claimedByName, long resolvedAt, Outcome outcome, String resolution,
                     String world, double x, double y, double z) {

    public enum Status {
        /**
         * Only RESOLVED counts as closed; CLAIMED reports are still open.
         */
        OPEN, CLAIMED, RESOLVED
    }

    /** How a report was closed. */
    public enum Outcome {
        ACTION_TAKEN, NO_VIOLATION, ABUSE
    }

    /** True for resolved reports. */
    public boolean closed() {
        // Depends on status alone; outcome and resolvedAt are not consulted.
        return status == Status.RESOLVED;
    }
}
