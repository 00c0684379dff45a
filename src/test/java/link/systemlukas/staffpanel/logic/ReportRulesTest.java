package link.systemlukas.staffpanel.logic;

import static link.systemlukas.staffpanel.logic.ReportRules.Verdict.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import link.systemlukas.staffpanel.logic.ReportRules.History;
import link.systemlukas.staffpanel.logic.ReportRules.Limits;
import link.systemlukas.staffpanel.logic.ReportRules.Result;

import org.junit.jupiter.api.Test;

class ReportRulesTest {

    private static final Limits LIMITS = new Limits(60_000, 2, 5, 1_800_000, 3);

    private static Result check(History h, boolean bypass) {
        return ReportRules.check(false, h, LIMITS, 31_000, bypass);
    }

    @Test
    void eachVerdictAndWhatBypassSkips() {
        History busy = new History(1_000, 2, 5, true, 0);
        assertEquals(new Result(SELF, 0), ReportRules.check(true, History.NONE, LIMITS, 31_000, true));
        assertEquals(new Result(ABUSE_BLOCKED, 0), check(new History(0, 0, 0, false, 3), true));
        assertEquals(new Result(OK, 0), ReportRules.check(false, new History(0, 0, 0, false, 9),
                new Limits(60_000, 2, 5, 0, 0), 31_000, false), "0 strikes disables the block");
        assertEquals(new Result(COOLDOWN, 30_000), check(busy, false));
        assertEquals(TOO_MANY_OPEN, check(new History(0, 2, 0, false, 0), false).verdict());
        assertEquals(DAILY_LIMIT, check(new History(0, 1, 5, false, 0), false).verdict());
        assertEquals(OK, ReportRules.check(false, new History(1_000, 1, 4, false, 0), LIMITS, 61_000, false).verdict(),
                "the cooldown ends after its length");
        assertEquals(DUPLICATE, check(busy, true).verdict(), "bypass skips cooldown, open and daily limits only");
        assertEquals(OK, check(new History(1_000, 2, 5, false, 0), true).verdict());
    }

    @Test
    void cleanTextStripsControlsCollapsesAndTruncates() {
        assertEquals("ab c", ReportRules.cleanText(" a\nb \t  c\u0007 ", 100));
        assertEquals("abc", ReportRules.cleanText("abcdef", 3));
        assertEquals("", ReportRules.cleanText(null, 3));
    }
}
