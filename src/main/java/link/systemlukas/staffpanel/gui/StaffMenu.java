/*
 * Shows staff members as heads with their online, staff-mode or last-seen status, claimed report
 * count and vanish state. The first build shows a loading tile and fetches the list through load;
 * the callback stores it and refreshes. Clicking a head opens ProfileMenu with a callback that
 * builds a new StaffMenu, which fetches the list again.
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

/**
 * Staff members with online / staff mode / vanish state, claimed reports and
 * last-seen.
 */
public final class StaffMenu extends Menu {

    /**
     * Null until loaded; this menu has no reload tile, so the list stays the same until a new
     * StaffMenu is built.
     */
    private List<Records.StaffEntry> staff;

    public StaffMenu(Panel panel, PanelBackend backend, Player viewer, Runnable back) {
        super(panel, backend, viewer, back);
    }

    @Override protected int rows() { return 5; }
    @Override protected String titleKey() { return "gui.staff.title"; }

    @Override
    protected void build() {
        footer();
        set(4, builder(Material.GOLDEN_HELMET, "gui.staff.plate").build());
        if (staff == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            load(backend.staff(), list -> { staff = list; refresh(); });
            return;
        }

        long now = System.currentTimeMillis();
        // At most 27 entries fill slots 9 to 35; any further staff members are not shown.
        for (int i = 0; i < staff.size() && i < 27; i++) {
            Records.StaffEntry e = staff.get(i);
            // Online members show staff mode ahead of plain online; offline members show how long
            // ago they were last seen. Vanish is shown in its own line regardless.
            String status = e.online()
                    ? (e.staffMode() ? "<#F5A524>in staff mode" : "<#34D399>online")
                    : "<#8B93A7>last seen " + TimeFormat.ago(e.lastSeen(), now) + " ago";
            Items.Builder b = backend.head(e.uuid(), e.name())
                    .name(panel.msg().plain("gui.staff.entry.name", t("name", e.name())))
                    .lore(panel.msg().plainList("gui.staff.entry.lore",
                            Messages.markup("status", status),
                            t("claimed", e.claimedReports()),
                            Messages.markup("vanished", e.vanished() ? "<#7DD3FC>yes" : "<#8B93A7>no")))
                    .glow(e.staffMode());
            // Only the uuid and name are carried into the profile menu.
            Records.PlayerRef ref = new Records.PlayerRef(e.uuid(), e.name());
            set(9 + i, b.build(), (p, c) -> {
                Sounds.click(p);
                go(new ProfileMenu(panel, backend, p, ref,
                        () -> new StaffMenu(panel, backend, p, back).open()));
            });
        }
    }
}
