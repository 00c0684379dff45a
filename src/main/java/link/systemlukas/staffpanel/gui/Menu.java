package link.systemlukas.staffpanel.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.backend.Result;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;
import link.systemlukas.staffpanel.util.Style;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Shared chassis for every staff menu: amber-cornered frame, title, footer
 * (back arrow + close barrier), slot-bound handlers, permission-aware tiles,
 * and async helpers that apply loaded data on the viewer's entity scheduler
 * and only while this menu is still open.
 *
 * <p>Tiles the viewer may not use are shown as a gray-dye "Locked" tile
 * naming the missing node.</p>
 */
public abstract class Menu implements InventoryHolder {

    protected final Panel panel;
    protected final PanelBackend backend;
    protected final Player viewer;
    /** Where the footer arrow goes; null for a root menu. */
    protected final Runnable back;

    private Inventory inventory;
    /**
     * Handlers are keyed by slot and rebuilt from scratch on every draw.
     */
    private final Map<Integer, Handler> handlers = new HashMap<>();

    protected Menu(Panel panel, PanelBackend backend, Player viewer,
                   Runnable back) {
        this.panel = panel;
        this.backend = backend;
        this.viewer = viewer;
        this.back = back;
    }

    protected abstract int rows();

    protected abstract String titleKey();

    protected Component title() {
        return Style.title(panel.msg().raw(titleKey()));
    }

    protected abstract void build();

    @FunctionalInterface
    public interface Handler { void click(Player p, ClickType click); }

    /** Refresh interval in ticks; 0 = static. */
    protected int refreshTicks() { return 0; }

    /** Hook for when the screen is closed. */
    protected void onClosed() {}

    /** Opens the screen; live-refreshing menus start a timer. */
    public final void open() {
        // The holder is this instance, and isOpen relies on that identity.
        inventory = Bukkit.createInventory(this, rows() * 9, title());
        // The content is drawn before the inventory is shown, so the viewer never sees an empty
        // screen.
        draw();
        viewer.openInventory(inventory);
        Sounds.play(viewer, Sounds.OPEN, 0.35f, 1.5f);
        int ticks = refreshTicks();
        if (ticks > 0) {
            // The timer stops itself once this menu is no longer open. Nothing else cancels it.
            panel.sched().entityTimer(viewer, task -> {
                if (!isOpen()) task.cancel();
                else refresh();
            }, ticks, ticks, () -> {});
        }
    }

    /** Opens another screen. */
    protected final void go(Menu next) {
        // The current menu's timer ends on its next tick, because the open inventory's holder has
        // changed.
        next.open();
    }

    /** Re-apply handlers + content on the same inventory (in-place, no swap). */
    public final void refresh() {
        // Does nothing before the first open().
        if (inventory != null) draw();
    }

    private void draw() {
        // Order matters: frame first, then build, so the content overwrites frame panes in the
        // same slots.
        inventory.clear();
        handlers.clear();
        frame();
        build();
    }

    /** True while the viewer is online and still has this menu open. */
    public final boolean isOpen() {
        // Compared by identity, so another instance of the same menu class doesn't count as this
        // one being open.
        return viewer.isOnline()
                && viewer.getOpenInventory().getTopInventory().getHolder() == this;
    }

    final void handle(int slot, ClickType type) {
        // A click on a slot with no handler is ignored.
        Handler h = handlers.get(slot);
        if (h != null) h.click(viewer, type);
    }

    /** Forwards a close of this screen to {@link #onClosed()}. */
    final void closed() { onClosed(); }

    @NotNull @Override public Inventory getInventory() { return inventory; }

    // ── building blocks ──────────────────────────────────────────────────

    protected final void set(int slot, ItemStack item, Handler handler) {
        // A null handler leaves any handler already bound to the slot in place. clearSlot is the
        // way to drop one.
        inventory.setItem(slot, item);
        if (handler != null) handlers.put(slot, handler);
    }

    protected final void set(int slot, ItemStack item) { set(slot, item, null); }

    protected final void clearSlot(int slot) {
        inventory.setItem(slot, null);
        handlers.remove(slot);
    }

    protected final int size() { return rows() * 9; }

    /** Dark frame, gray rim, four amber corner accents. */
    protected void frame() {
        ItemStack base = Items.pane(Material.BLACK_STAINED_GLASS_PANE);
        ItemStack rim = Items.pane(Material.GRAY_STAINED_GLASS_PANE);
        ItemStack amber = Items.pane(Material.ORANGE_STAINED_GLASS_PANE);
        // Fill everything, then overwrite the top and bottom rows with the rim, then the four
        // corners.
        for (int i = 0; i < size(); i++) inventory.setItem(i, base);
        for (int c = 0; c < 9; c++) {
            inventory.setItem(c, rim);
            inventory.setItem(size() - 9 + c, rim);
        }
        inventory.setItem(0, amber);
        inventory.setItem(8, amber);
        inventory.setItem(size() - 9, amber);
        inventory.setItem(size() - 1, amber);
    }

