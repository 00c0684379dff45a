package link.systemlukas.staffpanel.gui;

import java.util.ArrayList;
import java.util.HashMap;

import link.systemlukas.staffpanel.backend.InventoryAccess;
import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Inventory view / editor: armor and off-hand get their own slots, and in
 * edit mode every slot can be clicked.
 *
 * <p><b>Virtual-cursor editing.</b> When the access reports a virtual cursor,
 * the menu keeps its own held item instead of using the viewer's cursor;
 * LEFT and SHIFT_LEFT swap it with the clicked slot.</p>
 *
 * <p>Otherwise clicks map to the real cursor:
 * <ul>
 *   <li>LEFT → swap the slot with the viewer's cursor;</li>
 *   <li>SHIFT_LEFT → move the slot's stack into the viewer's inventory; if it
 *   doesn't fit, the stack is put back.</li>
 * </ul></p>
 */
public final class InventoryMenu extends Menu {

    /** helmet, chestplate, leggings, boots — display order. */
    private static final int[] ARMOR_SLOTS = {0, 1, 2, 3};
    /**
     * Snapshot indices shown in ARMOR_SLOTS, paired by position: slot 0 shows index 39 (helmet)
     * and slot 3 shows index 36 (boots).
     */
    private static final int[] ARMOR_INDEX = {39, 38, 37, 36};
    /**
     * This is a frame corner, but build runs after frame, so the off-hand item or its hint
     * replaces the amber pane.
     */
    private static final int OFFHAND_SLOT = 8;

    private final Records.PlayerRef ref;
    private final boolean ender, wantEdit;
    private InventoryAccess access;
    /**
     * Set once the backend request has gone out. The 10-tick refresh rebuilds while access is
     * still null, and without this flag each rebuild would start another request.
     */
    private boolean requested;
    /** Item held by the virtual cursor, if any. */
    private ItemStack held;

    public InventoryMenu(Panel panel, PanelBackend backend, Player viewer,
                         Records.PlayerRef ref, boolean ender, boolean edit,
                         Runnable back) {
        super(panel, backend, viewer, back);
        this.ref = ref;
        this.ender = ender;
        this.wantEdit = edit;
    }

    @Override protected int rows() { return 6; }

    @Override protected String titleKey() {
        return wantEdit
                ? (ender ? "gui.inventory.title-ender-edit" : "gui.inventory.title-edit")
                : (ender ? "gui.inventory.title-ender" : "gui.inventory.title");
    }

    /** Refreshes live so changes made elsewhere show up. */
    @Override protected int refreshTicks() { return 10; }

    @Override
    protected void build() {
        footer();
        // A null access means the grant hasn't arrived yet, so only the loading clock is shown.
        if (access == null) {
            set(22, builder(Material.CLOCK, "gui.inventory.loading").build());
            if (!requested) {
                requested = true;
                // The callback runs only while this menu is still open (see load).
                load(backend.inventory(viewer, ref, ender, wantEdit), grant -> {
                    if (!grant.granted()) {   // access refused
                        Sounds.denied(viewer);
                        viewer.sendMessage(grant.refusal());
                        back.run();
                        return;
                    }
                    access = grant.access();
                    // Redraw now that access is set, so the real slots replace the clock.
                    refresh();
                });
            }
            return;
        }

        // The granted access decides whether editing is possible, not wantEdit.
        boolean edit = access.editable();
        ItemStack[] items = access.snapshot();
        // player plate
        set(4, backend.head(ref.uuid(), ref.name())
                .name(panel.msg().plain(
                        edit ? "gui.inventory.plate-edit.name" : "gui.inventory.plate.name",
                        t("name", ref.name())))
                .lore(panel.msg().plainList(
                        edit ? "gui.inventory.plate-edit.lore" : "gui.inventory.plate.lore"))
                .glow(edit).build());
        // the virtual cursor has no cursor of its own: show what it holds
        if (access.virtualCursor() && held != null) {
            // Work on a copy so the "holding" lore never ends up on the held item itself.
            ItemStack shown = held.clone();
            ItemMeta meta = shown.getItemMeta();
            // An item without lore gets a fresh list, so the hint lines can still be appended.
            ArrayList<Component> lore =
                    meta.lore() == null ? new ArrayList<>()
                            : new ArrayList<>(meta.lore());
            lore.addAll(panel.msg().plainList("gui.inventory.holding"));
            meta.lore(lore);
            shown.setItemMeta(meta);
            set(6, shown);
        }

        // Mirrors the vanilla layout: storage indices 9-35 go to slots 9-35, and hotbar indices
        // 0-8 go to row five (slots 36-44). The ender chest's 27 indices go to slots 9-35. Row six
        // stays free for the footer.
        if (!ender) {
            String[] names = {"helmet", "chestplate", "leggings", "boots"};
            for (int i = 0; i < 4; i++)
                place(ARMOR_SLOTS[i], ARMOR_INDEX[i], items, edit,
                        "gui.inventory.empty-" + names[i]);
            place(OFFHAND_SLOT, 40, items, edit, "gui.inventory.empty-offhand");
            for (int s = 9; s < 36; s++) place(s, s, items, edit, null);
            for (int s = 0; s < 9; s++) place(36 + s, s, items, edit, null);
        } else {
            for (int i = 0; i < 27; i++) place(9 + i, i, items, edit, null);
        }
    }

