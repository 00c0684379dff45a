/*
 * Shows one player's profile as a five-row chest menu whose contents depend on whether the profile
 * data has loaded. The first build finds data null, so it shows a loading head and the footer and
 * calls reload; the load callback stores the result and calls refresh, and the next build draws
 * the full view. That view fills one shared tag array from the data, lays out live actions through
 * live so they are greyed out while the target is offline, and links to sub-menus whose back
 * action opens a new ProfileMenu. The freeze, game mode and revoke actions reload the data
 * afterwards so the plate and glow show the new state.
 */
package link.systemlukas.staffpanel.gui;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;
import link.systemlukas.staffpanel.util.TimeFormat;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Central profile view for one player. The profile data loads asynchronously;
 * actions that need the target online are greyed out otherwise. Layout: player
 * head at the top, live actions below it, then inventories, alts, chat log and
 * notes, and finally the punishment actions.
 */
public final class ProfileMenu extends Menu {

    private final Records.PlayerRef ref;
    /**
     * Null until the first profile load completes, and build treats null as the signal to show the
     * loading state and start that load.
     */
    private Records.ProfileData data;

    public ProfileMenu(Panel panel, PanelBackend backend, Player viewer, Records.PlayerRef ref, Runnable back) {
        super(panel, backend, viewer, back);
        this.ref = ref;
    }

    @Override protected int rows() { return 5; }
    @Override protected String titleKey() { return "gui.profile.title"; }

    /**
     * Leaves data in place, so the current view stays visible until the callback stores the new
     * profile and refresh rebuilds.
     */
    private void reload() {
        load(backend.profile(ref), d -> { this.data = d; refresh(); });
    }

