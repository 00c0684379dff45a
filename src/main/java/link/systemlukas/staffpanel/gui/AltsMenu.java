/*
 * Shows one player's possible alt accounts in a five-row menu, one head per alt, and each head
 * opens that alt's profile. The list is requested from the backend through load, and a loading
 * clock holds slot 22 until the callback stores the list and redraws. A click builds a ProfileMenu
 * whose back action opens a new AltsMenu for the same player, with a null list, so going back
 * fetches the alts again.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;
import link.systemlukas.staffpanel.util.TimeFormat;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Possible alt accounts of one player, each linked to its own profile. */
public final class AltsMenu extends Menu {
    private final Records.PlayerRef ref;
    /**
     * Null means not loaded yet, and build uses that to decide whether to draw the loading clock
     * and start the request.
     */
    private List<Records.AltEntry> alts;

    public AltsMenu(Panel panel, PanelBackend backend, Player viewer, Records.PlayerRef ref, Runnable back) {
        super(panel, backend, viewer, back);
        this.ref = ref;
    }

    @Override protected int rows() { return 5; }
    @Override protected String titleKey() { return "gui.alts.title"; }

    @Override
    protected void build() {
        footer();
        set(4, backend.head(ref.uuid(), ref.name())
            .name(panel.msg().plain("gui.alts.plate.name", t("name", ref.name())))
            .lore(panel.msg().plainList("gui.alts.plate.lore")).build());

        if (alts == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.alts(ref.uuid()), list -> { alts = list; refresh(); });
            return;
        }
        // An empty list still reaches the loop, which then draws nothing, so only the marker at
        // slot 22 shows.
        if (alts.isEmpty()) set(22, item(Material.LIME_DYE, "gui.alts.none"));

        long now = System.currentTimeMillis();
        // Entries use slots 9 to 35, so only the first 27 alts appear. With 30 alts, the last
        // three are not shown.
        for (int i = 0; i < alts.size() && i < 27; i++) {
            Records.AltEntry a = alts.get(i);
            Items.Builder b = backend.head(a.uuid(), a.name())
                .name(panel.msg().plain("gui.alts.entry.name", t("name", a.name())))
                .lore(panel.msg().plainList("gui.alts.entry.lore",
                    t("seen", TimeFormat.ago(a.lastSeen(), now)),
                    Messages.markup("banned", a.banned() ? "<#F43F5E>BANNED" : "<#34D399>clean")));
            Records.PlayerRef other = new Records.PlayerRef(a.uuid(), a.name());
            set(9 + i, b.build(), (p, c) -> {
                Sounds.click(p);
                go(new ProfileMenu(panel, backend, p, other, () ->
                    new AltsMenu(panel, backend, p, ref, back).open()));
            });
        }
    }
}
