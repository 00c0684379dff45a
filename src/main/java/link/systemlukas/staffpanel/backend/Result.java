package link.systemlukas.staffpanel.backend;

import net.kyori.adventure.text.Component;

/** The outcome of a staff action: whether it worked, and the line that tells the actor. */
public record Result(boolean ok, Component message) {
    public static Result ok(Component message) {
        return new Result(true, message);
    }

    public static Result fail(Component message) {
        return new Result(false, message);
    }
}
