/*
 * Lists up to 200 punishments from the backend, either active ones or recent ones depending on a
 * toggle, 36 to a page. A null entries field means the list is not loaded, so build shows a clock
 * and asks the backend, and the callback stores the list and refreshes. Toggling the mode or
 * revoking an entry sets entries back to null to force a new load. A plain click opens the
 * target's profile, and shift-left-click on an active entry revokes it when the clicker has
 * permission.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Sounds;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Server-wide punishment overview: active punishments or the recent ones. */
public final class PunishmentsMenu extends Menu {

    /**
     * Four rows of nine, filling slots 9 to 44.
     */
    private static final int PAGE_SIZE = 36;

    private boolean activeOnly = true;
    private List<Punishment> entries;
    private int page;

    public PunishmentsMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 6; }
    @Override protected String titleKey() { return "gui.punishments.title"; }

    @Override
    protected void build() {
        footer();
        set(4, builder(Material.ANVIL, "gui.punishments.plate",
                t("mode", raw(activeOnly ? "gui.punishments.mode-active" : "gui.punishments.mode-recent"))).build());
        set(47, builder(activeOnly ? Material.IRON_BARS : Material.BOOK,
                "gui.punishments.toggle").build(), (p, c) -> {
            activeOnly = !activeOnly;
            // Clearing the list and the page makes the next build load the other mode from its
            // first page.
            entries = null;
            page = 0;
            Sounds.click(p);
            refresh();
        });

        if (entries == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.punishments(activeOnly, 200), list -> {
                entries = list;
                refresh();
            });
            return;
        }
        if (entries.isEmpty()) {
            set(22, item(Material.LIME_DYE, "gui.punishments.empty"));
        }
        long now = System.currentTimeMillis();
        // Ceiling division: 37 entries make 2 pages, and an empty list still counts as one page.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Brings the page back in range when a reload returns fewer entries, for example after a
        // revoke.
        page = Math.min(page, pages - 1);
        for (int i = 0; i < PAGE_SIZE && (page * PAGE_SIZE + i) < entries.size(); i++) {
            Punishment pu = entries.get(page * PAGE_SIZE + i);
            set(9 + i, HistoryMenu.describe(panel, pu, now, true).build(), (p, c) -> {
                // Shift-click an active record to revoke right here; a plain
                // click opens the target's profile.
                if (c.isShiftClick() && c.isLeftClick() && pu.active(System.currentTimeMillis())
                        && backend.can(p, Action.PUNISH_REVOKE)) {
                    // Once the revoke is reported, entries is cleared so the refresh loads the
                    // list again.
                    sayLater(backend.revoke(p, pu, "lifted from the overview"), () -> {
                        entries = null;
                        if (p.isOnline()) refresh();
                    });
                    return;
                }
                Sounds.click(p);
                go(new ProfileMenu(panel, backend, p, new Records.PlayerRef(pu.target(), pu.targetName()),
                        () -> new PunishmentsMenu(panel, backend, p, back).open()));
            });
        }
        if (page > 0) {
            set(48, item(Material.SPECTRAL_ARROW, "gui.common.prev"), (p, c) -> { page--; refresh(); });
        }
        if (page < pages - 1) {
            set(50, item(Material.SPECTRAL_ARROW, "gui.common.next"), (p, c) -> { page++; refresh(); });
        }
    }
}
