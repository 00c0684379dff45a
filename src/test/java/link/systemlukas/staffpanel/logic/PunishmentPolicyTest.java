/*
 * Checks PunishmentPolicy: check returns the first verdict that fails for a planned punishment,
 * strongest picks the active punishment of a kind that wins, warnings counts warnings, and
 * expiryFor turns a duration into an end time. A duration of -1 means none was given, and 0 means
 * permanent both as a duration and as an expiry. The p helper builds Punishment records that
 * differ only in kind, expiry and revocation time.
 */
package link.systemlukas.staffpanel.logic;

import static link.systemlukas.staffpanel.logic.PunishmentKind.BAN;
import static link.systemlukas.staffpanel.logic.PunishmentKind.KICK;
import static link.systemlukas.staffpanel.logic.PunishmentKind.MUTE;
import static link.systemlukas.staffpanel.logic.PunishmentKind.WARN;
import static link.systemlukas.staffpanel.logic.PunishmentPolicy.Verdict.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PunishmentPolicyTest {

    /**
     * One hour in milliseconds, used as a duration and as a maximum.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Passes true as the last argument; the single call with false lets a ban with a null reason
     * through.
     */
    private static PunishmentPolicy.Verdict check(PunishmentKind kind, boolean self, boolean immune,
            boolean override, String reason, long duration, long max) {
        return PunishmentPolicy.check(kind, self, immune, override, reason, duration, max, true);
    }

    @Test
    void verdictsComeInOrderSelfImmuneReasonDuration() {
        // Each step clears one more check, so the list shows the order: self before immune, then
        // reason, then duration.
        assertEquals(SELF, check(BAN, true, true, false, null, -1, HOUR));
        assertEquals(IMMUNE, check(BAN, false, true, false, null, -1, HOUR));
        // An override gets past immunity, but a blank reason still fails.
        assertEquals(NEEDS_REASON, check(BAN, false, true, true, " ", -1, HOUR));
        assertEquals(OK, PunishmentPolicy.check(BAN, false, false, false, null, 0, HOUR, false));
        // -1 means no duration was given, and a mute needs one.
        assertEquals(NEEDS_DURATION, check(MUTE, false, false, false, "spam", -1, HOUR));
        assertEquals(TOO_LONG, check(MUTE, false, false, false, "spam", 2 * HOUR, HOUR));
        assertEquals(OK, check(MUTE, false, false, false, "spam", HOUR, HOUR));
        assertEquals(OK, check(BAN, false, false, false, "x", 0, HOUR), "permanent is not capped");
        assertEquals(OK, check(BAN, false, false, false, "x", 100 * HOUR, 0), "max 0 is unlimited");
        // A kick takes no duration at all, while 0 or -1 passes.
        assertEquals(DURATION_NOT_ALLOWED, check(KICK, false, false, false, "x", HOUR, 0));
        assertEquals(OK, check(WARN, false, false, false, "x", -1, 0));
        assertEquals(OK, check(KICK, false, false, false, "x", 0, 0));
    }

    /**
     * Sets kind, expiresAt and revokedAt and keeps every other field fixed.
     */
    private static Punishment p(PunishmentKind kind, long expiresAt, long revokedAt) {
        return new Punishment(0, UUID.randomUUID(), "T", kind, "r", null, "Mod", 1, expiresAt, false, null,
                revokedAt, null, null, null, null);
    }

    @Test
    void strongestPrefersPermanentThenLongestActive() {
        long now = 10_000;
        Punishment shortBan = p(BAN, now + 10, 0);
        Punishment longBan = p(BAN, now + 500, 0);
        Punishment permBan = p(BAN, 0, 0);
        // The ban that expires exactly at now, the mute and the ban revoked at 5 are all passed
        // over, which leaves the longer of the two active bans.
        List<Punishment> temps = List.of(shortBan, longBan, p(BAN, now, 0), p(MUTE, 0, 0), p(BAN, now + 900, 5));
        assertEquals(Optional.of(longBan), PunishmentPolicy.strongest(temps, BAN, now));
        assertEquals(Optional.of(permBan), PunishmentPolicy.strongest(List.of(longBan, permBan, shortBan), BAN, now));
        assertEquals(Optional.empty(), PunishmentPolicy.strongest(List.of(p(BAN, 0, 1), p(WARN, 0, 0)), BAN, now));
        // Warnings never produce a strongest result, even when active.
        assertEquals(Optional.empty(), PunishmentPolicy.strongest(List.of(p(WARN, 0, 0)), WARN, now));
        // Both warnings count, the revoked one too; only the kick is left out.
        assertEquals(2, PunishmentPolicy.warnings(List.of(p(WARN, 0, 0), p(WARN, 0, 7), p(KICK, 0, 0))));
    }

    @Test
    void expiry() {
        // The expiry is now plus the duration: 1,000 + 60,000 = 61,000.
        assertEquals(61_000, PunishmentPolicy.expiryFor(1_000, 60_000));
        assertEquals(0, PunishmentPolicy.expiryFor(1_000, DurationParser.PERMANENT));
        assertEquals(0, PunishmentPolicy.expiryFor(1_000, -1));
        Punishment temp = p(MUTE, 61_000, 0);
        assertTrue(temp.active(60_999));
        assertEquals(1, temp.remaining(60_999));
        // The active check is strict, so at the expiry time itself the punishment has already
        // ended.
        assertFalse(temp.active(61_000), "a punishment ends at its expiry");
        assertTrue(p(MUTE, 0, 0).active(Long.MAX_VALUE));
    }
}
