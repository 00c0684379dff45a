/*
 * Shows one report and the actions staff can take on it. build computes the shared placeholders
 * through ReportsMenu.tags and renders a plate, a claim tile, a teleport tile and profile heads
 * for the target and the reporter. While the report is not closed it also adds a punish tile and
 * three resolve tiles. Claim and resolve results are reported through sayLater and then run the
 * back callback. Profile and punishment menus get a callback that builds a new detail menu for the
 * same report.
 */
package link.systemlukas.staffpanel.gui;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The workbench for one report: claim, resolve, take it to a punishment or a
 * profile.
 */
public final class ReportDetailMenu extends Menu {

    private final Report report;

    public ReportDetailMenu(Panel panel, PanelBackend backend, Player viewer,
                            Report report, Runnable back) {
        super(panel, backend, viewer, back);
        this.report = report;
    }

    @Override protected int rows() { return 5; }
    @Override protected String titleKey() { return "gui.report.title"; }

    @Override
    protected void build() {
        // One timestamp for the whole build, so every tile shows the same age for the report.
        TagResolver[] tg = ReportsMenu.tags(panel, report, System.currentTimeMillis());
        Records.PlayerRef target = new Records.PlayerRef(report.target(), report.targetName());
        Records.PlayerRef reporter = new Records.PlayerRef(report.reporter(), report.reporterName());
        // Builds a fresh ReportDetailMenu with the same report and back callback instead of
        // reopening this instance; child menus use it to return here.
        Runnable here = () -> new ReportDetailMenu(panel, backend, viewer, report, back).open();

        set(4, builder(ReportsMenu.iconFor(panel.cfg(), report), "gui.report.plate", tg)
                .glow(!report.closed()).build());

        // Claim.
        boolean open = report.status() == Report.Status.OPEN;
        // Only an OPEN report gets the claim action under REPORTS_CLAIM; CLAIMED and RESOLVED
        // reports get an inert gray dye in slot 10 instead.
        if (open) {
            tile(10, Action.REPORTS_CLAIM, builder(Material.LIME_DYE, "gui.report.claim", tg)
                    .glow(true).build(),
                    (p, c) -> sayLater(backend.claimReport(p, report), () -> back.run()));
        } else {
            set(10, builder(Material.GRAY_DYE, "gui.report.claimed", tg).build());
        }

        // Teleport to the reported location.
        tile(12, Action.PLAYERS_TELEPORT, builder(Material.ENDER_PEARL, "gui.report.tp", tg).build(),
                (p, c) -> say(backend.teleportToReport(p, report)));

        // Head / profile of the target themselves.
        set(14, backend.head(target.uuid(), target.name())
                .name(panel.msg().plain("gui.report.target.name", tg))
                .lore(panel.msg().plainList("gui.report.target.lore", tg)).build(),
                (p, c) -> { Sounds.click(p); go(new ProfileMenu(panel, backend, p, target, here)); });

        // Head / profile of the reporter.
        set(16, backend.head(reporter.uuid(), reporter.name())
                .name(panel.msg().plain("gui.report.reporter.name", tg))
                .lore(panel.msg().plainList("gui.report.reporter.lore", tg)).build(),
                (p, c) -> { Sounds.click(p); go(new ProfileMenu(panel, backend, p, reporter, here)); });

        // A closed report keeps only the plate, the teleport tile and the two heads; punishing and
        // resolving are offered only while it is not closed.
        if (!report.closed()) {
            // Punish on the reported player - straight into the punishment menu.
            tile(29, null, builder(Material.NETHERITE_SWORD, "gui.report.punish", tg).build(),
                    (p, c) -> go(new PunishMenu(panel, backend, p, target, here)));

            // Resolve with a classification (right-click attaches a note).
            resolve(30, Material.LIME_CONCRETE, "gui.report.resolve-action",
                    Report.Outcome.ACTION_TAKEN, tg);
            resolve(31, Material.LIGHT_GRAY_CONCRETE, "gui.report.resolve-none",
                    Report.Outcome.NO_VIOLATION, tg);
            resolve(32, Material.RED_CONCRETE, "gui.report.resolve-abuse",
                    Report.Outcome.ABUSE, tg);
        }
        footer();
    }

    /**
     * Builds one resolve tile for a fixed outcome under REPORTS_RESOLVE. A right click asks for a
     * note through the resolution prompt and resolves with that text, while cancelling the prompt
     * reopens this menu. Any other click resolves at once with an empty note. Both resolving paths
     * run back after the result has been said.
     */
    private void resolve(int slot, Material m, String key, Report.Outcome outcome, TagResolver[] tg) {
        tile(slot, Action.REPORTS_RESOLVE, builder(m, key, tg).build(), (p, c) -> {
            if (c.isRightClick()) {
                panel.prompts().ask(p, "prompt.resolution",
                        text -> sayLater(backend.resolveReport(p, report, outcome, text), () -> back.run()),
                        () -> open());
            } else {
                sayLater(backend.resolveReport(p, report, outcome, ""), () -> back.run());
            }
        });
    }
}
