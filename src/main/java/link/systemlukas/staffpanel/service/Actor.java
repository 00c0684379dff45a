/*
 * Wraps a command sender so staff actions can treat players and non-player senders alike.
 * Non-players get the fixed name Console, a null id and a pass on every permission check.
 */
package link.systemlukas.staffpanel.service;

import java.util.UUID;

import link.systemlukas.staffpanel.logic.Action;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Sender-agnostic staff member; the console is allowed every action. */
public final class Actor {

    public static final String CONSOLE = "Console";

    private final CommandSender sender;

    private Actor(CommandSender sender) {
        this.sender = sender;
    }

    public static Actor of(CommandSender sender) {
        return new Actor(sender);
    }

    public CommandSender sender() {
        return sender;
    }

    /**
     * Returns null for any non-player sender, just as id() does, so callers must check before use.
     */
    public Player player() {
        return sender instanceof Player p ? p : null;
    }

    public UUID id() {
        return sender instanceof Player p ? p.getUniqueId() : null;
    }

    public String name() {
        return sender instanceof Player p ? p.getName() : CONSOLE;
    }

    public boolean console() {
        return !(sender instanceof Player);
    }

    /**
     * Non-player senders, such as the server console or a command block, skip the permission
     * lookup entirely.
     */
    public boolean can(Action action) {
        return console() || sender.hasPermission(action.node());
    }

    public boolean can(String node) {
        return console() || sender.hasPermission(node);
    }

    public void send(Component c) {
        sender.sendMessage(c);
    }
}
