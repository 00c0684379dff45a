/*
 * Renders the root dashboard from one `Summary` fetched on every build, so the 40-tick refresh
 * timer keeps the plate and counts current. Each tile goes through `tile`, which swaps in a locked
 * gray tile when the viewer lacks the tile's action. Clicking an unlocked tile opens a submenu
 * whose back callback builds a new dashboard. The quick toggles call the backend, report the
 * result, and redraw in place.
 */
package link.systemlukas.staffpanel.gui;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.backend.Summary;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.TpsGraph;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The dashboard — the panel's root screen. */
public final class MainMenu extends Menu {

    public MainMenu(Panel panel, PanelBackend backend, Player viewer) {
        // A null back means `footer` draws no back arrow. The bottom-left corner stays amber.
        super(panel, backend, viewer, null);
    }

    @Override protected int rows() { return 6; }

    @Override
    protected String titleKey() {
        // Demo backends get their own title key.
        return backend.demo() ? "gui.main.title-demo" : "gui.main.title";
    }

    /** Plate and tiles refresh every two seconds. */
    @Override protected int refreshTicks() { return 40; }

    @Override
    protected void build() {
        // This is fetched synchronously on every draw, including each timed refresh.
        Summary s = backend.summary(viewer);
        // Any band other than GOOD or OK falls through to red.
        String color = switch (TpsGraph.tpsBand(s.tps())) {
            case GOOD -> "#34D399";
            case OK -> "#FBBF24";
            default -> "#F43F5E";
        };
        // The TPS value is formatted to one decimal and wrapped in the band's color tag. The `tps`
        // placeholder therefore arrives already colored.
        var tpsTag = Messages.markup("tps", "<" + color + ">"
                + String.format("%.1f", s.tps()) + "</" + color + ">");
        // One shared resolver set is passed to the plate and every tile. Any of these lang entries
        // can use any of these placeholders.
        var common = new TagResolver[]{ t("server", s.serverName()),
                t("online", s.online()), t("max", s.maxPlayers()), tpsTag,
                t("mspt", String.format("%.1f", s.mspt())),
                t("reports", s.openReports()), t("mine", s.myClaimed()),
                t("staff", s.staffOnline()), t("bans", s.activeBans()),
                t("mutes", s.activeMutes()), t("viewer", viewer.getName()),
                t("slowmode", s.slowmode()),
                Messages.markup("state", s.maintenance() ? "<#FBBF24>ON" : "<#34D399>off"),
                Messages.markup("chatstate", s.chatMuted() ? "<#F43F5E>muted" : "<#34D399>open") };

        // ── plate: server pulse ──────────────────────────────────────────
        set(4, builder(Material.PLAYER_HEAD, "gui.main.plate", common)
                .owner(viewer).glow(false).build());

        // ── tiles ────────────────────────────────────────────────────────
        tile(19, Action.PLAYERS_VIEW,
                item(Material.PLAYER_HEAD, "gui.main.players", common),
                (p, c) -> { Sounds.click(p); go(new PlayersMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        // Going back builds a fresh dashboard instead of reusing this one, so it opens with new
        // data and its own timer. This menu's timer cancels itself once `isOpen` sees another
        // holder.
        tile(21, Action.MONITOR_VIEW,
                item(Material.CLOCK, "gui.main.monitor", common),
                (p, c) -> { Sounds.click(p); go(new MonitorMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        // the count rides the stack itself (clamped: 0 = illegal stack)
        tile(23, Action.REPORTS_VIEW,
                builder(Material.WRITABLE_BOOK, "gui.main.reports", common)
                        .amount(Math.max(1, Math.min(64, s.openReports())))
                        .glow(s.openReports() > 0).build(),
                (p, c) -> { Sounds.click(p); go(new ReportsMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        // Access to this tile is gated on the punishment-history action.
        tile(25, Action.PUNISH_HISTORY,
                item(Material.ANVIL, "gui.main.punishments", common),
                (p, c) -> { Sounds.click(p); go(new PunishmentsMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        tile(28, Action.STAFF_VIEW,
                item(Material.GOLDEN_HELMET, "gui.main.staff", common),
                (p, c) -> { Sounds.click(p); go(new StaffMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        // A null action skips the permission check, so this tile is never locked.
        tile(30, null,
                item(Material.COMMAND_BLOCK, "gui.main.tools", common),
                (p, c) -> { Sounds.click(p); go(new ToolsMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        tile(32, null,
                item(Material.OAK_SIGN, "gui.main.chat", common),
                (p, c) -> { Sounds.click(p); go(new ChatToolsMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        tile(34, Action.AUDIT_VIEW,
                item(Material.KNOWLEDGE_BOOK, "gui.main.audit", common),
                (p, c) -> { Sounds.click(p); go(new AuditMenu(panel, backend, p,
                        () -> new MainMenu(panel, backend, p).open())); });

        // ── quick toggles ────────────────────────────────────────────────
        tile(47, Action.STAFFMODE_USE,
                builder(s.staffMode() ? Material.LIME_DYE : Material.GRAY_DYE,
                        "gui.main.staffmode", common)
                        .glow(s.staffMode()).build(),
                (p, c) -> { say(backend.toggleStaffMode(p)); refresh(); });
        // The vanish state decides both the icon and the glow. After toggling, `refresh` redraws
        // from a fresh summary to show the new state.
        tile(51, Action.STAFFMODE_VANISH,
                builder(s.vanished() ? Material.GLASS : Material.POTION,
                        "gui.main.vanish", common)
                        .glow(s.vanished()).build(),
                (p, c) -> { say(backend.toggleVanish(p)); refresh(); });

        // Called after the tiles, since `draw` has already laid the frame. The close barrier
        // overwrites the bottom-right corner pane, and it does not collide with the toggles at
        // slots 47 and 51.
        footer();
    }
}
