/*
 * Handles the report command: a player names a target and may add free text. The name is resolved
 * asynchronously. When the lookup finishes, the panel's scheduler for that player runs the rest:
 * it either sends an unknown-player or self-report message or opens the category menu carrying the
 * target and the text. Tab completion offers online player names for the first argument only.
 */
package link.systemlukas.staffpanel.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.LiveBackend;
import link.systemlukas.staffpanel.gui.Panel;
import link.systemlukas.staffpanel.gui.ReportCategoryMenu;
import link.systemlukas.staffpanel.service.PlayerDirectory;
import link.systemlukas.staffpanel.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ReportCommand implements CommandExecutor, TabCompleter {
    private final Panel panel;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final LiveBackend backend;
    private final PlayerDirectory directory;

    public ReportCommand(Panel panel, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, LiveBackend backend, PlayerDirectory directory) {
        this.panel = panel;
        this.runtime = runtime;
        this.backend = backend;
        this.directory = directory;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Messages are fetched once, so the delayed callback below uses this same set.
        Messages m = runtime.get().messages();
        if (!(sender instanceof Player p)) {
            sender.sendMessage(m.chat("error.players-only"));
            return true;
        }
        if (args.length == 0) {
            p.sendMessage(m.chat("usage.report"));
            return true;
        }
        // Everything after the target name is joined with single spaces, e.g. /report Steve fly
        // hacking gives "fly hacking". With only a name, the text is empty.
        String details = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";

        // The callback runs when the lookup completes, so the player checks and the menu opening
        // go through the panel's scheduler for p rather than running inline.
        directory.resolve(args[0]).thenAccept(ref -> panel.sched().entity(p, () -> {
            if (ref.isEmpty()) {
                p.sendMessage(m.chat("error.unknown-player", Messages.text("name", args[0])));
                return;
            }
            // A report against the reporter's own UUID is refused before any menu opens.
            if (ref.get().uuid().equals(p.getUniqueId())) {
                p.sendMessage(m.chat("report.verdict-self"));
                return;
            }
            new ReportCategoryMenu(panel, backend, p, ref.get(), details).open();
        }));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        // Matching is a case-insensitive prefix test: typing "st" offers both Steve and STORM.
        String last = args[0].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last))
                .toList();
    }
}
