package link.systemlukas.staffpanel.logic;

import java.util.UUID;

/**
 * A punishment record.
 *
 * @param id          database id
 * @param target      punished player
 * @param targetName  last known name of the target
 * @param kind        punishment type
 * @param reason      reason text
 * @param actor       staff member who issued it
 * @param actorName   display name of the actor
 * @param createdAt   epoch millis when issued
 * @param expiresAt   epoch millis of expiry, 0 = permanent
 * @param ipBan       true for an IP ban
 * @param ipHash      hashed IP
 * @param revokedAt   epoch millis when revoked, 0 = not revoked
 * @param revokedBy   who revoked it
 * @param revokeReason why it was revoked
 * @param appealNote  optional appeal note
 * @param server      server the punishment was issued on
 */
public record Punishment(
        long id,
        UUID target,
        String targetName,
        PunishmentKind kind,
        String reason,
        UUID actor,
        String actorName,
        long createdAt,
        long expiresAt,
        boolean ipBan,
        String ipHash,
        long revokedAt,
        String revokedBy,
        String revokeReason,
        String appealNote,
        String server) {

    /** True when this punishment never expires. */
    public boolean permanent() {
        // 0 is the PERMANENT sentinel used by DurationParser and PunishmentPolicy.expiryFor.
        return expiresAt == 0L;
    }

    /** True when this punishment was revoked. */
    public boolean revoked() {
        // Any positive timestamp counts as revoked.
        return revokedAt > 0L;
    }

    /** True when the punishment already ran out by {@code now}. */
    public boolean expired(long now) {
        // Inclusive: when now equals expiresAt, the punishment has already expired.
        return expiresAt != 0L && expiresAt <= now;
    }

    /** True when this punishment is currently in effect. */
    public boolean active(long now) {
        // KICK and WARN are never active because they don't last.
        return kind.lasting() && !revoked() && !expired(now);
    }

    /** Remaining millis at {@code now}, 0 for permanent/expired ones. */
    public long remaining(long now) {
        // Returns 0 both for permanent and for expired punishments; check permanent() to tell them
        // apart.
        return expiresAt == 0L ? 0L : Math.max(0L, expiresAt - now);
    }

    /** Human label for history entries, e.g. TEMPBAN instead of BAN. */
    public String label() {
        return switch (kind) {
            // An IP ban is labelled IPBAN whether it is temporary or permanent.
            case BAN -> ipBan ? "IPBAN" : (permanent() ? "BAN" : "TEMPBAN");
            case MUTE -> permanent() ? "MUTE" : "TEMPMUTE";
            case KICK -> "KICK";
            case WARN -> "WARN";
        };
    }

    /** Copy carrying the given database id. */
    public Punishment withId(long newId) {
        // Records are immutable, so the id from the store is attached by copying every other field
        // unchanged.
        return new Punishment(newId, target, targetName, kind, reason, actor, actorName, createdAt,
                expiresAt, ipBan, ipHash, revokedAt, revokedBy, revokeReason, appealNote, server);
    }
}
