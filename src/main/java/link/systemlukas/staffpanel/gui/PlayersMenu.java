/*
 * Lists online players in a six-row menu, 36 heads per page. The list is first filtered by a
 * case-insensitive name substring, then sorted by the chosen key. Page, sort and filter live in
 * this instance and survive refresh(). Clicking a head opens the profile menu with a back action
 * that builds a new roster, which resets to page one, name order and no filter.
 */
package link.systemlukas.staffpanel.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;
import link.systemlukas.staffpanel.util.TimeFormat;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Paged roster of online players, with sort, search, and per-row flags.
 */
public final class PlayersMenu extends Menu {

    /**
     * Thirty-six entries fill rows 1 to 4, slots 9 to 44.
     */
    private static final int PER_PAGE = 36;

    private int page;
    private enum Sort { NAME, PLAYTIME, PING }
    private Sort sort = Sort.NAME;
    private String filter = "";

    public PlayersMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 6; }

    @Override protected String titleKey() { return "gui.players.title"; }

    @Override protected int refreshTicks() { return 100; }

    @Override
    protected void build() {
        // The list is copied so that removeIf and sort never touch the list the backend returned.
        List<Records.PlayerEntry> all = new ArrayList<>(backend.onlinePlayers(viewer));
        if (!filter.isEmpty()) {
            all.removeIf(e -> !e.name().toLowerCase().contains(filter.toLowerCase()));
        }
        // Name sorts ascending; playtime and ping sort descending, so the longest-playing or
        // highest-ping players come first.
        Comparator<Records.PlayerEntry> comparator = switch (sort) {
            case NAME -> Comparator.comparing(e -> e.name().toLowerCase());
            case PLAYTIME -> Comparator.comparingLong(Records.PlayerEntry::playtimeMillis).reversed();
            case PING -> Comparator.comparingInt(Records.PlayerEntry::pingMs).reversed();
        };
        all.sort(comparator);

        // Ceiling division with a floor of one: 37 players give (37 + 35) / 36 = 2 pages, and 0
        // players still give 1.
        int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps the page when the list shrinks between refreshes, for example from page index 1
        // back to 0 once only 30 players remain.
        page = Math.min(page, pages - 1);

        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < all.size(); i++) {
            Records.PlayerEntry e = all.get(page * PER_PAGE + i);
            // Ping under 80 ms picks the first colour, under 180 ms the second, anything higher
            // the third.
            String pingColor = e.pingMs() < 80 ? "#34D399" : e.pingMs() < 180 ? "#FBBF24" : "#F43F5E";
            TagResolver[] tags = {t("name", e.name()),
                    Messages.markup("ping", "<" + pingColor + ">" + e.pingMs() + " ms</" + pingColor + ">"),
                    t("playtime", TimeFormat.playtime(e.playtimeMillis())),
                    t("world", e.world()),
                    t("mode", e.gameMode()),
                    Messages.markup("flags", flags(e))};
            Items.Builder b = backend.head(e.uuid(), e.name())
                    .name(panel.msg().plain("gui.players.entry.name", tags))
                    .lore(panel.msg().plainList("gui.players.entry.lore", tags));
            Records.PlayerRef ref = new Records.PlayerRef(e.uuid(), e.name());
            set(9 + i, b.build(), (p, c) -> {
                Sounds.click(p);
                go(new ProfileMenu(panel, backend, p, ref, () -> new PlayersMenu(panel, backend, p, back).open()));
            });
        }
        if (all.isEmpty()) {
            set(22, item(Material.STRUCTURE_VOID, "gui.players.empty"));
        }

        set(4, builder(Material.PLAYER_HEAD, "gui.players.plate",
                t("count", all.size()), t("page", page + 1), t("pages", pages)).build());

        footer();
        if (page > 0) {
            set(48, item(Material.SPECTRAL_ARROW, "gui.common.prev"), (p, c) -> { page--; Sounds.play(p, Sounds.PAGE, 0.5F, 1.0F); refresh(); });
        }
        if (page < pages - 1) {
            set(50, item(Material.SPECTRAL_ARROW, "gui.common.next"), (p, c) -> { page++; Sounds.play(p, Sounds.PAGE, 0.5F, 1.0F); refresh(); });
        }

        set(47, builder(Material.HOPPER, "gui.players.sort",
                        t("sort", raw("gui.players.sort-" + sort.name().toLowerCase())))
                .build(), (p, c) -> {
                    // Cycles NAME, PLAYTIME, PING and back to NAME, wrapping by the number of enum
                    // values.
                    sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
                    Sounds.click(p);
                    refresh();
                });
        set(51, builder(Material.NAME_TAG, "gui.players.search",
                        t("filter", filter.isEmpty() ? "-" : filter))
                .glow(!filter.isEmpty()).build(),
                (p, c) -> {
                    // Right-click always clears the filter, and shift-click clears it only when
                    // one is set. Any other click asks for a search term in chat, and cancelling
                    // reopens the menu with its state unchanged.
                    if (c.isRightClick() || (!filter.isEmpty() && c.isShiftClick())) {
                        filter = "";
                        refresh();
                    } else {
                        panel.prompts().ask(p, "prompt.search",
                                text -> { filter = text; open(); }, this::open);
                    }
                });
    }

    private String flags(Records.PlayerEntry e) {
        StringBuilder sb = new StringBuilder();
        if (e.staff()) sb.append("<#F5A524>★ staff</#F5A524> ");
        if (e.vanished()) sb.append("<#7DD3FC>vanished</#7DD3FC> ");
        if (e.frozen()) sb.append("<#7DD3FC>frozen</#7DD3FC> ");
        if (e.muted()) sb.append("<#F43F5E>muted</#F43F5E> ");
        // Each flag ends with a space that is trimmed at the end; with no flags, a single dash is
        // shown instead of an empty string.
        return sb.length() == 0 ? "<#8B93A7>-</#8B93A7>" : sb.toString().trim();
    }
}
