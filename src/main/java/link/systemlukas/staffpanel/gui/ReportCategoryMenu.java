/*
 * Lets a viewer pick a report category for one target player and submit the report. build places a
 * head plate showing the target and the current details, one tile per configured category, a
 * details tile and a close tile. The details tile opens a text prompt, stores the answer in the
 * menu and reopens it, so the plate and any later submission use the new text. Clicking a category
 * closes the inventory and submits with whatever details the menu holds at that moment.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Picks a report category for a target; optional details come from a prompt.
 * Submission goes through {@link PanelBackend#submitReport}.
 */
public final class ReportCategoryMenu extends Menu {

    /**
     * Two rows of seven inner slots, fourteen in all, so categories past the fourteenth get no
     * tile.
     */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};

    private final Records.PlayerRef target;
    private String details;

    public ReportCategoryMenu(Panel panel, PanelBackend backend, Player viewer,
                              Records.PlayerRef target, String details) {
        super(panel, backend, viewer, null);
        this.target = target;
        // Null details become an empty string, so build can test isEmpty and show "-" without a
        // null check.
        this.details = details == null ? "" : details;
    }

    @Override protected int rows() { return 4; }
    @Override protected String titleKey() { return "gui.reportcat.title"; }

    @Override
    protected void build() {
        set(4, backend.head(target.uuid(), target.name())
                .name(panel.msg().plain("gui.reportcat.plate.name", t("name", target.name())))
                .lore(panel.msg().plainList("gui.reportcat.plate.lore",
                                t("details", details.isEmpty() ? "-" : details)))
                .build());

        List<Settings.Category> cats = panel.cfg().categories;
        // The loop stops at whichever list is shorter: 20 configured categories fill all 14 slots,
        // while 3 categories fill only slots 10 to 12.
        for (int i = 0; i < cats.size() && i < SLOTS.length; i++) {
            Settings.Category c = cats.get(i);
            set(SLOTS[i], Items.of(Settings.iconOr(c.icon(), Material.PAPER))
                            .name(panel.msg().plain("gui.reportcat.entry.name", t("category", c.name())))
                            .lore(panel.msg().plainList("gui.reportcat.entry.lore",
                                    t("name", target.name())))
                            .build(),
                    (p, click) -> {
                        p.closeInventory();
                        // details is read from the field when the click happens, not when the tile
                        // is built, so text entered through the prompt is included.
                        sayLater(backend.submitReport(p, target, c.id(), details), null);
                    });
        }

        set(31, builder(Material.WRITABLE_BOOK, "gui.reportcat.details").build(),
                (p, c) -> panel.prompts().ask(p, "prompt.report-details", text -> {
                    // Stores the answer before open() rebuilds, so the plate lore shows it; the
                    // cancel callback just reopens with the old details.
                    details = text;
                    open();
                }, this::open));
        set(27, builder(Material.BARRIER, "gui.common.close").build(), (p, c) -> p.closeInventory());
    }
}
