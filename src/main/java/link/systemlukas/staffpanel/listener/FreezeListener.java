package link.systemlukas.staffpanel.listener;

import java.util.function.Supplier;

import link.systemlukas.staffpanel.config.Runtime;
import link.systemlukas.staffpanel.service.FreezeService;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/** Keeps frozen players in place: no walking, building or fighting, either way round. */
public final class FreezeListener implements Listener {

  private final FreezeService freeze;
  private final Supplier<Runtime> runtime;

  public FreezeListener(FreezeService freeze, Supplier<Runtime> runtime) {
    this.freeze = freeze;
    this.runtime = runtime;
  }

  private boolean frozen(Entity e) {
    return e instanceof Player p && freeze.frozen(p.getUniqueId());
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onMove(PlayerMoveEvent e) {
    // Turning the head changes no block, so a frozen player can still look around.
    if (e.hasChangedBlock() && frozen(e.getPlayer())) {
      e.setTo(e.getFrom());
    }
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent e) {
    if (frozen(e.getPlayer())) {
      e.setCancelled(true);
      e.getPlayer().sendMessage(runtime.get().messages().chat("freeze.frozen"));
    }
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent e) {
    if (frozen(e.getPlayer())) {
      e.setCancelled(true);
      e.getPlayer().sendMessage(runtime.get().messages().chat("freeze.frozen"));
    }
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onDamage(EntityDamageEvent e) {
    if (frozen(e.getEntity())
        || e instanceof EntityDamageByEntityEvent by && frozen(by.getDamager())) {
      e.setCancelled(true);
    }
  }
}
