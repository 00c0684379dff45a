package link.systemlukas.staffpanel.logic;

public enum PunishmentKind {
    KICK,
    MUTE,
    BAN,
    WARN;

    /** True for punishments that can last (mute and ban can be temporary). */
    public boolean lasting() {
        // Only these kinds can be active or accept a positive duration in PunishmentPolicy.check.
        return this == MUTE || this == BAN;
    }
}
