// Stand-in for Paper's API: org.bukkit.command.Command.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public abstract class Command {
    private final String name;

    protected Command(@NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
