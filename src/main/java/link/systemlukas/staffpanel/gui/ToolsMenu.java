/*
 * Shows the maintenance toggle and the entry to broadcasts. Each build reads the tools state once.
 * The maintenance tile asks the backend to flip that state and then refreshes. The broadcast tile
 * opens BroadcastMenu with a callback that builds a new ToolsMenu.
 */
package link.systemlukas.staffpanel.gui;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Server tools: broadcasts and the maintenance toggle.
 */
public final class ToolsMenu extends Menu {

    public ToolsMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 4; }
    @Override protected String titleKey() { return "gui.tools.title"; }

    @Override
    protected void build() {
        // The click handler captures this snapshot, so a click sends the opposite of the state
        // shown at build time: a tile showing ON sends false.
        Records.ToolsState s = backend.tools();
        TagResolver state = Messages.markup("state",
                s.maintenance() ? "<#FBBF24>ON" : "<#34D399>off");

        set(4, builder(Material.COMMAND_BLOCK, "gui.tools.plate").build());

        tile(11, Action.TOOLS_MAINTENANCE,
                builder(s.maintenance() ? Material.REDSTONE_LAMP : Material.LANTERN,
                        "gui.tools.maintenance", state).glow(s.maintenance()).build(),
                (p, c) -> {
                    Sounds.click(p);
                    say(backend.setMaintenance(p, !s.maintenance()));
                    // Rebuilding reads backend.tools() again, so the lamp, glow and state text
                    // follow the backend.
                    refresh();
                });

        tile(15, Action.TOOLS_BROADCAST,
                item(Material.BELL, "gui.tools.broadcast"),
                (p, c) -> {
                    Sounds.click(p);
                    go(new BroadcastMenu(panel, backend, p, () -> new ToolsMenu(panel, backend, p, back).open()));
                });
        footer();
    }
}
