/*
 * Handles /panel by splitting the first argument into server-level sub-commands, which any sender
 * may use, and screen sub-commands, which need a player with the panel-use permission. Screens are
 * built on each call with the shared Panel and LiveBackend, and each gets a home Runnable that
 * reopens the main menu. Lookups by name or report id complete on futures, and their results go
 * through panel.sched().entity for the player before any message or menu is touched. Tab
 * completion offers the fixed sub-command list and, after profile, known player names.
 */
package link.systemlukas.staffpanel.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.LiveBackend;
import link.systemlukas.staffpanel.demo.DemoService;
import link.systemlukas.staffpanel.gui.AuditMenu;
import link.systemlukas.staffpanel.gui.MainMenu;
import link.systemlukas.staffpanel.gui.MonitorMenu;
import link.systemlukas.staffpanel.gui.Panel;
import link.systemlukas.staffpanel.gui.PlayersMenu;
import link.systemlukas.staffpanel.gui.ProfileMenu;
import link.systemlukas.staffpanel.gui.PunishmentsMenu;
import link.systemlukas.staffpanel.gui.ReportDetailMenu;
import link.systemlukas.staffpanel.gui.ReportsMenu;
import link.systemlukas.staffpanel.gui.StaffMenu;
import link.systemlukas.staffpanel.gui.ToolsMenu;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.service.PlayerDirectory;
import link.systemlukas.staffpanel.service.ReportService;
import link.systemlukas.staffpanel.util.Messages;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /panel} and its aliases. A menu reached through a sub-command (say
 * {@code /panel monitor}) gets the main menu as its Back target.
 */
public final class PanelCommand implements CommandExecutor, TabCompleter {
    /**
     * Only feeds tab completion; onCommand matches sub-commands in its own switches.
     */
    private static final List<String> SUBS = List.of(
            "players", "monitor", "reports", "punishments", "staff", "tools", "audit",
            "profile", "back", "demo", "reload", "version", "help");

    private final Panel panel;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final LiveBackend backend;
    private final PlayerDirectory directory;
    private final ReportService reports;
    /**
     * May yield null, which the demo sub-command reports as demo.disabled.
     */
    private final Supplier<DemoService> demo;
    /**
     * Called for /panel reload; null means success, and any other string is shown through
     * panel.reload-failed.
     */
    private final Supplier<String> reloader;
    private final String version;

