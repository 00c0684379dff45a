package link.systemlukas.staffpanel.logic;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

/**
 * Decisions of the punishment system as pure logic: may the actor punish
 * this target at all, which punishment is the strongest one in effect, and
 * which expiry applies. The binding layer gathers the facts and lets this
 * decide.
 */
public final class PunishmentPolicy {

    private PunishmentPolicy() {
    }

    /** Why a punishment was denied (or allowed with {@link #OK}). */
    public enum Verdict {
        OK,
        SELF,
        IMMUNE,
        NEEDS_REASON,
        NEEDS_DURATION,
        DURATION_NOT_ALLOWED,
        TOO_LONG
    }

    /**
     * Validates punishing a target.
     *
     * @param kind                 punishment type
     * @param self                 actor == target
     * @param targetImmune         target has immunity
     * @param actorOverridesImmunity actor may punish immune targets
     * @param reason               entered reason (null or blank = none)
     * @param durationMillis       entered duration; {@link DurationParser#PERMANENT}
     *                             (0) = permanent, negative = no duration
     * @param maxMillis            max allowed duration, 0 = unlimited
     * @param requireReason        reason mandatory for this kind
     */
    public static Verdict check(PunishmentKind kind, boolean self, boolean targetImmune,
            boolean actorOverridesImmunity, String reason, long durationMillis,
            long maxMillis, boolean requireReason) {
        // The order decides which verdict is reported when several apply: self, then immunity,
        // then reason, then duration.
        if (self) {
            return Verdict.SELF;
        }
        if (targetImmune && !actorOverridesImmunity) {
            return Verdict.IMMUNE;
        }
        if (requireReason && (reason == null || reason.isBlank())) {
            return Verdict.NEEDS_REASON;
        }
        if (!kind.lasting()) {
            // For KICK and WARN, permanent (0) and no duration (negative) both pass; only a
            // positive duration is rejected.
            return durationMillis > 0 ? Verdict.DURATION_NOT_ALLOWED : Verdict.OK;
        }
        // 0 means permanent and passes; only a negative value counts as missing.
        if (durationMillis < 0) {
            return Verdict.NEEDS_DURATION;
        }
        // A permanent (0) duration is never compared with maxMillis. With maxMillis 3,600,000, a
        // duration of 7,200,000 gives TOO_LONG.
        if (maxMillis > 0 && durationMillis > maxMillis) {
            return Verdict.TOO_LONG;
        }
        return Verdict.OK;
    }

    /**
     * The active punishment of {@code kind} that takes precedence: a permanent
     * one if present, otherwise the one that lasts longest.
     */
    public static Optional<Punishment> strongest(Collection<Punishment> all, PunishmentKind kind,
            long now) {
        // A permanent punishment ranks as Long.MAX_VALUE, so it beats any expiry. The result is
        // empty when none of this kind is active.
        return all.stream()
                .filter(p -> p.kind() == kind && p.active(now))
                .max(Comparator.comparingLong(p -> p.permanent() ? Long.MAX_VALUE : p.expiresAt()));
    }

    /** Number of warnings a target has accumulated. */
    public static long warnings(Collection<Punishment> all) {
        // Counts every WARN record, revoked or not.
        return all.stream().filter(p -> p.kind() == PunishmentKind.WARN).count();
    }

    /** Expiry epoch millis for a new punishment; 0 = permanent. */
    public static long expiryFor(long now, long durationMillis) {
        // Zero and negative durations both yield 0, i.e. permanent. now 1,000 with 60,000 gives
        // 61,000.
        return durationMillis <= 0 ? 0L : now + durationMillis;
    }
}
