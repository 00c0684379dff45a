/*
 * Checks SlowmodeTracker.tryPass, which returns 0 when a player may chat and otherwise the
 * milliseconds left, with each player's window kept apart.
 */
package link.systemlukas.staffpanel.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SlowmodeTrackerTest {

    @Test
    void windowPerPlayerWithoutExtendingOnRetry() {
        SlowmodeTracker t = new SlowmodeTracker();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        assertEquals(0, t.tryPass(a, 3, 10_000));
        // The pass at 10,000 opens a window until 13,000, so at 11,500 there are 1,500 ms left.
        assertEquals(1_500, t.tryPass(a, 3, 11_500));
        assertEquals(500, t.tryPass(a, 3, 12_500), "a blocked message keeps the old stamp");
        assertEquals(0, t.tryPass(b, 3, 12_500), "players are tracked apart");
        assertEquals(0, t.tryPass(a, 3, 13_000));
        // The pass at 13,000 stamped a new window, so an immediate retry waits the full 3,000.
        assertEquals(3_000, t.tryPass(a, 3, 13_000));
        assertEquals(0, t.tryPass(a, 0, 13_000), "0 seconds is off");
        t.forget(a);
        assertEquals(0, t.tryPass(a, 3, 13_001));
        t.clear();
        assertEquals(0, t.tryPass(b, 3, 13_002));
    }
}
