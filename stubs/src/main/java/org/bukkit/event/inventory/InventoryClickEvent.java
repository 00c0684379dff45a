// Stand-in for Paper's API: org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(@NotNull InventoryView view, int rawSlot, @NotNull ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    public @NotNull ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public @Nullable Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getView().getBottomInventory();
    }

    public @Nullable ItemStack getCurrentItem() {
        Inventory inv = getClickedInventory();
        return inv == null ? null : inv.getItem(getSlot());
    }

    public void setCurrentItem(@Nullable ItemStack item) {
        Inventory inv = getClickedInventory();
        if (inv != null) {
            inv.setItem(getSlot(), item);
        }
    }

    public @NotNull ItemStack getCursor() {
        return getView().getPlayer().getItemOnCursor();
    }

    /**
     * Always -1 in this stub, even for NUMBER_KEY clicks, where Paper gives the pressed hotbar
     * key.
     */
    public int getHotbarButton() {
        return -1;
    }

    /**
     * Always UNKNOWN here, while Paper reports the action the server took.
     */
    public @NotNull InventoryAction getAction() {
        return InventoryAction.UNKNOWN;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
