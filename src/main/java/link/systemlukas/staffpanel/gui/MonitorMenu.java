/*
 * Renders a six-row server dashboard from one backend monitor snapshot per build: a vitals plate
 * with a six-cell memory gauge in the top row, a nine-column TPS or MSPT bar graph in the middle
 * four rows, and buttons in the bottom row. The plate, the gauge and the navigation tiles share
 * one set of tag resolvers. Between builds only the showMspt toggle is kept, and the toggle button
 * flips it before calling refresh().
 */
package link.systemlukas.staffpanel.gui;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.TpsGraph;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Live dashboard: a four-level TPS / MSPT bar graph built from the recent sample
 * history, a memory gauge, and gateways into the worlds and lag menus. Pure rendering
 * over {@link PanelBackend#monitor()} and {@link TpsGraph}.
 */
public final class MonitorMenu extends Menu {

    private static final int COLUMNS = 9;
    /** Maximum bar height, in inventory rows. */
    private static final int LEVELS = 4;

    /** Show MSPT instead of TPS. */
    private boolean showMspt;

    public MonitorMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 6; }

    @Override protected String titleKey() { return "gui.monitor.title"; }

    @Override protected int refreshTicks() { return 20; }

    private static Material pane(TpsGraph.Band band) {
        return switch (band) {
            case GOOD -> Material.LIME_STAINED_GLASS_PANE;
            case OK -> Material.YELLOW_STAINED_GLASS_PANE;
            case BAD -> Material.ORANGE_STAINED_GLASS_PANE;
            case CRITICAL -> Material.RED_STAINED_GLASS_PANE;
        };
    }

    /** A MiniMessage colour for a band, for tinting the readout values. */
    private static String color(TpsGraph.Band band) {
        // BAD and CRITICAL both fall through to the default, so text readouts use one colour for
        // both while the bar panes still tell them apart.
        return switch (band) {
            case GOOD -> "#34D399";
            case OK -> "#FBBF24";
            default -> "#F43F5E";
        };
    }

    @Override
    protected void build() {
        Records.MonitorSnapshot m = backend.monitor();
        TpsGraph.Band tpsBand = TpsGraph.tpsBand(m.tps());
        TpsGraph.Band msptBand = TpsGraph.msptBand(m.mspt());

        // Vitals plate.
        TagResolver[] common = {
                Messages.markup("tps", "<" + color(tpsBand) + ">"
                        + String.format("%.2f", m.tps()) + "</" + color(tpsBand) + ">"),
                Messages.markup("mspt", "<" + color(msptBand) + ">"
                        + String.format("%.1f", m.mspt()) + " ms</" + color(msptBand) + ">"),
                t("online", m.online()),
                t("uptime", DurationParser.format(m.uptimeMillis())),
                /* gauge */ t("used", m.memory().usedMb()),
                t("alloc", m.memory().allocatedMb()),
                t("max", m.memory().maxMb()),
                t("percent", Math.round(m.memory().usedRatio() * 100.0))};
        set(4, builder(Material.CLOCK, "gui.monitor.plate", common).build());

        // Memory gauge: a thin row of six cells filled by usage.
        double ratio = m.memory().usedRatio();
        String gaugeColor = ratio < 0.7 ? "#34D399" : ratio < 0.88 ? "#FBBF24" : "#F43F5E";
        // Slot 4 is skipped because the vitals plate sits there, leaving three gauge cells on each
        // side.
        int[] gaugeSlots = {1, 2, 3, 5, 6, 7};
        for (int i = 0; i < gaugeSlots.length; i++) {
            // A cell fills when usage times six exceeds its index plus 0.05. At ratio 0.5 the
            // product is 3.0, so cells 0 to 2 fill and cell 3 stays black (3.0 > 3.05 fails).
            // Below about 0.008, no cell fills.
            boolean filled = ratio * gaugeSlots.length > i + 0.05;
            Material gm = filled
                    ? (ratio < 0.7 ? Material.LIME_STAINED_GLASS_PANE
                            : ratio < 0.88 ? Material.YELLOW_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE)
                    : Material.BLACK_STAINED_GLASS_PANE;
            set(gaugeSlots[i], Items.of(gm)
                    .name(panel.msg().plain("gui.monitor.gauge.name", common))
                    .lore(panel.msg().plainList("gui.monitor.gauge.lore", common))
                    .build());
        }

        // TPS / MSPT bar graph from the recent sample history (right-aligned = newest).
        List<Records.MonitorSample> samples = m.samples();
        List<Double> values = new ArrayList<>();
        for (Records.MonitorSample s : samples) values.add(showMspt ? s.mspt() : s.tps());
        // Each column summarises perColumn samples through TpsGraph.bucket: 60 history samples
        // give 6 per column. The max keeps it at 1 when fewer than nine samples are configured.
        int perColumn = Math.max(1, panel.cfg().historySamples / COLUMNS);
        double[] cols = TpsGraph.bucket(values, COLUMNS, perColumn);
        // Seconds covered by one column: 6 samples at a 5-second interval give 30 seconds,
        // computed in long because of the cast.
        long window = (long) perColumn * panel.cfg().sampleSeconds;

        for (int c = 0; c < COLUMNS; c++) {
            double v = cols[c];
            int h = showMspt ? TpsGraph.msptHeight(v, LEVELS) : TpsGraph.tpsHeight(v, LEVELS);
            TpsGraph.Band band = showMspt ? TpsGraph.msptBand(v) : TpsGraph.tpsBand(v);
            // Newest data is on the right. Column 8 is 0 seconds ago and labelled "now"; column 0
            // is eight windows back, 240 seconds with a 30-second window.
            long agoSec = (COLUMNS - 1 - c) * window;
            for (int level = 0; level < LEVELS; level++) {
                // Level 0 lands in row 4 (slots 36 to 44) and level 3 in row 1, so bars grow
                // upward from just above the bottom row. Cells at or above height h are not set
                // here.
                int slot = (LEVELS - level) * 9 + c;
                if (level < h) {
                    set(slot, Items.of(pane(band))
                            .name(panel.msg().plain(showMspt ? "gui.monitor.bar-mspt.name" : "gui.monitor.bar-tps.name",
                                    Messages.markup("value", "<" + color(band) + ">"
                                            + String.format(showMspt ? "%.1f ms" : "%.2f", v)
                                            + "</" + color(band) + ">")))
                            .lore(panel.msg().plainList("gui.monitor.bar.lore",
                                    t("ago", agoSec == 0 ? "now" : DurationParser.format(agoSec * 1000L) + " ago"),
                                    t("window", DurationParser.format(window * 1000L))))
                            .build());
                }
            }
        }
        // Without samples the graph stays blank, so a notice goes in slot 22, the middle of row 2.
        if (samples.isEmpty()) {
            set(4 + 18, item(Material.CLOCK, "gui.monitor.no-data"));
        }

        // The footer is drawn before the toggle and navigation tiles, so their set calls are the
        // final writes to those slots.
        footer();

        set(46, builder(showMspt ? Material.REDSTONE : Material.CLOCK, "gui.monitor.toggle",
                        t("mode", showMspt ? "MSPT" : "TPS"))
                .build(), (p, c) -> { showMspt = !showMspt; Sounds.click(p); refresh(); });

        // The back action for child menus builds a new dashboard rather than reopening this one,
        // so returning to it starts again in TPS mode.
        Runnable here = () -> new MonitorMenu(panel, backend, viewer, back).open();

        set(48, builder(Material.GRASS_BLOCK, "gui.monitor.worlds", common).build(), (p, c) -> {
            Sounds.click(p);
            go(new WorldsMenu(panel, backend, p, here));
        });
        tile(50, Action.MONITOR_TELEPORT,
                builder(Material.TNT_MINECART, "gui.monitor.lag", common).build(), (p, c) -> {
                    Sounds.click(p);
                    go(new LagMenu(panel, backend, p, here));
                });

        if (m.regionised()) {
            set(52, item(Material.COMPARATOR, "gui.monitor.folia"));
        }
    }
}
