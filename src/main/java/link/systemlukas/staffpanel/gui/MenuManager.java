package link.systemlukas.staffpanel.gui;

import link.systemlukas.staffpanel.util.Sched;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Routes inventory events to the open {@link Menu}. Every click in a menu is cancelled, so no
 * item is ever taken out of or put into one; a click on a menu slot runs its handler on the
 * player's scheduler, since Bukkit forbids opening another inventory inside the click event.
 */
public final class MenuManager implements Listener {

    private final Sched sched;

    MenuManager(JavaPlugin plugin, Sched sched) {
        this.sched = sched;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        e.setCancelled(true);
        int slot = e.getRawSlot();
        // Raw slots below the top inventory's size belong to the menu; the rest are the
        // player's own inventory.
        if (slot < 0 || slot >= e.getView().getTopInventory().getSize()
                || !(e.getWhoClicked() instanceof Player p)) return;
        sched.entity(p, () -> menu.handle(slot, e.getClick()));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof Menu) e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (e.getInventory().getHolder() instanceof Menu menu) menu.closed();
    }
}
