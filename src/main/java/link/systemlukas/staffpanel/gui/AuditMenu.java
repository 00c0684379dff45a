/*
 * Shows the audit log in a six-row menu, 36 entries per page in slots 9 to 44, each with an icon
 * picked from its action name. The list is fetched once through load and cached in a field. The
 * reload button clears that field, so the next build fetches the list again. The page index
 * survives a reload and is clamped against the new page count. Each entry's lore holds the
 * localized by, target and date lines, then its detail text wrapped at 36 with its tags escaped.
 */
package link.systemlukas.staffpanel.gui;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.TimeFormat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The audit log, 36 entries per page. */
public final class AuditMenu extends Menu {
    /**
     * Null until loaded, and reset to null by the reload button.
     */
    private List<Records.AuditEntry> entries;
    /**
     * Zero-based page index, kept across reloads and clamped in build.
     */
    private int page;

    public AuditMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 6; }
    @Override protected String titleKey() { return "gui.audit.title"; }

    /**
     * Actions not listed fall back to paper. The action must be non-null, because a switch on a
     * null String throws NullPointerException.
     */
    private static Material iconFor(String action) {
        return switch (action) {
            case "ban", "tempban", "ipban" -> Material.RED_CONCRETE;
            case "mute", "tempmute"        -> Material.ORANGE_CONCRETE;
            case "warn"                    -> Material.YELLOW_CONCRETE;
            case "kick"                    -> Material.LIGHT_BLUE_CONCRETE;
            case "revoke"                  -> Material.LIME_CONCRETE;
            case "freeze"                  -> Material.BLUE_ICE;
            case "inventory-edit"          -> Material.CHEST;
            case "maintenance", "broadcast", "slowmode", "clearchat", "mutechat"
                                           -> Material.OAK_SIGN;
            case "report-claim", "report-resolve" -> Material.WRITABLE_BOOK;
            default -> Material.PAPER;
        };
    }

    @Override
    protected void build() {
        footer();
        set(4, builder(Material.KNOWLEDGE_BOOK, "gui.audit.plate").build());

        if (entries == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.audit(180), list -> { entries = list; refresh(); });
            return;
        }
        if (entries.isEmpty()) set(22, item(Material.STRUCTURE_VOID, "gui.audit.empty"));

        // Ceiling division with a floor of one page: 0 or 36 entries give 1 page, and 37 give 2.
        int pages = Math.max(1, (entries.size() + 35) / 36);
        // Needed after a reload shrinks the list. For example, page 3 with 40 entries (2 pages)
        // becomes page 1.
        page = Math.min(page, pages - 1);
        for (int i = 0; i < 36 && page * 36 + i < entries.size(); i++) {
            Records.AuditEntry e = entries.get(page * 36 + i);
            List<Component> lore = new ArrayList<>(panel.msg().plainList("gui.audit.entry.lore",
                t("by", e.actorName()),
                t("target", e.targetName() == null ? "-" : e.targetName()),
                t("date", TimeFormat.date(e.ts()))));
            // Null detail counts as empty. Each piece is escaped before parsing, so markup stored
            // in the detail shows as literal text.
            for (String l : wrap(e.detail() == null ? "" : e.detail(), 36))
                lore.add(Messages.parse("<white>" + MiniMessage.miniMessage().escapeTags(l)));
            set(9 + i, Items.of(iconFor(e.action()))
                .name(panel.msg().plain("gui.audit.entry.name", t("action", e.action())))
                .lore(lore).build());
        }

        // Prev and next buttons appear only when a neighbouring page exists.
        if (page > 0) set(48, item(Material.SPECTRAL_ARROW, "gui.common.prev"), (p, c) -> { page--; refresh(); });
        if (page < pages - 1) set(50, item(Material.SPECTRAL_ARROW, "gui.common.next"), (p, c) -> { page++; refresh(); });
        set(47, item(Material.ENDER_EYE, "gui.common.reload"), (p, c) -> { entries = null; refresh(); });
    }
}
