package link.systemlukas.staffpanel.backend;

import org.bukkit.inventory.ItemStack;

/**
 * Live view into the storage being shown. {@link #editable} tells whether
 * changes may be made through it.
 */
public interface InventoryAccess {
    /**
     * Current slot contents of the storage being shown.
     */
    ItemStack[] snapshot();

    /** Put [item] in [rawSlot] and return what was there. */
    ItemStack swap(int rawSlot, ItemStack item);

    /** Whether this is the ender chest rather than the main inventory. */
    boolean ender();

    /** Whether the storage may be changed. */
    boolean editable();

    String ownerName();

    /**
     * Whether the cursor item is tracked by this source rather than by
     * Bukkit's own cursor.
     */
    default boolean virtualCursor() {
        // Unless a source overrides this, the cursor item stays with Bukkit's own cursor.
        return false;
    }
}