    /** Capability-aware tile: without {@code need} the viewer gets a gray
     *  "Locked" tile naming the missing node instead of the real one. */
    protected final void tile(int slot, Action need, ItemStack item,
                              Handler handler) {
        // A null action means the tile is always shown.
        if (need != null && !backend.can(viewer, need)) {
            // Keeps the item's name. Only the material and lore change.
            ItemStack locked = item.withType(Material.GRAY_DYE);
            ItemMeta meta = locked.getItemMeta();
            meta.lore(panel.msg().plainList("gui.common.locked",
                    t("node", need.node())));
            locked.setItemMeta(meta);
            set(slot, locked, (p, c) -> Sounds.denied(p));
            return;
        }
        set(slot, item, handler);
    }

    /** Bottom row: back arrow + close barrier — every screen, same place. */
    protected void footer() {
        // First slot of the bottom row: 45 for six rows.
        int backSlot = size() - 9;
        if (back != null)
            set(backSlot, item(Material.ARROW, "gui.common.back"),
                    (p, t) -> { Sounds.click(p); back.run(); });
        set(size() - 1, item(Material.BARRIER, "gui.common.close"),
                (p, t) -> p.closeInventory());
    }

    /** Item from the message keys (name + optional lore). */
    protected final ItemStack item(Material m, String key,
                                   TagResolver... tags) {
        Items.Builder b = Items.of(m).name(panel.msg().plain(key + ".name", tags));
        if (panel.msg().has(key + ".lore"))
            b.lore(panel.msg().plainList(key + ".lore", tags));
        return b.build();
    }

    /** Same as {@link #item}, but returns the builder for further tweaks. */
    protected final Items.Builder builder(Material m, String key,
                                          TagResolver... tags) {
        Items.Builder b = Items.of(m).name(panel.msg().plain(key + ".name", tags));
        if (panel.msg().has(key + ".lore"))
            b.lore(panel.msg().plainList(key + ".lore", tags));
        return b;
    }

    protected final Component plain(String key, TagResolver... tags) {
        return panel.msg().plain(key, tags);
    }

    // ── async data + safe apply ──────────────────────────────────────────

    /** Apply a future's result on the viewer's scheduler; skipped if the menu
     *  was closed meanwhile. Failures send a generic error and are logged. */
    protected final <T> void load(CompletableFuture<T> future,
                                  Consumer<T> ok) {
        // The future may complete on any thread. The result is applied on the viewer's entity
        // scheduler before the inventory is touched.
        future.whenComplete((value, error) -> panel.sched().entity(viewer, () -> {
            // Errors are reported even if the menu was closed in the meantime.
            if (error != null) {
                viewer.sendMessage(panel.msg().chat("error.generic"));
                panel.plugin().getLogger().warning("Menu data failed: " + error);
                return;
            }
            // The result is dropped if the viewer went offline or switched screens.
            if (!isOpen()) return;
            ok.accept(value);
        }));
    }

    /** Sends an action's result message with a success or denied sound. */
    protected final void say(Result r) {
        viewer.sendMessage(r.message());
        if (r.ok()) Sounds.ok(viewer); else Sounds.denied(viewer);
    }

    /** Reports an async action's result on the viewer's scheduler, then runs
     *  {@code after} (if any), also when the action failed. */
    protected final void sayLater(CompletableFuture<Result> f, Runnable after) {
        // Unlike load, this doesn't check isOpen. The message and after still run after the menu
        // is closed.
        f.whenComplete((r, e) -> panel.sched().entity(viewer, () -> {
            if (e != null) {
                viewer.sendMessage(panel.msg().chat("error.generic"));
                panel.plugin().getLogger().warning("Action failed: " + e);
            } else say(r);
            if (after != null) after.run();
        }));
    }

    /** A lang message as raw minimessage (for composing). */
    protected final String raw(String key) { return panel.msg().raw(key); }

    /** Word-wrap text to a soft width, never splitting a word. */
    protected static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // The +1 accounts for the joining space. A word longer than width still gets its own
            // unsplit line. With width 10, "aaa bbbb cc" gives "aaa bbbb" and "cc". Empty text
            // gives an empty list.
            if (line.length() + word.length() + 1 > width && !line.isEmpty()) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    protected static TagResolver t(String name, Object value) {
        return Messages.text(name, value);
    }
}
