/*
 * Shows laggy chunks as colored concrete tiles that teleport the viewer on click. The list is
 * loaded asynchronously through `load` and kept in `chunks`; while it is null, `build` shows a
 * loading clock, and the load callback fills the list and redraws. The reload button clears the
 * list so the next build fetches it again.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Sounds;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Lag spotlights: chunks ranked by lag score; click one to teleport there. */
public final class LagMenu extends Menu {

    /**
     * Null means not loaded yet. The code treats the first entry's score as the worst.
     */
    private List<Records.LagChunk> chunks;

    public LagMenu(Panel panel, PanelBackend backend, Player viewer,
                   Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 5; }

    @Override protected String titleKey() { return "gui.lag.title"; }

    @Override
    protected void build() {
        footer();
        set(4, builder(Material.TNT_MINECART, "gui.lag.plate").build());

        if (chunks == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.lagChunks(panel.cfg().lagChunks), list -> {
                chunks = list;
                refresh();
            });
            return;
        }
        if (chunks.isEmpty())
            set(22, item(Material.LIME_DYE, "gui.lag.none"));

        // A fallback of 1 keeps the threshold maths defined for an empty list, though the loop
        // then draws nothing.
        int worst = chunks.isEmpty() ? 1 : chunks.get(0).score();
        for (int i = 0; i < chunks.size() && i < 21; i++) {
            Records.LagChunk c = chunks.get(i);
            // Thresholds are thirds of the worst score, compared with integer multiplication so
            // nothing is lost to division. With a worst of 90: a score of 60 gives 180 ≥ 180, so
            // red; 30 gives 90 ≥ 90, so orange; 29 gives yellow.
            Material m = c.score() * 3 >= worst * 2 ? Material.RED_CONCRETE
                    : c.score() * 3 >= worst ? Material.ORANGE_CONCRETE
                    : Material.YELLOW_CONCRETE;
            // Seven columns per row, starting at slot 10. For example, i=7 maps to 19 and i=20
            // maps to 34, which is why the loop stops at 21 entries.
            int slot = 10 + (i / 7) * 9 + (i % 7);
            set(slot, Items.of(m)
                            .name(panel.msg().plain("gui.lag.entry.name",
                                    t("rank", i + 1), t("score", c.score())))
                            .lore(panel.msg().plainList("gui.lag.entry.lore",
                                    t("world", c.world()),
                                    t("x", c.cx() * 16 + 8),
                                    t("z", c.cz() * 16 + 8),
                                    t("cx", c.cx()), t("cz", c.cz()),
                                    t("entities", c.entities()),
                                    t("tiles", c.tileEntities())))
                            .build(),
                    (p, click) -> { Sounds.click(p); say(backend.teleportToChunk(p, c)); });
        }
        set(40, item(Material.ENDER_EYE, "gui.common.reload"), (p, c) -> {
            // Dropping the list makes `build` show the loading clock and request fresh data.
            chunks = null;
            refresh();
        });
    }
}
