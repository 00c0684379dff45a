/*
 * Shows one tile per world from the backend monitor snapshot, at most seven, with chunk, entity,
 * tile-entity and player counts. Each build reads a fresh snapshot, and refreshTicks returns 40 as
 * this menu's refresh interval.
 */
package link.systemlukas.staffpanel.gui;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Per-world chunk / entity / tile-entity / player counts from the monitor
 * snapshot, refreshed every 40 ticks.
 */
public final class WorldsMenu extends Menu {

    public WorldsMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 4; }
    @Override protected String titleKey() { return "gui.worlds.title"; }
    @Override protected int refreshTicks() { return 40; }

    @Override
    protected void build() {
        Records.MonitorSnapshot m = backend.monitor();
        int slot = 10;
        for (Records.WorldStat w : m.worlds()) {
            // Slots 10 to 16 hold seven worlds; an eighth world ends the loop.
            if (slot > 16) break;
            // Environment names are matched exactly; any other value, including the overworld,
            // gets a grass block.
            Material icon = switch (w.environment()) {
                case "NETHER" -> Material.NETHERRACK;
                case "THE_END" -> Material.END_STONE;
                default -> Material.GRASS_BLOCK;
            };
            set(slot++, Items.of(icon).name(panel.msg().plain("gui.worlds.entry.name", t("world", w.name())))
                    .lore(panel.msg().plainList("gui.worlds.entry.lore",
                            t("chunks", w.chunks()),
                            t("entities", w.entities()),
                            t("tiles", w.tileEntities()),
                            t("players", w.players()),
                            t("env", w.environment().toLowerCase())))
                    .build());
        }
        footer();
    }
}
