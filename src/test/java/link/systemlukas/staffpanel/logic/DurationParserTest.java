/*
 * Checks DurationParser, which turns text such as "7d12h30m" into milliseconds and formats
 * milliseconds back into short text. parse returns an empty OptionalLong for anything it will not
 * accept.
 */
package link.systemlukas.staffpanel.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class DurationParserTest {

    @ParameterizedTest
    @CsvSource({
            "30s, 30000", "5m, 300000", "2h, 7200000", "1d, 86400000", "1w, 604800000",
            "1mo, 2592000000", "1y, 31536000000", "7d12h30m, 649800000", "'15', 900000", "' 2H ', 7200000",
            "10y, 315360000000"
    })
    void unitsAddUp(String text, long millis) {
        // 7d12h30m adds up as 604,800,000 + 43,200,000 + 1,800,000 = 649,800,000; a bare "15"
        // counts as minutes, and case and surrounding spaces are ignored.
        assertEquals(OptionalLong.of(millis), DurationParser.parse(text));
    }

    @ParameterizedTest
    @ValueSource(strings = {"perm", "PERMANENT", "forever", "-"})
    void permanentWords(String text) {
        assertEquals(OptionalLong.of(DurationParser.PERMANENT), DurationParser.parse(text));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "  ", "abc", "h", "1x", "1hx2m", "1h-", "x1h", "1.5h", "-5m", "1 h",
            "10000000000m", "0", "0m", "0h0s", "10y1s", "3651d", "584942418y"})
    void junkZeroAndOverCapAreRejected(String text) {
        assertTrue(DurationParser.parse(text).isEmpty(), () -> "'" + text + "' parsed as " + DurationParser.parse(text));
    }

    @Test
    void formatKeepsTheTwoLargestUnits() {
        // The two largest non-zero units are kept, so 90,061,000 (1d 1h 1m 1s) prints as "1d 1h",
        // and 86,700,000 skips the empty hour field and gives "1d 5m".
        assertEquals("0s", DurationParser.format(DurationParser.PERMANENT));
        assertEquals("1s", DurationParser.format(1));
        assertEquals("1d 1h", DurationParser.format(90_061_000));
        assertEquals("1d 5m", DurationParser.format(86_700_000));
        assertEquals("2h", DurationParser.format(7_200_000));
    }
}
