/*
 * Lists one player's punishments, or only their warnings, in a six-row menu with 36 per page in
 * slots 9 to 44. The history is fetched once through load, and with warningsOnly the callback
 * keeps only WARN entries. Each entry is drawn by the static describe, whose icon comes from
 * iconFor. Right-click files an appeal when the viewer may, and shift-left-click revokes an active
 * entry. Either path then opens a new HistoryMenu, so the list is fetched again.
 */
package link.systemlukas.staffpanel.gui;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;
import link.systemlukas.staffpanel.util.TimeFormat;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** One player's punishment history, or only their warnings; active entries glow. */
public final class HistoryMenu extends Menu {
    private final Records.PlayerRef ref;
    /**
     * Chooses both the title key and the WARN filter applied when the list arrives.
     */
    private final boolean warningsOnly;
    /**
     * Null until loaded, then holds the filtered copy.
     */
    private List<Punishment> entries;
    private int page;

    public HistoryMenu(Panel panel, PanelBackend backend, Player viewer,
                       Records.PlayerRef ref, boolean warningsOnly, Runnable back) {
        super(panel, backend, viewer, back);
        this.ref = ref;
        this.warningsOnly = warningsOnly;
    }

    @Override protected int rows() { return 6; }
    @Override protected String titleKey() {
        return warningsOnly ? "gui.history.title-warnings" : "gui.history.title";
    }

    /**
     * Lasting kinds turn grey once they are no longer active at now, and one-time kinds keep their
     * colour. The switch has no default, so it compiles only while these four cases cover every
     * PunishmentKind.
     */
    static Material iconFor(Punishment p, long now) {
        // Lasting punishments that are no longer in force are shown grey.
        if (p.kind().lasting() && !p.active(now)) return Material.GRAY_CONCRETE;
        return switch (p.kind()) {
            case BAN -> Material.RED_CONCRETE;
            case MUTE -> Material.ORANGE_CONCRETE;
            case WARN -> Material.YELLOW_CONCRETE;
            case KICK -> Material.LIGHT_BLUE_CONCRETE;
        };
    }

    static Items.Builder describe(Panel panel, Punishment p, long now, boolean withTarget) {
        // Checked in order: revoked first, with its reason if one exists; then one-time for
        // non-lasting kinds; then active, with time left unless permanent; and expired otherwise.
        String status = p.revoked() ? "<#8B93A7>lifted by " + p.revokedBy()
                + (p.revokeReason() == null ? "" : " (" + p.revokeReason() + ")")
            : !p.kind().lasting() ? "<#8B93A7>one-time"
            : p.active(now) ? "<#F43F5E>ACTIVE"
                + (p.permanent() ? "" : ", " + DurationParser.format(p.remaining(now)) + " left")
            : "<#8B93A7>expired";
        // One resolver set feeds both the name and the lore templates. Duration is the total span,
        // expiresAt minus createdAt: an entry created at 0 that expires at 3,600,000 ms formats a
        // span of 3,600,000 ms, whatever time remains.
        TagResolver[] tags = {
            Messages.text("label", p.label()),
            Messages.text("target", p.targetName()),
            Messages.text("reason", p.reason()),
            Messages.text("by", p.actorName()),
            Messages.text("date", TimeFormat.date(p.createdAt())),
            Messages.text("duration", p.permanent() ? "permanent"
                : DurationParser.format(p.expiresAt() - p.createdAt())),
            Messages.markup("status", status),
            Messages.text("appeal", p.appealNote() == null ? "-" : p.appealNote()),
            Messages.text("id", p.id()),
            Messages.text("server", p.server() == null ? "-" : p.server())
        };
        // Active entries glow, and withTarget picks a name template that can include the target.
        return Items.of(iconFor(p, now))
            .name(panel.msg().plain(withTarget ? "gui.history.entry-target.name" : "gui.history.entry.name", tags))
            .lore(panel.msg().plainList("gui.history.entry.lore", tags))
            .glow(p.active(now));
    }

    @Override
    protected void build() {
        footer();
        set(4, backend.head(ref.uuid(), ref.name())
            .name(panel.msg().plain("gui.history.plate.name", t("name", ref.name())))
            .lore(panel.msg().plainList("gui.history.plate.lore")).build());

        if (entries == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.history(ref.uuid()), list -> {
                // Wrapped in a new ArrayList, so the field holds a separate list whether or not it
                // was filtered.
                entries = new ArrayList<>(warningsOnly
                    ? list.stream().filter(p -> p.kind() == PunishmentKind.WARN).toList()
                    : list);
                refresh();
            });
            return;
        }
        // Returns early, so an empty history shows no entries or page buttons.
        if (entries.isEmpty()) {
            set(22, builder(Material.LIME_DYE, "gui.history.clean").build());
            return;
        }

        long now = System.currentTimeMillis();
        // Ceiling division: 36 entries give 1 page and 37 give 2. An empty list never gets here,
        // so the count is at least one.
        int pages = (entries.size() + 35) / 36;
        // Clamps the kept page index against the current page count.
        page = Math.min(page, pages - 1);
        for (int i = 0; i < 36 && page * 36 + i < entries.size(); i++) {
            Punishment p = entries.get(page * 36 + i);
            set(9 + i, describe(panel, p, now, false).build(), (pl, c) -> {
                // Right-click with appeal permission wins first. A right-click without permission
                // falls through to the click sound.
                if (c.isRightClick() && backend.can(pl, Action.PUNISH_APPEAL)) {
                    // The answer and the cancel path both open a new HistoryMenu instead of this
                    // instance, which drops the cached entries so they are fetched again.
                    panel.prompts().ask(pl, "prompt.appeal", text -> sayLater(backend.appeal(pl, p, text),
                        () -> new HistoryMenu(panel, backend, pl, ref, warningsOnly, back).open()),
                        () -> new HistoryMenu(panel, backend, pl, ref, warningsOnly, back).open());
                } else if (c.isShiftClick() && c.isLeftClick() && p.active(System.currentTimeMillis())) {
                    // The active check in the condition above uses the time of the click, not the
                    // build's now, so an entry that expired after drawing is not revoked.
                    sayLater(backend.revoke(pl, p, "lifted from history"),
                        () -> new HistoryMenu(panel, backend, pl, ref, warningsOnly, back).open());
                } else {
                    Sounds.click(pl);
                }
            });
        }

        if (page > 0) set(48, item(Material.SPECTRAL_ARROW, "gui.common.prev"), (p, c) -> { page--; refresh(); });
        if (page < pages - 1) set(50, item(Material.SPECTRAL_ARROW, "gui.common.next"), (p, c) -> { page++; refresh(); });
    }
}