    /** One slot: real item (editable → swap on click), or an empty hint. */
    private void place(int slot, int index, ItemStack[] items, boolean edit,
                       String emptyKey) {
        // An index past the end of the snapshot is shown as empty.
        ItemStack it = index < items.length ? items[index] : null;
        ItemStack shown;
        // Air counts as empty, the same as null.
        if (it != null && !it.getType().isAir()) shown = it;
        else if (emptyKey != null)
            shown = Items.of(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                    .name(panel.msg().plain(emptyKey)).build();
        else shown = null;

        // With no item and no hint, the frame pane and any handler are removed. The slot looks
        // empty.
        if (shown == null) {
            clearSlot(slot);
            // A null item with a handler leaves the slot empty but clickable, so in edit mode an
            // item can be placed there.
            if (edit) set(slot, null, (p, c) -> edit(p, c, index)); // placeable
            return;
        }
        set(slot, shown, edit ? (p, c) -> edit(p, c, index) : null);
    }

    /** The virtual cursor's item goes back into the first empty slot, so closing never loses it. */
    @Override protected void onClosed() {
        if (held == null) return;
        ItemStack[] items = access.snapshot();
        for (int i = 0; i < items.length && held != null; i++)
            if (items[i] == null || items[i].getType().isAir()) held = access.swap(i, held);
    }

    /** Slot edit. The virtual cursor swaps on LEFT and SHIFT_LEFT. */
    private void edit(Player p, ClickType click, int index) {
        // Clicks are ignored until access has loaded and while it is read-only.
        if (access == null || !access.editable()) return;
        if (access.virtualCursor()) {
            // Any other click type does nothing, with no sound and no refresh.
            if (click != ClickType.LEFT && click != ClickType.SHIFT_LEFT) return;
            // swap returns the slot's previous content, which becomes the new held item. A null
            // held item empties the slot.
            held = access.swap(index, held);
            Sounds.click(p);
            refresh();
            return;
        }
        if (click == ClickType.LEFT) {
            ItemStack cursor = p.getItemOnCursor();
            // An air cursor is passed as null, so the slot is emptied rather than filled with air.
            // The clone keeps the slot from sharing the cursor's stack instance.
            ItemStack old = access.swap(index,
                    cursor == null || cursor.getType().isAir() ? null : cursor.clone());
            // An empty slot comes back as an AIR stack rather than null on the cursor.
            p.setItemOnCursor(old == null ? new ItemStack(Material.AIR) : old);
        } else if (click == ClickType.SHIFT_LEFT) {
            // The stack is taken out first, then offered to the viewer's inventory.
            ItemStack old = access.swap(index, null);
            if (old != null && !old.getType().isAir()) {
                // addItem returns whatever didn't fit. For a single stack that is at most one
                // entry.
                HashMap<Integer, ItemStack> left = p.getInventory().addItem(old);
                if (!left.isEmpty()) {
                    // Only the leftover goes back into the slot. The part that fit stays with the
                    // viewer.
                    access.swap(index, left.values().iterator().next()); // roll back
                    Sounds.denied(p);
                }
            }
        } else return;
        Sounds.click(p);
        refresh();
    }
}
