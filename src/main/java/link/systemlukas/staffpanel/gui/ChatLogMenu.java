/*
 * Shows a player's recent chat in a six-row menu. The backend is asked for up to 36 lines for the
 * player's uuid, and each line becomes a paper item in slots 9 to 44, named by its clock time. A
 * loading clock sits at slot 22 until the load callback stores the list and refreshes.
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

/** Recent chat lines of one player. */
public final class ChatLogMenu extends Menu {
    private final Records.PlayerRef ref;
    /**
     * Null means not loaded, and it is filled once by the load callback.
     */
    private List<Records.ChatLine> lines;

    public ChatLogMenu(Panel panel, PanelBackend backend, Player viewer, Records.PlayerRef ref, Runnable back) {
        super(panel, backend, viewer, back);
        this.ref = ref;
    }

    @Override protected int rows() { return 6; }
    @Override protected String titleKey() { return "gui.chatlog.title"; }

    @Override
    protected void build() {
        // The footer and plate are drawn before the loading check, so they show during loading
        // too.
        footer();
        set(4, backend.head(ref.uuid(), ref.name())
            .name(panel.msg().plain("gui.chatlog.plate.name", t("name", ref.name()))).build());

        if (lines == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.chatLog(ref.uuid(), 36), list -> { lines = list; refresh(); });
            return;
        }
        if (lines.isEmpty()) set(22, item(Material.STRUCTURE_VOID, "gui.chatlog.empty"));

        // The cap of 36 matches both the requested count and the 36 slots from 9 to 44.
        for (int i = 0; i < lines.size() && i < 36; i++) {
            Records.ChatLine l = lines.get(i);
            List<Component> lore = new ArrayList<>();
            // The message is escaped and then parsed, so markup typed by the player shows
            // literally. Long messages split into lore lines of width 36.
            for (String part : wrap(l.message(), 36))
                lore.add(Messages.parse("<white>" + MiniMessage.miniMessage().escapeTags(part)));
            // A blank line separates the message from the localized world line, and a null world
            // shows as a dash.
            lore.add(Component.empty());
            lore.addAll(panel.msg().plainList("gui.chatlog.entry.lore",
                t("world", l.world() == null ? "-" : l.world())));

            set(9 + i, Items.of(Material.PAPER)
                .name(panel.msg().plain("gui.chatlog.entry.name", t("time", TimeFormat.clock(l.ts()))))
                .lore(lore).build());
        }
    }
}
