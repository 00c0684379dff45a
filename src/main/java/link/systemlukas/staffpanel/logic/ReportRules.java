package link.systemlukas.staffpanel.logic;

/**
 * Rules of the report system — cooldowns, limits and the abuse sanction — as
 * pure logic. The binding layer gathers a {@link History} (counts, timestamps,
 * abuse strikes) and the configured {@link Limits}; this decides whether a
 * report is allowed.
 */
public final class ReportRules {

    private ReportRules() {
    }

    public enum Verdict {
        OK, SELF, COOLDOWN, TOO_MANY_OPEN, DAILY_LIMIT, DUPLICATE, ABUSE_BLOCKED
    }

    /** Configured limits. {@code abuseStrikes} of {@code 0} disables the abuse block. */
    public record Limits(long cooldownMillis, int maxOpen, int maxPerDay,
                         long duplicateWindowMillis, int abuseStrikes) {
    }

    /** What the store says about the reporter and target. */
    public record History(long lastReportAt, int open, int today,
                          boolean sameTargetRecently, int abuseStrikes) {

        public static final History NONE = new History(0, 0, 0, false, 0);
    }

    public record Result(Verdict verdict, long waitMillis) {

        public boolean ok() {
            return verdict == Verdict.OK;
        }
    }

    /**
     * @param selfReport reporter reports themselves
     * @param bypass     reporter skips the cooldown, open and daily limits
     */
    public static Result check(boolean selfReport, History history, Limits limits,
                               long now, boolean bypass) {
        // Self-reports and the abuse block apply even with bypass. Only cooldown and the open and
        // daily limits are skipped.
        if (selfReport) {
            return new Result(Verdict.SELF, 0);
        }
        // With limits.abuseStrikes 0 this block is off.
        if (limits.abuseStrikes() > 0 && history.abuseStrikes() >= limits.abuseStrikes()) {
            return new Result(Verdict.ABUSE_BLOCKED, 0);
        }
        if (!bypass) {
            // lastReportAt 0 means no earlier report. last 1,000, cooldown 60,000, now 31,000
            // gives COOLDOWN with a 30,000 ms wait.
            long wait = (history.lastReportAt() + limits.cooldownMillis()) - now;
            if (history.lastReportAt() > 0 && wait > 0) {
                return new Result(Verdict.COOLDOWN, wait);
            }
            // maxOpen or maxPerDay of 0 blocks every report that has no bypass.
            if (history.open() >= limits.maxOpen()) {
                return new Result(Verdict.TOO_MANY_OPEN, 0);
            }
            if (history.today() >= limits.maxPerDay()) {
                return new Result(Verdict.DAILY_LIMIT, 0);
            }
        }
        // Applies even with bypass.
        if (history.sameTargetRecently()) {
            return new Result(Verdict.DUPLICATE, 0);
        }
        return new Result(Verdict.OK, 0);
    }

    /** Clean a free text: strip control characters, collapse whitespace, trim, truncate. */
    public static String cleanText(String text, int max) {
        if (text == null) {
            return "";
        }
        // Tabs and newlines are control characters and are removed, not turned into spaces: "a\nb"
        // becomes "ab".
        String t = text.replaceAll("[\\p{Cntrl}&&[^ ]]", "").replaceAll("\\s+", " ").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }
}
