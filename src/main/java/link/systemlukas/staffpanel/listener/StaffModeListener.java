/*
 * Enforces the Staff Mode restrictions and runs the staff kit tools. While StaffModeService
 * reports a player active, handlers cancel drops, pickups, hand swaps, inventory changes, block
 * edits and attacks. Tool items are also pinned in place for everyone, so a kit item cannot leave
 * its slot even outside Staff Mode. A right-click with a tool is dispatched by the id from
 * Items.toolOf to backend toggles, menus, a random teleport or the report compass. Action here is
 * the Bukkit block-interaction enum, not the plugin's permission Action.
 */
package link.systemlukas.staffpanel.listener;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.LiveBackend;
import link.systemlukas.staffpanel.config.Runtime;
import link.systemlukas.staffpanel.gui.MainMenu;
import link.systemlukas.staffpanel.gui.Panel;
import link.systemlukas.staffpanel.gui.ProfileMenu;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.service.ReportService;
import link.systemlukas.staffpanel.service.StaffKit;
import link.systemlukas.staffpanel.service.StaffModeService;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class StaffModeListener implements Listener {

  private final Supplier<Runtime> runtime;
  private final StaffModeService staffMode;
  private final LiveBackend backend;
  private final Panel panel;
  private final ReportService reports;

  public StaffModeListener(
      Supplier<Runtime> runtime,
      StaffModeService staffMode,
      LiveBackend backend,
      Panel panel,
      ReportService reports) {
    this.runtime = runtime;
    this.staffMode = staffMode;
    this.backend = backend;
    this.panel = panel;
    this.reports = reports;
  }

  private boolean active(Player p) {
    return staffMode.active(p.getUniqueId());
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onDrop(PlayerDropItemEvent e) {
    // Tool drops are cancelled even for players not in Staff Mode.
    if (active(e.getPlayer()) || Items.isTool(e.getItemDrop().getItemStack())) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPickup(EntityPickupItemEvent e) {
    // Only player pickups are checked; other entities are never cancelled.
    if (e.getEntity() instanceof Player p && active(p)) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onSwap(PlayerSwapHandItemsEvent e) {
    if (active(e.getPlayer())) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) {
      return;
    }

    // A tool may never sit outside its slot: not in an open container, not on the cursor, and
    // not via number-key swap from the hotbar. Inventory management stays blocked in Staff Mode.
    boolean toolInvolved =
        Items.isTool(e.getCurrentItem())
            || Items.isTool(e.getCursor())
            || (e.getHotbarButton() >= 0 && Items.isTool(p.getInventory().getItem(e.getHotbarButton())));
    // getHotbarButton is -1 when no number key was pressed. Pressing key 4 while hotbar slot 3
    // holds a tool is therefore caught even if the clicked slot is empty.
    if (toolInvolved || active(p)) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onDrag(InventoryDragEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) {
      return;
    }
    // Only the old cursor is checked, since a drag spreads the cursor item across slots.
    if (active(p) || (e.getOldCursor() != null && Items.isTool(e.getOldCursor()))) {
      e.setCancelled(true);
    }
  }

  /**
   * With ignoreCancelled, events already cancelled elsewhere skip this guard.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent e) {
    guard(e.getPlayer(), e);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent e) {
    guard(e.getPlayer(), e);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onAttack(EntityDamageByEntityEvent e) {
    // Together the two branches cancel any attack by an active staff player, whether or not the
    // victim is a player.
    if (e.getDamager() instanceof Player p && active(p) && !(e.getEntity() instanceof Player)) {
      e.setCancelled(true);
    } else if (e.getDamager() instanceof Player p2 && active(p2)) {
      e.setCancelled(true);
    }
  }

  private void guard(Player p, Cancellable e) {
    if (active(p)) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onUse(PlayerInteractEvent e) {
    // Off-hand and physical triggers are ignored, so a click is handled once, through the main
    // hand.
    if (e.getHand() != EquipmentSlot.HAND || e.getAction() == Action.PHYSICAL) {
      return;
    }
    Player p = e.getPlayer();
    String tool = Items.toolOf(e.getItem());
    if (tool == null) {
      return;
    }
    // The event is cancelled before the Staff Mode check, so the tool item's normal vanilla use
    // never happens.
    e.setCancelled(true);
    if (!active(p)) {
      // A left-over tool without Staff Mode is removed from the hand right away.
      p.getInventory().setItemInMainHand(null);
      return;
    }
    Messages m = runtime.get().messages();
    switch (tool) {
      case StaffKit.RANDOM_TP -> randomTeleport(p, m);
      case StaffKit.VANISH -> {
        p.sendMessage(backend.toggleVanish(p).message());
        // The item is rebuilt with the vanish state read back from the backend after the toggle
        // and placed at the configured slot; slotOf falls back to slot 0 when the hotbar map has
        // no entry for the tool.
        p.getInventory().setItem(slotOf(tool), StaffKit.item(StaffKit.VANISH, m, backendVanished(p)));
        Sounds.click(p);
      }
      // A new menu instance is built and opened on every click.
      case StaffKit.PANEL -> new MainMenu(panel, backend, p).open();
      case StaffKit.EXIT -> p.sendMessage(backend.toggleStaffMode(p).message());
      case StaffKit.COMPASS -> compass(p, m);
      // Unknown tool ids do nothing, but the event stays cancelled.
      default -> {}
    }
  }

  private boolean backendVanished(Player p) {
    return backend.summary(p).vanished();
  }

  private int slotOf(String tool) {
    return runtime.get().settings().hotbar.getOrDefault(tool, 0);
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onUseOnPlayer(PlayerInteractEntityEvent e) {
    // Handling the action only in the plain event keeps one click from running the tool twice.
    if (e instanceof PlayerInteractAtEntityEvent) {
      // The at-entity variant only blocks tool use; the plain event runs the tool action.
      if (Items.isTool(e.getPlayer().getInventory().getItem(e.getHand()))) {
        e.setCancelled(true);
      }
      return;
    }
    Player p = e.getPlayer();
    // The item is read from the hand named by the event, so an off-hand tool is caught too.
    String tool = Items.toolOf(p.getInventory().getItem(e.getHand()));
    if (tool == null) {
      return;
    }
    e.setCancelled(true);
    // Tools used on non-player entities, or by players outside Staff Mode, are blocked without any
    // action.
    if (!active(p) || !(e.getRightClicked() instanceof Player target)) {
      return;
    }
    Records.PlayerRef ref = new Records.PlayerRef(target.getUniqueId(), target.getName());
    if (tool.equals(StaffKit.FREEZE)) {
      p.sendMessage(backend.toggleFreeze(p, ref).message());
    } else if (tool.equals(StaffKit.INSPECT)) {
      // The close callback passed to ProfileMenu closes the staff member's inventory.
      new ProfileMenu(panel, backend, p, ref, () -> p.closeInventory()).open();
    }
  }

  private void randomTeleport(Player p, Messages m) {
    List<Player> candidates =
        Bukkit.getOnlinePlayers().stream()
            // Only other players outside Staff Mode and without panel access are candidates.
            .filter(o -> !o.equals(p)
                && !staffMode.active(o.getUniqueId())
                && !o.hasPermission("staffpanel.panel.use"))
            .map(o -> (Player) o)
            .toList();
    if (candidates.isEmpty()) {
      p.sendMessage(m.chat("staffmode.no-players"));
      Sounds.denied(p);
      return;
    }
    // nextInt(size) picks a uniform index from 0 to size-1. The empty check above is required
    // because nextInt(0) throws IllegalArgumentException.
    Player pick = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    // The teleport is asynchronous, so the confirmation is sent without waiting for it to finish.
    p.teleportAsync(pick.getLocation());
    p.sendMessage(m.chat("staffmode.random-tp", Messages.text("name", pick.getName())));
    Sounds.play(p, Sounds.OK, 0.8f, 1.6f);
  }

  private void compass(Player p, Messages m) {
    // Only the report currently assigned to this staff member is used.
    Optional<Report> r = reports.assignedTo(p.getUniqueId());
    if (r.isEmpty()) {
      p.sendMessage(m.chat("staffmode.compass-none"));
      Sounds.denied(p);
      return;
    }
    // Bukkit.getPlayer returns null when the reported player is not online here.
    Player target = Bukkit.getPlayer(r.get().target());
    if (target == null) {
      p.sendMessage(m.chat("staffmode.compass-offline", Messages.text("name", r.get().targetName())));
      Sounds.denied(p);
      return;
    }
    // Sneaking teleports straight to the target; otherwise only the compass points at the target's
    // current location and the report id is shown.
    if (p.isSneaking()) {
      p.teleportAsync(target.getLocation());
      p.sendMessage(m.chat("staffmode.compass-tp", Messages.text("name", target.getName())));
    } else {
      p.setCompassTarget(target.getLocation());
      p.sendMessage(m.chat("staffmode.compass-set", Messages.text("name", target.getName()),
          Messages.text("id", r.get().id())));
    }
    Sounds.ok(p);
  }
}
