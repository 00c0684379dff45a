/*
 * Formats epoch-millisecond values for display in the server's default time zone, with a dash for
 * unset times.
 */
package link.systemlukas.staffpanel.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import link.systemlukas.staffpanel.logic.DurationParser;

/**
 * One place for "when" strings, so they all read the same way.
 */
public final class TimeFormat {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private TimeFormat() {
    }

    public static String date(long epochMillis) {
        return epochMillis <= 0 ? "-"
                : DATE.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    public static String clock(long epochMillis) {
        return CLOCK.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    public static String ago(long epochMillis, long now) {
        // Elapsed time is clamped to at least 1000 ms, so a timestamp in the future or under a
        // second old still passes 1000 ms to DurationParser.format.
        return epochMillis <= 0 ? "-" : DurationParser.format(Math.max(1000, now - epochMillis));
    }

    public static String playtime(long millis) {
        long minutes = millis / 60000L;
        // E.g. 7,500,000 ms is 125 minutes and gives "2h 5m"; 59 minutes gives "59m"; leftover
        // seconds are dropped.
        return minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m";
    }
}
