/*
 * Turns tool ids into staff items. build walks the settings hotbar map from tool id to slot and
 * places each item into a 41-slot contents array. item picks a material per id, then decorates it
 * with localized name and lore and a tool tag. Ids outside the switch give null and leave their
 * slot empty.
 */
package link.systemlukas.staffpanel.service;

import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The staff hotbar, built from config. Pure item factory. */
public final class StaffKit {

    /**
     * These ids are the hotbar config keys, the message-key suffixes and the tag attached to each
     * item through tool().
     */
    public static final String RANDOM_TP = "random-teleport";
    public static final String FREEZE = "freeze";
    public static final String INSPECT = "inspect";
    public static final String VANISH = "vanish";
    public static final String COMPASS = "report-compass";
    public static final String PANEL = "panel";
    public static final String EXIT = "exit";

    private StaffKit() {}

    /** Fills a 41-slot array (36 storage + 4 armour + offhand), as Bukkit expects. */
    public static ItemStack[] build(Settings cfg, Messages m, boolean vanished) {
        ItemStack[] contents = new ItemStack[41];
        for (var entry : cfg.hotbar.entrySet()) {
            ItemStack item = item(entry.getKey(), m, vanished);
            if (item != null) {
                // The configured slot is used as the index as it stands. Anything outside 0 to 40
                // throws ArrayIndexOutOfBoundsException, and two tools mapped to one slot leave
                // whichever the map iterates last.
                contents[entry.getValue()] = item;
            }
        }
        return contents;
    }

    public static ItemStack item(String tool, Messages m, boolean vanished) {
        Material mat = switch (tool) {
            case RANDOM_TP -> Material.ENDER_EYE;
            case FREEZE -> Material.BLUE_ICE;
            case INSPECT -> Material.SPYGLASS;
            // The vanish icon shows the current state: lime dye when vanished, gray dye otherwise.
            case VANISH -> vanished ? Material.LIME_DYE : Material.GRAY_DYE;
            case COMPASS -> Material.COMPASS;
            case PANEL -> Material.NETHER_STAR;
            case EXIT -> Material.RED_DYE;
            default -> null;
        };
        if (mat == null) {
            return null;
        }
        // For example, tool "freeze" reads "staffmode.item-freeze.name" and
        // "staffmode.item-freeze.lore".
        String key = "staffmode.item-" + tool;
        // Every item's name gets a "state" placeholder of "ON" or "off" from the vanished flag,
        // whether or not its text uses it. Only the panel item glows.
        return Items.of(mat)
                .name(m.plain(key + ".name", Messages.text("state", vanished ? "ON" : "off")))
                .lore(m.plainList(key + ".lore"))
                .tool(tool)
                .glow(tool.equals(PANEL))
                .build();
    }
}
