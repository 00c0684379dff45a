/*
 * Runs the quick punishment and inspection commands through one executor keyed on the command
 * name. Each command first resolves args[0] through PlayerDirectory and then continues on the
 * global scheduler. From there, punishments and lifts go to PunishmentService with an Actor built
 * from the sender, notes go to LiveBackend, and inspection screens open on the viewing player's
 * own scheduler. Results come back on futures and are sent from the global scheduler, or for notes
 * from the player's entity scheduler. Tab completion suggests player names, configured durations,
 * flags and @reason ids.
 */
package link.systemlukas.staffpanel.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.LiveBackend;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.gui.AltsMenu;
import link.systemlukas.staffpanel.gui.ChatLogMenu;
import link.systemlukas.staffpanel.gui.HistoryMenu;
import link.systemlukas.staffpanel.gui.InventoryMenu;
import link.systemlukas.staffpanel.gui.Panel;
import link.systemlukas.staffpanel.gui.PunishMenu;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.service.Actor;
import link.systemlukas.staffpanel.service.PlayerDirectory;
import link.systemlukas.staffpanel.service.PunishmentService;
import link.systemlukas.staffpanel.util.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The quick punishment and inspection commands: {@code /ban}, {@code /tempban},
 * {@code /unban}, {@code /mute}, {@code /tempmute}, {@code /unmute}, {@code /kick},
 * {@code /warn}, {@code /history}, {@code /alts}, {@code /chatlog}, {@code /punish},
 * {@code /note}, {@code /invsee}, {@code /endersee}.
 *
 * <p>Punishments and lifts go through {@link PunishmentService}.
 */
public final class PunishCommands implements CommandExecutor, TabCompleter {
    private final Panel panel;
    /**
     * Every use goes through get() rather than caching the Runtime, so messages, reasons and
     * durations are read fresh each time.
     */
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final PlayerDirectory directory;
    private final PunishmentService punishments;
    private final LiveBackend backend;

    public PunishCommands(Panel panel, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, PlayerDirectory directory,
                          PunishmentService punishments, LiveBackend backend) {
        this.panel = panel;
        this.runtime = runtime;
        this.directory = directory;
        this.punishments = punishments;
        this.backend = backend;
    }

    private Messages m() {
        return runtime.get().messages();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName gives the registered name even when an alias was typed, so usage keys are usage.
        // plus that name, e.g. usage.tempban.
        String cmd = command.getName().toLowerCase(Locale.ROOT);
        if (args.length == 0) { sender.sendMessage(m().chat("usage." + cmd)); return true; }
        // Built on the calling thread, before the lookup, and shared by every branch below.
        Actor actor = Actor.of(sender);

        // Resolve the target through the directory, then continue on the global scheduler.
        directory.resolve(args[0]).thenAccept(found -> panel.sched().global(() -> {
            if (found.isEmpty()) { sender.sendMessage(m().chat("error.unknown-player", Messages.text("name", args[0]))); return; }
            Records.PlayerRef target = found.get();
            // Null when the console sent the command; branches that open screens or add notes then
            // answer players-only.
            Player player = sender instanceof Player pp ? pp : null;

            // <player> [duration] [-s] [-ip] reason...
            switch (cmd) {
                // Reason words start at args[1]; e.g. /ban someone -s griefing gives the reason
                // griefing with silent set.
                case "ban", "mute", "kick", "warn" -> punish(sender, actor, target, cmd, args, 1);
                case "tempban", "tempmute" -> {
                    if (args.length < 2) { sender.sendMessage(m().chat("usage." + cmd)); return; }
                    var d = DurationParser.parse(args[1]);
                    // A missing or unparsable duration, or one equal to PERMANENT, is refused, so
                    // a temp command never makes a permanent punishment.
                    if (d.isEmpty() || d.getAsLong() == DurationParser.PERMANENT) { sender.sendMessage(m().chat("error.bad-duration")); return; }
                    punish(sender, actor, target, cmd, args, 2, d.getAsLong());
                }
                case "unban" -> lift(sender, actor, target, PunishmentKind.BAN, args);
                case "unmute" -> lift(sender, actor, target, PunishmentKind.MUTE, args);
                // The viewer's own scheduler opens the menu, because this code runs on the global
                // one; closing the inventory serves as Back.
                case "punish" -> inGame(sender, player, viewer -> viewer.getScheduler().run(panel.plugin(),
                        t -> new PunishMenu(panel, backend, viewer, target, viewer::closeInventory).open(), null));
                case "history" -> inGame(sender, player, viewer -> {
                    // The permission is checked through the same Actor used for punishments, and
                    // the denial names the missing node.
                    if (!actor.can(Action.PUNISH_HISTORY)) sender.sendMessage(m().chat("error.no-permission", Messages.text("node", Action.PUNISH_HISTORY.node())));
                    else viewer.getScheduler().run(panel.plugin(), t -> new HistoryMenu(panel, backend, viewer, target, false, viewer::closeInventory).open(), null);
                });
                case "alts" -> inGame(sender, player, viewer -> {
                    if (!actor.can(Action.PLAYERS_ALTS)) sender.sendMessage(m().chat("error.no-permission", Messages.text("node", Action.PLAYERS_ALTS.node())));
                    else viewer.getScheduler().run(panel.plugin(), t -> new AltsMenu(panel, backend, viewer, target, viewer::closeInventory).open(), null);
                });
                case "chatlog" -> inGame(sender, player, viewer -> {
                    if (!actor.can(Action.CHAT_LOG)) sender.sendMessage(m().chat("error.no-permission", Messages.text("node", Action.CHAT_LOG.node())));
                    else viewer.getScheduler().run(panel.plugin(), t -> new ChatLogMenu(panel, backend, viewer, target, viewer::closeInventory).open(), null);
                });
                // endersee passes true for the ender-chest argument; invsee passes false.
                case "invsee", "endersee" -> inGame(sender, player, viewer -> viewer.getScheduler().run(panel.plugin(),
                        t -> new InventoryMenu(panel, backend, viewer, target, cmd.equals("endersee"), false, viewer::closeInventory).open(), null));
                case "note" -> note(sender, player, target, args);
                default -> sender.sendMessage(m().chat("usage." + cmd));
            }
        }));
        return true;
    }

