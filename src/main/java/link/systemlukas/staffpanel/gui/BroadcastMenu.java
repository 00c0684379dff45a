/*
 * Builds a broadcast in a five-row menu. Up to seven configured templates fill slots 10 to 16,
 * slot 22 prompts for custom text, and slot 29 cycles the mode through all BroadcastMode values in
 * order, wrapping at the end. The text and mode fields persist across refreshes, while the
 * prompt's answer and cancel both reopen this menu. Preview shows the parsed text only to the
 * clicking player. Send passes the text and mode to the backend, reports the result with say, and
 * closes the inventory.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;

import link.systemlukas.staffpanel.backend.BroadcastMode;
import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Server-wide announcement. Pick a template or type custom text, choose a mode,
 *  preview it to yourself, then send. */
public final class BroadcastMenu extends Menu {
    /**
     * Null until a template is clicked or text is typed. Preview and send are offered only when
     * the text is non-blank.
     */
    private String text;
    private BroadcastMode mode = BroadcastMode.CHAT;

    public BroadcastMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 5; }
    @Override protected String titleKey() { return "gui.broadcast.title"; }

    /**
     * Parses the text as MiniMessage markup, so it must only run while the text is non-null, and
     * build calls it only when ready.
     */
    private Component preview() { return MiniMessage.miniMessage().deserialize(text); }

    @Override
    protected void build() {
        set(4, builder(Material.BELL, "gui.broadcast.plate", t("mode", mode.name().toLowerCase())).build());

        List<Settings.Template> templates = panel.cfg().templates;
        // Templates past the seventh have no slot and are not shown. The one whose text matches
        // the current text glows.
        for (int i = 0; i < templates.size() && i < SLOTS.length; i++) {
            Settings.Template tpl = templates.get(i);
            set(SLOTS[i], builder(Material.PAPER, "gui.broadcast.template", t("name", tpl.name()))
                .line(Messages.noItalic(MiniMessage.miniMessage().deserialize(tpl.text())))
                .glow(tpl.text().equals(text)).build(), (p, c) -> { text = tpl.text(); Sounds.click(p); refresh(); });
        }

        set(22, builder(Material.WRITABLE_BOOK, "gui.broadcast.custom").build(), (p, c) ->
            panel.prompts().ask(p, "prompt.broadcast", typed -> { text = typed; open(); }, this::open));
        set(29, builder(Material.COMPARATOR, "gui.broadcast.mode", t("mode", mode.name().toLowerCase())).build(),
            (p, c) -> { mode = BroadcastMode.values()[(mode.ordinal() + 1) % BroadcastMode.values().length]; Sounds.click(p); refresh(); });

        // Blank or null text means not ready. The preview tile becomes a grey placeholder with a
        // null click handler, and the send tile is left out entirely.
        boolean ready = text != null && !text.isBlank();
        set(31, ready ? builder(Material.SPYGLASS, "gui.broadcast.preview").line(Messages.noItalic(preview())).build()
            : item(Material.GRAY_DYE, "gui.broadcast.nothing"), !ready ? null : (p, c) -> {
            switch (mode) {
                case CHAT -> p.sendMessage(preview());
                case TITLE -> p.showTitle(Title.title(preview(), Component.empty()));
                case ACTIONBAR -> p.sendActionBar(preview());
                // Modes other than these three give no preview.
                default -> {}
            }
        });

        if (ready) set(33, builder(Material.LIME_CONCRETE, "gui.broadcast.send", t("mode", mode.name().toLowerCase())).glow(true).build(), (p, c) -> {
            say(backend.broadcast(p, text, mode));
            p.closeInventory();
        });
        footer();
    }

    /**
     * Slots 10 to 16 are the middle of the second row.
     */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16};
}
