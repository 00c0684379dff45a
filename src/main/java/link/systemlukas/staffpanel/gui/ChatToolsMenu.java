/*
 * Controls global chat settings in a four-row menu. The current slowmode and mute state are read
 * from the backend on every build, and refreshTicks returns 40 for this menu. Slowmode off, up to
 * four configured presets, clear and mute are drawn through tile with their Action. Each click
 * reports the backend's result with say, and slowmode and mute clicks also refresh.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Chat slowmode, clearing and muting. */
public final class ChatToolsMenu extends Menu {
    public ChatToolsMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 4; }
    @Override protected String titleKey() { return "gui.chat.title"; }
    @Override protected int refreshTicks() { return 40; }

    @Override
    protected void build() {
        // A snapshot taken once per build. The mute handler sends the negation of this snapshot,
        // so it flips the state as drawn.
        Records.ToolsState s = backend.tools();
        set(4, builder(Material.OAK_SIGN, "gui.chat.plate",
            t("slowmode", s.slowmodeSeconds()),
            Messages.markup("muted", s.chatMuted() ? "<#F43F5E>muted" : "<#34D399>open")).build());

        // Slowmode presets, never a free-typed duration.
        List<Integer> presets = panel.cfg().slowmodePresets;
        // The off tile glows when the current slowmode is zero.
        tile(10, Action.CHAT_SLOWMODE, builder(Material.LIME_DYE, "gui.chat.slow-off")
            .glow(s.slowmodeSeconds() == 0).build(), (p, c) -> { say(backend.setSlowmode(p, 0)); refresh(); });
        // Presets past the fourth are ignored, and the others fill slots 11 to 14 in config order.
        for (int i = 0; i < presets.size() && i < 4; i++) {
            int sec = presets.get(i);
            // The stack size shows the seconds, capped at 64: a 30-second preset shows 30, and 120
            // shows 64. A tile glows when its preset equals the current slowmode.
            tile(11 + i, Action.CHAT_SLOWMODE, builder(Material.CLOCK, "gui.chat.slow", t("seconds", sec))
                .amount(Math.min(64, sec)).glow(s.slowmodeSeconds() == sec).build(),
                (p, c) -> { say(backend.setSlowmode(p, sec)); refresh(); });
        }

        // Clearing does not refresh, because the clear click handler calls only say.
        tile(21, Action.CHAT_CLEAR, item(Material.WATER_BUCKET, "gui.chat.clear"), (p, c) -> say(backend.clearChat(p)));
        tile(23, Action.CHAT_MUTE,
            builder(s.chatMuted() ? Material.MILK_BUCKET : Material.NOTE_BLOCK, "gui.chat.mute")
                .glow(s.chatMuted()).build(),
            (p, c) -> { Sounds.click(p); say(backend.setChatMuted(p, !s.chatMuted())); refresh(); });
        set(25, item(Material.WRITABLE_BOOK, "gui.chat.staffchat"));
        footer();
    }
}
