/*
 * Routes each command it receives when the jar is only the demo. A command other than panel gets
 * the demo-only notice. For a player, panel either resets the demo, reports the version as demo,
 * or opens the demo.
 */
package link.systemlukas.staffpanel.command;

import java.util.List;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.demo.DemoService;
import link.systemlukas.staffpanel.util.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * What the command tree is when this jar is the demo. {@code /panel} is routed
 * into the demo; every other command answers with a notice.
 */
public final class DemoOnlyCommands implements CommandExecutor, TabCompleter {
    /**
     * Read again on every command, so messages come from whichever Runtime the supplier returns at
     * that moment.
     */
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final DemoService demo;

    public DemoOnlyCommands(Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, DemoService demo) {
        this.runtime = runtime;
        this.demo = demo;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages m = runtime.get().messages();
        if (!command.getName().equalsIgnoreCase("panel")) {
            sender.sendMessage(m.chat("demo.only-notice"));
            return true;
        }
        if (sender instanceof Player p) {
            // Only a player sender reaches this branch, and reset and version are matched ignoring
            // case.
            if (args.length > 0 && args[0].equalsIgnoreCase("reset")) demo.reset(p);
            else if (args.length > 0 && args[0].equalsIgnoreCase("version"))
                sender.sendMessage(m.chat("panel.version", Messages.text("version", "demo")));
            else demo.open(p);
        } else sender.sendMessage(m.chat("error.players-only"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Any other first argument, including the suggested demo, falls to the last branch of
        // onCommand and opens the demo.
        return command.getName().equalsIgnoreCase("panel") && args.length == 1
                ? List.of("demo", "reset") : List.of();
    }
}
