package link.systemlukas.staffpanel.logic;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and formats human readable durations such as {@code 30m}, {@code 2h},
 * {@code 7d12h30m}, {@code 1mo} or the permanent markers {@code perm},
 * {@code permanent}, {@code forever} and {@code -}.
 */
public final class DurationParser {

    /** Sentinel returned when the duration is permanent. */
    public static final long PERMANENT = 0L;

    /** Hard cap: ten years (of 365 days) in milliseconds. */
    public static final long MAX_MILLIS = 10L * 365L * 24L * 3600_000L;

    /**
     * One part is 1 to 9 digits plus a unit, so Long.parseLong always succeeds. "mo" is tried
     * before "m"; otherwise "1mo" would match "1m" and leave "o" as junk.
     */
    private static final Pattern PART = Pattern.compile("(\\d{1,9})(mo|[smhdwy])");

    private DurationParser() {
    }

    /**
     * Parses a duration text.
     *
     * @return milliseconds, {@link #PERMANENT} for permanent markers, or
     *         {@link OptionalLong#empty()} when the input is malformed
     *         (too long, unknown unit, zero duration).
     */
    public static OptionalLong parse(String text) {
        if (text == null) {
            return OptionalLong.empty();
        }
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) {
            return OptionalLong.empty();
        }
        if (t.equals("perm") || t.equals("permanent") || t.equals("forever") || t.equals("-")) {
            return OptionalLong.of(PERMANENT);
        }

        // a bare number counts as minutes
        if (t.matches("\\d{1,9}")) {
            t = t + "m";
        }

        long total = 0L;
        Matcher m = PART.matcher(t);
        int end = 0;
        while (m.find()) {
            // find() may skip characters, so each part must start where the previous one ended.
            // "1hx2m" is rejected.
            if (m.start() != end) {
                return OptionalLong.empty(); // junk between parts
            }
            // Clamped just past the cap, so value * unit cannot overflow before the check below.
            long value = Math.min(Long.parseLong(m.group(1)), MAX_MILLIS / unit(m.group(2)) + 1);
            total += value * unit(m.group(2));
            end = m.end();
            // Checked after every part so the running total stops at the ten-year cap.
            if (total > MAX_MILLIS) {
                return OptionalLong.empty();
            }
        }
        // end stays 0 when nothing matched, so this also catches text with no valid part and
        // trailing junk. A total of 0, as in "0m", is malformed. "7d12h30m" gives 649,800,000.
        if (end != t.length() || total <= 0L) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(total);
    }

    private static long unit(String u) {
        return switch (u) {
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            case "w" -> 7L * 86_400_000L;
            case "mo" -> 30L * 86_400_000L;
            // Only "y" reaches here, because PART allows no other unit.
            default -> 365L * 86_400_000L; // "y"
        };
    }

    /** Formats milliseconds as the two largest units, e.g. {@code 1d 4h}. */
    public static String format(long millis) {
        // PERMANENT (0) also formats as "0s".
        if (millis <= 0) {
            return "0s";
        }
        // Rounds up to whole seconds: 1 ms gives "1s", 1,500 ms gives "2s".
        long s = (millis + 999L) / 1000L;
        long d = s / 86_400L;
        long h = (s % 86_400L) / 3_600L;
        long m = (s % 3_600L) / 60L;
        long sec = s % 60L;
        StringBuilder sb = new StringBuilder();
        int parts = 0;
        long[] values = {d, h, m, sec};
        String[] names = {"d", "h", "m", "s"};
        // Zero units are skipped and at most two are printed. 90,061,000 ms (1d 1h 1m 1s) gives
        // "1d 1h", and 1d 0h 5m gives "1d 5m".
        for (int i = 0; i < values.length && parts < 2; i++) {
            if (values[i] > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(values[i]).append(names[i]);
                parts++;
            }
        }
        return sb.toString();
    }
}
