package link.systemlukas.staffpanel.listener;

import link.systemlukas.staffpanel.service.VanishService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

/** A vanished player leaves no trace: items on the ground stay where they are. */
public final class VanishListener implements Listener {

  private final VanishService vanish;

  public VanishListener(VanishService vanish) {
    this.vanish = vanish;
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPickup(EntityPickupItemEvent e) {
    if (e.getEntity() instanceof Player p && vanish.vanished(p.getUniqueId())) {
      e.setCancelled(true);
    }
  }
}
