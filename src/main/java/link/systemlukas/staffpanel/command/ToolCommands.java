/*
 * Dispatches several staff commands by their registered name through one executor. Each branch
 * checks its arguments, calls the live backend or chat service, and sends the returned Result
 * message back to the player. Only players may run them; other senders get an error. Chat mute and
 * maintenance read their current value from ServerState, so running them without an argument flips
 * that value. Freeze resolves its target asynchronously and finishes on the player's scheduler,
 * and tab completion suggests names, slowmode presets or on/off.
 */
package link.systemlukas.staffpanel.command;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.LiveBackend;
import link.systemlukas.staffpanel.backend.Result;
import link.systemlukas.staffpanel.listener.ChatListener;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.service.ChatService;
import link.systemlukas.staffpanel.service.PlayerDirectory;
import link.systemlukas.staffpanel.service.ServerState;
import link.systemlukas.staffpanel.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** /vanish, /staffmode, /clearchat, /mutechat, /maintenance, /slowmode, /staffchat, /freeze. */
public final class ToolCommands implements CommandExecutor, TabCompleter {
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final LiveBackend backend;
    private final PlayerDirectory directory;
    private final ServerState state;
    private final ChatService chat;

    public ToolCommands(Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, LiveBackend backend, PlayerDirectory directory,
                        ChatService chat, ServerState state) {
        this.runtime = runtime;
        this.backend = backend;
        this.directory = directory;
        this.chat = chat;
        this.state = state;
    }

    private Messages m() {
        return runtime.get().messages();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The switch keys on the command's registered name, not the alias typed, so every alias
        // reaches the same branch.
        String cmd = command.getName().toLowerCase(Locale.ROOT);
        if (!(sender instanceof Player p)) {
            sender.sendMessage(m().chat("error.players-only"));
            return true;
        }
        switch (cmd) {
            case "vanish" -> p.sendMessage(backend.toggleVanish(p).message());

            case "staffmode" -> p.sendMessage(backend.toggleStaffMode(p).message());

            // A successful clear sends nothing back; only a failed Result's message is shown.
            case "clearchat" -> {
                Result r = backend.clearChat(p);
                if (!r.ok()) {
                    p.sendMessage(r.message());
                }
            }

            // Passes the opposite of the current state, so muted chat is unmuted and vice versa.
            case "mutechat" -> p.sendMessage(backend.setChatMuted(p, !state.chatMuted()).message());

            case "maintenance" -> {
                // With an argument, only "on" in any case enables maintenance and any other word
                // disables it. Without an argument, the current state is flipped.
                boolean on = args.length > 0 ? args[0].equalsIgnoreCase("on") : !state.maintenance();
                p.sendMessage(backend.setMaintenance(p, on).message());
            }

            case "slowmode" -> {
                if (args.length == 0) {
                    p.sendMessage(m().chat("usage.slowmode"));
                    return true;
                }
                // "off" maps to 0 seconds. Otherwise parse yields 0-3600 or -1, e.g. "abc" or
                // "5000" give -1 and trigger the usage message.
                int seconds = args[0].equalsIgnoreCase("off") ? 0 : parse(args[0]);
                if (seconds < 0) {
                    p.sendMessage(m().chat("usage.slowmode"));
                    return true;
                }
                p.sendMessage(backend.setSlowmode(p, seconds).message());
            }

            case "staffchat" -> {
                // The permission is checked before both the toggle and the message path.
                if (!p.hasPermission(Action.CHAT_STAFFCHAT.node())) {
                    p.sendMessage(m().chat("error.no-permission", Messages.text("node", Action.CHAT_STAFFCHAT.node())));
                    return true;
                }
                // With no text, the player's staff-chat mode is toggled. With text, all arguments
                // are sent as one staff-chat message, e.g. /staffchat need help sends "need help".
                if (args.length == 0) {
                    boolean on = chat.toggleStaffChat(p.getUniqueId());
                    p.sendMessage(m().chat(on ? "chat.staffchat-on" : "chat.staffchat-off"));
                    return true;
                }
                ChatListener.staffChat(runtime, p, String.join(" ", args));
            }

            case "freeze" -> {
                if (args.length == 0) {
                    p.sendMessage(m().chat("usage.freeze"));
                    return true;
                }
                // The lookup completes later, so the reply and the freeze toggle run on the
                // sender's entity scheduler, using the plugin looked up by name. The null argument
                // means nothing runs if the player is gone.
                directory.resolve(args[0]).thenAccept(ref -> p.getScheduler().run(backendPlugin(), t -> {
                    if (ref.isEmpty()) {
                        p.sendMessage(m().chat("error.unknown-player", Messages.text("name", args[0])));
                        return;
                    }
                    Records.PlayerRef target = ref.get();
                    p.sendMessage(backend.toggleFreeze(p, target).message());
                }, null));
            }

            // Any other command name falls back to a usage key built from that name, e.g.
            // usage.foo.
            default -> p.sendMessage(m().chat("usage." + cmd));
        }
        return true;
    }

    private Plugin backendPlugin() {
        return Bukkit.getPluginManager().getPlugin("StaffPanel");
    }

    /**
     * Returns the number only when it lies in 0-3600. Out-of-range or non-numeric input becomes
     * -1, which the caller treats as invalid.
     */
    private static int parse(String s) {
        try {
            int v = Integer.parseInt(s);
            return v >= 0 && v <= 3600 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmd = command.getName().toLowerCase(Locale.ROOT);
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Suggestions are only given for the first argument.
        if (args.length != 1) {
            return List.of();
        }
        return switch (cmd) {
            // Freeze suggests known directory names by case-insensitive prefix, at most 40 of
            // them.
            case "freeze" -> directory.names().stream()
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).limit(40).toList();
            // Slowmode suggests configured presets whose digits start with the typed text, e.g.
            // "3" matches both 3 and 30.
            case "slowmode" -> runtime.get().settings().slowmodePresets.stream()
                    .map(String::valueOf).filter(s -> s.startsWith(last)).toList();
            case "maintenance" -> List.of("on", "off").stream().filter(s -> s.startsWith(last)).toList();
            default -> List.of();
        };
    }
}
