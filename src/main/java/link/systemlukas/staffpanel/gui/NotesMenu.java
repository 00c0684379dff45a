/*
 * Shows one player's staff notes in a five-row menu, loading them asynchronously. The first build
 * shows a loading placeholder and starts the load; the load's callback stores the list and
 * rebuilds. Adding a note through a chat prompt, or deleting one by right-click, opens a new
 * NotesMenu whose null list forces a fresh load.
 */
package link.systemlukas.staffpanel.gui;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.TimeFormat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Per-player notes: read, add and delete staff notes. */
public final class NotesMenu extends Menu {

    private final Records.PlayerRef ref;
    /**
     * Null means not yet loaded; once set, it is reused on every refresh of this instance.
     */
    private List<Records.Note> notes;

    public NotesMenu(Panel panel, PanelBackend backend, Player viewer, Records.PlayerRef ref, Runnable back) {
        super(panel, backend, viewer, back);
        this.ref = ref;
    }

    @Override protected int rows() { return 5; }

    @Override protected String titleKey() { return "gui.notes.title"; }

    @Override
    protected void build() {
        footer();
        set(4, backend.head(ref.uuid(), ref.name())
                .name(panel.msg().plain("gui.notes.plate.name", t("name", ref.name())))
                .build());

        // Both the prompt's answer and its cancel open a fresh menu, so the list is reloaded in
        // either case.
        tile(40, Action.NOTES_ADD, item(Material.WRITABLE_BOOK, "gui.notes.add"),
                (p, c) -> panel.prompts().ask(p, "prompt.note",
                        text -> sayLater(backend.addNote(p, ref, text),
                                () -> new NotesMenu(panel, backend, p, ref, back).open()),
                        () -> new NotesMenu(panel, backend, p, ref, back).open()));

        if (notes == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.notes(ref.uuid()), list -> { notes = list; refresh(); });
            return;
        }
        if (notes.isEmpty()) {
            set(22, item(Material.STRUCTURE_VOID, "gui.notes.empty"));
        }
        // At most 27 notes are shown, in slots 9 to 35; later entries are not displayed.
        for (int i = 0; i < notes.size() && i < 27; i++) {
            Records.Note n = notes.get(i);
            List<Component> lines = new ArrayList<>();
            // Note text is split by wrap() at width 38 and each line is escaped, so tags typed
            // into a note show as literal text rather than formatting.
            for (String l : wrap(n.text(), 38)) lines.add(Messages.parse("<white>" + MiniMessage.miniMessage().escapeTags(l)));
            lines.addAll(panel.msg().plainList("gui.notes.entry.lore",
                    t("by", n.authorName()), t("date", TimeFormat.date(n.createdAt()))));
            set(9 + i, Items.of(Material.PAPER)
                            .name(panel.msg().plain("gui.notes.entry.name", t("id", n.id())))
                            .lore(lines)
                            .build(),
                    (p, c) -> {
                        // A note is deleted only on a right-click by a viewer allowed
                        // NOTES_DELETE; any other click does nothing.
                        if (c.isRightClick() && backend.can(p, Action.NOTES_DELETE)) {
                            sayLater(backend.deleteNote(p, n),
                                    () -> new NotesMenu(panel, backend, p, ref, back).open());
                        }
                    });
        }
    }
}