    /**
     * Runs the step only for a player sender; otherwise it sends players-only and does nothing
     * else.
     */
    private void inGame(CommandSender sender, Player p, Consumer<Player> run) {
        if (p == null) { sender.sendMessage(m().chat("error.players-only")); return; }
        run.accept(p);
    }

    private void note(CommandSender sender, Player player, Records.PlayerRef target, String[] args) {
        if (player == null) { sender.sendMessage(m().chat("error.players-only")); return; }
        if (args.length < 2) { sender.sendMessage(m().chat("usage.note")); return; }
        // Every word after the name becomes the note body; /note someone likes redstone stores
        // likes redstone.
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        backend.addNote(player, target, text)
                .thenAccept(r -> panel.sched().entity(player, () -> player.sendMessage(r.message())));
    }

    /** {@code from} is the index of the first reason word; ban and mute pass duration 0, other kinds -1. */
    private void punish(CommandSender sender, Actor actor, Records.PlayerRef target, String cmd, String[] args, int from) {
        // Ban and mute pass DurationParser.PERMANENT; kick and warn pass -1L, which the service
        // receives as it is.
        punish(sender, actor, target, cmd, args, from, cmd.equals("ban") || cmd.equals("mute") ? DurationParser.PERMANENT : -1L);
    }

    private void punish(CommandSender sender, Actor actor, Records.PlayerRef target, String cmd, String[] args, int from, long duration) {
        boolean silent = false, ip = false;
        List<String> words = new ArrayList<>();
        // Flags match anywhere after from and in any case. For example, from 1 over [someone,
        // spam, -S, -ip, again] gives silent, ip and the reason spam again.
        for (int i = from; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-s")) silent = true;
            else if (args[i].equalsIgnoreCase("-ip")) ip = true;
            else words.add(args[i]);
        }
        String reason = expand(String.join(" ", words));
        // endsWith covers both ban and tempban, and both mute and tempmute; kick maps to KICK, and
        // warn, the only other command routed here, maps to WARN.
        PunishmentKind kind = cmd.endsWith("ban") ? PunishmentKind.BAN
                : cmd.endsWith("mute") ? PunishmentKind.MUTE
                : cmd.equals("kick") ? PunishmentKind.KICK : PunishmentKind.WARN;
        // The ip flag is kept only for bans, so -ip on a mute or kick is dropped.
        punishments.apply(actor, target, kind, duration, ip && kind == PunishmentKind.BAN, reason, silent)
                .thenAccept(r -> panel.sched().global(() -> sender.sendMessage(r.message())));
    }

    private void lift(CommandSender sender, Actor actor, Records.PlayerRef target, PunishmentKind kind, String[] args) {
        // With no words after the name, the reason is the empty string.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
        punishments.revokeActive(actor, target, kind, reason)
                .thenAccept(r -> panel.sched().global(() -> sender.sendMessage(r.message())));
    }

    /** {@code @id rest...} expands to a configured reason, optionally suffixed with {@code rest}. */
    private String expand(String reason) {
        if (!reason.startsWith("@")) return reason;
        // The id is the text between @ and the first space. With a configured spam reason, @spam
        // again twice yields that reason followed by (again twice), and @spam alone yields just
        // the reason. An unknown id returns the input unchanged, @ included.
        String id = reason.substring(1).split(" ")[0];
        for (Settings.Reason r : runtime.get().settings().reasons) {
            if (!r.id().equalsIgnoreCase(id)) continue;
            String rest = reason.substring(1 + id.length()).strip();
            return rest.isEmpty() ? r.reason() : r.reason() + " (" + rest + ")";
        }
        return reason;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmd = command.getName().toLowerCase(Locale.ROOT);
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // The first argument completes from known names, at most 40, by case-insensitive prefix.
        if (args.length == 1) {
            return directory.names().stream()
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last))
                    .limit(40).toList();
        }
        List<String> out = new ArrayList<>();
        boolean temp = cmd.equals("tempban") || cmd.equals("tempmute");
        // For temp commands the second argument offers only the configured durations. After that,
        // and from the second argument for ban, mute, kick and warn, every argument offers -s, -ip
        // for bans, and @ plus each reason id.
        if (temp && args.length == 2) {
            out.addAll(runtime.get().settings().durations);
        } else if (List.of("ban", "tempban", "mute", "tempmute", "kick", "warn").contains(cmd)) {
            out.add("-s");
            if (cmd.endsWith("ban")) out.add("-ip");
            runtime.get().settings().reasons.forEach(r -> out.add("@" + r.id()));
        }
        // Suggestions are filtered by the typed prefix ignoring case, so typing @sp leaves only
        // matching reason ids.
        return out.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
