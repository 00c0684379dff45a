/*
 * Lists reports as a paged grid of 36 tiles with a cycling filter. The first build shows a loading
 * tile and fetches up to 200 reports through load. The callback caches them in all and refreshes,
 * and later builds only filter and page that cache until reload clears it. Each tile opens
 * ReportDetailMenu, or shift-claims an OPEN report when the clicker has REPORTS_CLAIM. Both paths
 * return through a new ReportsMenu, which starts again at ACTIVE, page 0 and a fresh fetch.
 * iconFor and tags are static so ReportDetailMenu can share them.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;
import link.systemlukas.staffpanel.util.TimeFormat;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Reports queue with filters (active / open / mine / resolved), paging and
 * shift-claim.
 */
public final class ReportsMenu extends Menu {

    /**
     * Declaration order is the cycle order of the filter button: ACTIVE, OPEN, MINE, RESOLVED,
     * then back to ACTIVE.
     */
    private enum Filter { ACTIVE, OPEN, MINE, RESOLVED }

    /**
     * Null means not loaded yet; the reload tile sets it back to null to force a new fetch.
     */
    private List<Report> all;
    private Filter filter = Filter.ACTIVE;
    /**
     * Zero-based and clamped on every build, so it can be left too high safely between builds.
     */
    private int page;

    public ReportsMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 6; }
    @Override protected String titleKey() { return "gui.reports.title"; }

    /**
     * Closed reports always get a gray dye. Otherwise the icon comes from the first configured
     * category whose id matches, and PAPER is used when none matches.
     */
    static Material iconFor(Settings cfg, Report r) {
        if (r.closed()) return Material.GRAY_DYE;
        return cfg.categories.stream().filter(c -> c.id().equals(r.category()))
                .map(c -> Settings.iconOr(c.icon(), Material.PAPER))
                .findFirst().orElse(Material.PAPER);
    }

    /**
     * status is inserted as markup so its colour applies, while every other value is plain text.
     * The claimer name and resolution are escaped, so tags typed into them show literally instead
     * of styling the lore. An unconfigured category shows its raw id; an empty reason and a null
     * world show as "-".
     */
    static TagResolver[] tags(Panel panel, Report r, long now) {
        String status = switch (r.status()) {
            case OPEN -> "<#FBBF24>OPEN";
            case CLAIMED -> "<#7DD3FC>claimed by " + MiniMessage.miniMessage().escapeTags(r.claimedByName());
            case RESOLVED -> "<#34D399>resolved"
                    + (r.resolution() == null ? "" : ": " + MiniMessage.miniMessage().escapeTags(r.resolution()));
        };
        String catName = panel.cfg().categories.stream().filter(c -> c.id().equals(r.category()))
                .map(Settings.Category::name).findFirst().orElse(r.category());
        return new TagResolver[]{
                Messages.text("id", r.id()),
                Messages.text("reporter", r.reporterName()),
                Messages.text("target", r.targetName()),
                Messages.text("category", catName),
                Messages.text("reason", r.reason().isEmpty() ? "-" : r.reason()),
                Messages.text("age", TimeFormat.ago(r.createdAt(), now)),
                Messages.markup("status", status),
                Messages.text("world", r.world() == null ? "-" : r.world())
        };
    }

    @Override
    protected void build() {
        footer();
        set(4, builder(Material.WRITABLE_BOOK, "gui.reports.plate",
                t("filter", raw("gui.reports.filter-" + filter.name().toLowerCase()))).build());

        if (all == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.reports(null, 200), list -> {
                all = list;
                refresh();
            });
            return;
        }

        // OPEN excludes claimed reports while ACTIVE includes them. MINE compares against the
        // menu's viewer, not the clicker, and skips closed reports.
        List<Report> shown = new java.util.ArrayList<>(all.stream().filter(r -> switch (filter) {
            case ACTIVE -> !r.closed();
            case OPEN -> r.status() == Report.Status.OPEN;
            case MINE -> viewer.getUniqueId().equals(r.claimedBy()) && !r.closed();
            case RESOLVED -> r.closed();
        }).toList());

        long now = System.currentTimeMillis();
        // Ceiling division with a floor of one: 0 reports give 1 page, 36 give 1, and 37 give 2.
        int pages = Math.max(1, (shown.size() + 35) / 36);
        // Keeps the page in range when the list shrinks, for example after a reload: page 2 with
        // only 40 matching reports becomes page 1.
        page = Math.min(page, pages - 1);
        if (shown.isEmpty()) set(22, item(Material.LIME_DYE, "gui.reports.empty"));

        // Entry i of a page shows shown[page*36 + i] in slot 9 + i, so slots 9 to 44. On page 1
        // with 40 reports, i runs from 0 to 3 and covers indexes 36 to 39.
        for (int i = 0; i < 36 && page * 36 + i < shown.size(); i++) {
            Report r = shown.get(page * 36 + i);
            TagResolver[] tg = tags(panel, r, now);
            Items.Builder b = Items.of(iconFor(panel.cfg(), r))
                    .name(panel.msg().plain("gui.reports.entry.name", tg))
                    .lore(panel.msg().plainList("gui.reports.entry.lore", tg))
                    .glow(r.status() == Report.Status.OPEN);
            set(9 + i, b.build(), (p, c) -> {
                // Shift-claim needs the report to have been OPEN when the tile was built, and the
                // clicker must hold the claim action. Any other click, including a shift click
                // without permission, opens the detail menu.
                if (c.isShiftClick() && r.status() == Report.Status.OPEN
                        && backend.can(p, Action.REPORTS_CLAIM)) {
                    sayLater(backend.claimReport(p, r), () -> new ReportsMenu(panel, backend, p, back).open());
                    return;
                }
                Sounds.click(p);
                go(new ReportDetailMenu(panel, backend, p, r,
                        () -> new ReportsMenu(panel, backend, p, back).open()));
            });
        }

        set(47, builder(Material.HOPPER, "gui.reports.filter",
                t("filter", raw("gui.reports.filter-" + filter.name().toLowerCase()))).build(),
                (p, c) -> {
                    // Advances to the next filter and wraps after the last one; page resets
                    // because the new filter may have fewer pages.
                    filter = Filter.values()[(filter.ordinal() + 1) % Filter.values().length];
                    page = 0;
                    Sounds.click(p);
                    refresh();
                });
        // Previous and next tiles appear only when that page exists; refresh rebuilds and clamps
        // again.
        if (page > 0) set(48, item(Material.SPECTRAL_ARROW, "gui.common.prev"),
                (p, c) -> { page--; refresh(); });
        if (page < pages - 1) set(50, item(Material.SPECTRAL_ARROW, "gui.common.next"),
                (p, c) -> { page++; refresh(); });
        set(51, item(Material.ENDER_EYE, "gui.common.reload"),
                (p, c) -> { all = null; refresh(); });
    }
}
