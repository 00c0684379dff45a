// Stand-in for Paper's API: org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;
import org.jetbrains.annotations.NotNull;

public interface CommandSender extends Audience, Permissible {
    @NotNull Server getServer();

    @NotNull String getName();

    /**
     * The text is wrapped as plain text, so legacy section-sign colour codes stay literal, unlike
     * Paper's own senders, which turn them into formatting.
     */
    default void sendMessage(@NotNull String message) {
        sendMessage(Component.text(message));
    }

    default @NotNull Component name() {
        return Component.text(getName());
    }
}