    public PanelCommand(Panel panel, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, LiveBackend backend,
                        PlayerDirectory directory, ReportService reports,
                        Supplier<DemoService> demo, Supplier<String> reloader, String version) {
        this.panel = panel;
        this.runtime = runtime;
        this.backend = backend;
        this.directory = directory;
        this.reports = reports;
        this.demo = demo;
        this.reloader = reloader;
        this.version = version;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages m = runtime.get().messages();
        // No argument becomes the empty string, which the second switch maps to the main menu.
        // Lowercasing with Locale.ROOT keeps matching independent of the server's locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        // Server-level commands work from the console; anything that shows a
        // screen below needs a player, and says so instead of opening nothing.
        if (sub.equals("demo")) {
            // Handled before the panel-use check below, so a player without that permission can
            // still open the demo.
            DemoService d = demo.get();
            if (d == null) sender.sendMessage(m.chat("demo.disabled"));
            else if (sender instanceof Player p) d.open(p);
            else sender.sendMessage(m.chat("error.players-only"));
            return true;
        }
        switch (sub) {
            case "reload" -> {
                // Checked on the sender itself, before the player-only gate, so the console can
                // reload too.
                if (!sender.hasPermission(Action.PANEL_RELOAD.node())) {
                    sender.sendMessage(m.chat("error.no-permission", Messages.text("node", Action.PANEL_RELOAD.node())));
                } else {
                    String error = reloader.get();
                    sender.sendMessage(error == null ? m.chat("panel.reloaded")
                            : m.chat("panel.reload-failed", Messages.text("error", error)));
                }
                return true;
            }
            case "version" -> { sender.sendMessage(m.chat("panel.version", Messages.text("version", version))); return true; }
            case "help" -> {
                sender.sendMessage(m.chat("panel.help-title"));
                // Each configured help line is parsed as MiniMessage on its own, so formatting
                // does not carry from one line to the next.
                for (String line : m.rawList("panel.help")) sender.sendMessage(MiniMessage.miniMessage().deserialize(line));
                return true;
            }
            default -> {}
        }

        if (!(sender instanceof Player p)) { sender.sendMessage(m.chat("error.players-only")); return true; }
        if (!p.hasPermission(Action.PANEL_USE.node())) {
            p.sendMessage(m.chat("error.no-permission", Messages.text("node", Action.PANEL_USE.node())));
            return true;
        }

        // Built once per command, but it creates a fresh MainMenu each time it runs, so every Back
        // leads to a newly drawn main screen.
        Runnable home = () -> new MainMenu(panel, backend, p).open();
        switch (sub) {
            case "" -> home.run();
            case "players" -> new PlayersMenu(panel, backend, p, home).open();
            case "monitor" -> new MonitorMenu(panel, backend, p, home).open();
            case "reports" -> new ReportsMenu(panel, backend, p, home).open();
            case "punishments" -> new PunishmentsMenu(panel, backend, p, home).open();
            case "staff" -> new StaffMenu(panel, backend, p, home).open();
            case "tools" -> new ToolsMenu(panel, backend, p, home).open();
            case "audit" -> new AuditMenu(panel, backend, p, home).open();
            // Answers with the Result message from LiveBackend.stopSpectating and opens no screen.
            case "back" -> p.sendMessage(backend.stopSpectating(p).message());
            case "profile" -> {
                if (args.length < 2) { p.sendMessage(m.chat("usage.panel-profile")); return true; }
                // The lookup completes on a future, so its result is moved onto p's entity
                // scheduler before p is messaged or ProfileMenu is opened.
                directory.resolve(args[1]).thenAccept(found -> panel.sched().entity(p, () -> {
                    if (found.isEmpty()) p.sendMessage(m.chat("error.unknown-player", Messages.text("name", args[1])));
                    else new ProfileMenu(panel, backend, p, found.get(), home).open();
                }));
            }
            case "report" -> reportAction(p, m, args, home);
            default -> p.sendMessage(m.chat("panel.unknown-sub"));
        }
        return true;
    }

    /** {@code /panel report <id>} opens the report's detail screen; {@code /panel report claim <id>} claims directly. */
    private void reportAction(Player p, Messages m, String[] args, Runnable home) {
        // Examples: /panel report 12 gives args [report, 12], claim false and idText 12; /panel
        // report claim 12 gives claim true and idText 12. /panel report claim alone has only two
        // args, so idText is claim, parsing fails and the usage message is sent. The same happens
        // for /panel report with no id.
        boolean claim = args.length >= 3 && args[1].equalsIgnoreCase("claim");
        String idText = claim ? args[2] : args.length >= 2 ? args[1] : "";
        long id;
        try { id = Long.parseLong(idText); }
        catch (NumberFormatException e) { p.sendMessage(m.chat("usage.panel-report")); return; }
        // Two hops back to the player: one after the lookup and another after claimReport's own
        // future. The detail screen's Back opens ReportsMenu, whose Back in turn is home.
        reports.byId(id).thenAccept(found -> panel.sched().entity(p, () -> {
            if (found.isEmpty()) p.sendMessage(m.chat("report.not-found", Messages.text("id", id)));
            else if (claim) backend.claimReport(p, found.get())
                    .thenAccept(r -> panel.sched().entity(p, () -> p.sendMessage(r.message())));
            else new ReportDetailMenu(panel, backend, p, found.get(),
                    () -> new ReportsMenu(panel, backend, p, home).open()).open();
        }));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The word being typed is the last argument, and matching against it ignores case.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            return SUBS.stream().filter(s -> s.startsWith(last)).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("profile")) {
            List<String> out = new ArrayList<>();
            // At most 40 names are offered, taken in the order the directory returns them.
            directory.names().stream().filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last))
                    .limit(40).forEach(out::add);
            return out;
        }
        return List.of();
    }
}
