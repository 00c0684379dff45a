// Stand-in for a Paper inventory: a fixed number of slots holding item stacks, with a holder and a title.
package paperstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class StubInventory implements Inventory {

    private final InventoryHolder holder;
    final Component title;
    final ItemStack[] items;
    final List<HumanEntity> viewers = new ArrayList<>();

    StubInventory(InventoryHolder holder, int slots, Component title) {
        this.holder = holder;
        this.items = new ItemStack[slots];
        this.title = title;
    }

    static boolean empty(ItemStack it) {
        return it == null || it.getType().isAir() || it.getAmount() <= 0;
    }

    @Override public int getSize() {
        return items.length;
    }

    @Override public ItemStack getItem(int index) {
        return empty(items[index]) ? null : items[index];
    }

    @Override public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    /** Slots addItem fills, in order. */
    int storageSlots() {
        return items.length;
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack it = add[a];
            // Null, air and non-positive stacks are skipped silently here, while Bukkit's
            // inventory rejects a null stack with an IllegalArgumentException.
            if (empty(it)) continue;
            int amount = it.getAmount();
            int max = it.getType().getMaxStackSize();
            for (int i = 0; i < storageSlots() && amount > 0; i++) {
                ItemStack cur = items[i];
                if (!empty(cur) && cur.isSimilar(it) && cur.getAmount() < max) {
                    int move = Math.min(amount, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + move);
                    amount -= move;
                }
            }
            for (int i = 0; i < storageSlots() && amount > 0; i++) {
                if (empty(items[i])) {
                    ItemStack put = it.clone();
                    put.setAmount(Math.min(amount, max));
                    items[i] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = it.clone();
                rest.setAmount(amount);
                left.put(a, rest);
            }
        }
        return left;
    }

    @Override public ItemStack[] getContents() {
        ItemStack[] c = new ItemStack[items.length];
        for (int i = 0; i < c.length; i++) c[i] = getItem(i);
        return c;
    }

    @Override public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override public void clear() {
        Arrays.fill(items, null);
    }

    @Override public InventoryHolder getHolder() {
        return holder;
    }

    @Override public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    @Override public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }
}