    @Override
    protected void build() {
        if (data == null) {
            set(4, backend.head(ref.uuid(), ref.name())
                    .name(panel.msg().plain("gui.profile.loading", t("name", ref.name()))).build());
            footer();
            reload();
            return;
        }
        // The revoke handlers capture this snapshot, so they act on the ban or mute shown when the
        // tile was built, even if a later reload replaces data.
        Records.ProfileData d = data;
        // Read once so every "ago" and "left" text in this build is measured from the same
        // instant.
        long now = System.currentTimeMillis();
        // Goes through Messages.markup rather than t so its colour tags are parsed; a null world
        // or game mode is shown as "-".
        String state = d.online()
                ? "<#34D399>online</#34D399>"
                : "<#8B93A7>offline, last seen " + TimeFormat.ago(d.lastSeen(), now) + " ago</#8B93A7>";
        // Every tile in this build receives the same array, so any message key can use any of
        // these placeholders.
        var tags = new TagResolver[]{
                t("name", ref.name()),
                Messages.markup("state", state),
                t("playtime", TimeFormat.playtime(d.playtimeMillis())),
                t("first", TimeFormat.date(d.firstSeen())),
                t("world", d.world() == null ? "-" : d.world()),
                t("ping", d.pingMs()),
                t("mode", d.gameMode() == null ? "-" : d.gameMode()),
                t("warnings", d.warnings()),
                t("punishments", d.punishments()),
                t("notes", d.notes()),
                t("alts", d.alts()),
                Messages.markup("ban", d.activeBan() == null ? "<#8B93A7>none"
                        : "<#F43F5E>" + describe(d.activeBan(), now)),
                Messages.markup("mute", d.activeMute() == null ? "<#8B93A7>none"
                        : "<#F43F5E>" + describe(d.activeMute(), now)),
                Messages.markup("frozen", d.frozen() ? "<#7DD3FC>yes" : "<#8B93A7>no"),
                Messages.markup("immune", d.immune() ? "<#F5A524>yes" : "<#8B93A7>no")
        };

        // Center head with status lore.
        set(4, backend.head(ref.uuid(), ref.name())
                .name(panel.msg().plain("gui.profile.plate.name", tags))
                .lore(panel.msg().plainList("gui.profile.plate.lore", tags)).build());

        // Row 2: live actions (gated on online state).
        boolean on = d.online();
        // The handler runs only when the target is online; otherwise live replaces it with a
        // denied sound.
        live(10, Action.PLAYERS_TELEPORT, Material.ENDER_PEARL, "gui.profile.tp", tags, on,
                (p, c) -> say(backend.teleportTo(p, ref)));
        live(11, Action.PLAYERS_TELEPORTHERE, Material.ENDER_EYE, "gui.profile.bring", tags, on,
                (p, c) -> say(backend.teleportHere(p, ref)));
        // Spectating closes the clicker's inventory before the backend call.
        live(12, Action.PLAYERS_SPECTATE, Material.SPYGLASS, "gui.profile.spectate", tags, on,
                (p, c) -> { p.closeInventory(); say(backend.spectate(p, ref)); });
        // Freeze and game mode reload afterwards because the plate shows both and the freeze tile
        // glows while frozen. The change runs on the target's scheduler a tick later, so the
        // reload waits two ticks.
        live(13, Action.PLAYERS_FREEZE, Material.BLUE_ICE, "gui.profile.freeze", tags, on,
                (p, c) -> { say(backend.toggleFreeze(p, ref)); panel.sched().entityLater(p, this::reload, 2L); });
        live(14, Action.PLAYERS_HEAL, Material.GLISTERING_MELON_SLICE, "gui.profile.heal", tags, on,
                (p, c) -> say(backend.heal(p, ref)));
        live(15, Action.PLAYERS_FEED, Material.COOKED_BEEF, "gui.profile.feed", tags, on,
                (p, c) -> say(backend.feed(p, ref)));
        live(16, Action.PLAYERS_GAMEMODE, Material.GRASS_BLOCK, "gui.profile.gamemode", tags, on,
                (p, c) -> { say(backend.cycleGameMode(p, ref)); panel.sched().entityLater(p, this::reload, 2L); });

        // Row 3: inventories + clear, alts, chat log, notes count.
        live(19, Action.INVENTORY_VIEW, Material.CHEST, "gui.profile.inventory", tags, on,
                (p, c) -> go(new InventoryMenu(panel, backend, p, ref, false, c.isShiftClick(),
                        () -> new ProfileMenu(panel, backend, p, ref, back).open())));
        // Differs from the inventory tile only in the action, the icon and the true flag; the
        // shift state of the click is passed through as well.
        live(20, Action.ENDERCHEST_VIEW, Material.ENDER_CHEST, "gui.profile.ender", tags, on,
                (p, c) -> go(new InventoryMenu(panel, backend, p, ref, true, c.isShiftClick(),
                        () -> new ProfileMenu(panel, backend, p, ref, back).open())));
        // Shift-click acts as the confirmation, so a plain click only sends the confirm hint and
        // plays the denied sound, and nothing is cleared.
        live(21, Action.PLAYERS_CLEAR, Material.LAVA_BUCKET, "gui.profile.clear", tags, on, (p, c) -> {
            if (!c.isShiftClick()) {
                p.sendMessage(panel.msg().chat("gui.profile.clear-confirm"));
                Sounds.denied(p);
                return;
            }
            say(backend.clearInventory(p, ref));
        });
        // Alts, chat log and notes use tile rather than live, so they stay usable while the target
        // is offline.
        tile(23, Action.PLAYERS_ALTS, item(Material.LEAD, "gui.profile.alts", tags),
                (p, c) -> go(new AltsMenu(panel, backend, p, ref,
                        () -> new ProfileMenu(panel, backend, p, ref, back).open())));
        tile(24, Action.CHAT_LOG, item(Material.WRITTEN_BOOK, "gui.profile.chatlog", tags),
                (p, c) -> go(new ChatLogMenu(panel, backend, p, ref,
                        () -> new ProfileMenu(panel, backend, p, ref, back).open())));
        // Clamps the stack size to 1–64 because a count of zero still needs one item: 0 notes
        // shows 1, and 100 notes shows 64.
        tile(25, Action.NOTES_VIEW, builder(Material.OAK_SIGN, "gui.profile.notes", tags)
                .amount(Math.max(1, Math.min(64, d.notes()))).build(),
                (p, c) -> go(new NotesMenu(panel, backend, p, ref,
                        () -> new ProfileMenu(panel, backend, p, ref, back).open())));

        // Row 4: punishment actions.
        Runnable here = () -> new ProfileMenu(panel, backend, viewer, ref, back).open();
        // Passes no action here because PunishMenu checks a permission for each punishment type;
        // these punishment sub-menus return through here, which reopens a new profile for viewer.
        tile(28, null, item(Material.NETHERITE_SWORD, "gui.profile.punish", tags),
                (p, c) -> go(new PunishMenu(panel, backend, p, ref, here)));
        tile(29, Action.PUNISH_HISTORY,
                builder(Material.BOOK, "gui.profile.history", tags).amount(Math.max(1, Math.min(64, d.punishments()))).build(),
                (p, c) -> go(new HistoryMenu(panel, backend, p, ref, false, here)));
        tile(30, Action.PUNISH_HISTORY,
                builder(Material.GOLD_NUGGET, "gui.profile.warnings", tags).amount(Math.max(1, Math.min(64, d.warnings()))).build(),
                (p, c) -> go(new HistoryMenu(panel, backend, p, ref, true, here)));
        // The unban tile appears only while a ban is active; after the backend reports its result,
        // reload fetches the profile so the tile and plate update.
        if (d.activeBan() != null) {
            tile(32, Action.PUNISH_REVOKE, builder(Material.BARRIER, "gui.profile.unban", tags).glow(true).build(),
                    (p, c) -> sayLater(backend.revoke(p, d.activeBan(), "lifted from the panel"), this::reload));
        }
        if (d.activeMute() != null) {
            tile(33, Action.PUNISH_REVOKE, builder(Material.MILK_BUCKET, "gui.profile.unmute", tags).glow(true).build(),
                    (p, c) -> sayLater(backend.revoke(p, d.activeMute(), "lifted from the panel"), this::reload));
        }

        footer();
    }

    /**
     * For an offline target it swaps in grey dye with an offline note and a handler that only
     * plays the denied sound, but it still passes the action to tile.
     */
    private void live(int slot, Action need, Material m, String key, TagResolver[] tags,
                      boolean online, Menu.Handler h) {
        if (!online) {
            tile(slot, need, builder(Material.GRAY_DYE, key, tags)
                    .line(panel.msg().plain("gui.profile.offline-note")).build(),
                    (p, c) -> Sounds.denied(p));
            return;
        }
        Items.Builder b = builder(m, key, tags);
        // Finds the freeze tile by its key suffix and makes it glow while the loaded profile says
        // the target is frozen.
        if (key.endsWith("freeze") && data != null && data.frozen()) b.glow(true);
        tile(slot, need, b.build(), h);
    }

    /**
     * Appends the remaining time only for non-permanent punishments, giving the label followed by
     * "(… left)" with the formatted duration; a permanent one shows the bare label.
     */
    private static String describe(Punishment p, long now) {
        return p.label() + (p.permanent() ? "" : " (" + DurationParser.format(p.remaining(now)) + " left)");
    }
}
