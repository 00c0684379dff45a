/*
 * Guards each stage of a connection. It rejects banned players at async pre-login and non-staff
 * during maintenance, and it sets the maintenance MOTD. It also hides vanished players from the
 * server list. On join it registers the player with the tracker, loads their mute and applies
 * vanish, then schedules delayed staff-mode recovery and an open-report summary through Sched. On
 * quit it ends staff mode, handles the freeze-logout ban, and finally has each service forget the
 * player's UUID.
 */
package link.systemlukas.staffpanel.listener;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.util.Optional;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.LiveBackend;
import link.systemlukas.staffpanel.config.Runtime;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.service.Actor;
import link.systemlukas.staffpanel.service.Audit;
import link.systemlukas.staffpanel.service.ChatService;
import link.systemlukas.staffpanel.service.FreezeService;
import link.systemlukas.staffpanel.service.PlayerTracker;
import link.systemlukas.staffpanel.service.PunishmentService;
import link.systemlukas.staffpanel.service.ReportService;
import link.systemlukas.staffpanel.service.ServerState;
import link.systemlukas.staffpanel.service.StaffModeService;
import link.systemlukas.staffpanel.service.VanishService;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ConnectionListener implements Listener {

  private final Sched sched;
  private final Supplier<Runtime> runtime;
  private final PunishmentService punishments;
  private final ServerState state;
  private final PlayerTracker tracker;
  private final VanishService vanish;
  private final StaffModeService staffMode;
  private final FreezeService freeze;
  private final ChatService chat;
  private final ReportService reports;
  private final Audit audit;
  private final LiveBackend backend;

  public ConnectionListener(
      Sched sched,
      Supplier<Runtime> runtime,
      PunishmentService punishments,
      ServerState state,
      PlayerTracker tracker,
      VanishService vanish,
      StaffModeService staffMode,
      FreezeService freeze,
      ChatService chat,
      ReportService reports,
      Audit audit,
      LiveBackend backend) {
    this.sched = sched;
    this.runtime = runtime;
    this.punishments = punishments;
    this.state = state;
    this.tracker = tracker;
    this.vanish = vanish;
    this.staffMode = staffMode;
    this.freeze = freeze;
    this.chat = chat;
    this.reports = reports;
    this.audit = audit;
    this.backend = backend;
  }

  // Any error during the ban lookup is treated as "no active ban", so players are not locked out.
  @EventHandler(priority = EventPriority.HIGH)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    // A login that an earlier listener already refused is left alone, so its result and kick
    // message are not replaced.
    if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
      return;
    }
    try {
      // The lookup gets both the UUID and the connecting address.
      Optional<Punishment> ban = punishments.banAtLogin(event.getUniqueId(), event.getAddress());
      // The message from screen(p) becomes the text shown on the ban kick.
      ban.ifPresent(p -> event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, punishments.screen(p)));
    } catch (RuntimeException ignored) {
      // Fail open.
    }
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onLogin(PlayerLoginEvent event) {
    // Acts only while maintenance is on and the login is still allowed.
    if (!state.maintenance() || event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
      return;
    }
    Player p = event.getPlayer();
    // Either the dedicated bypass node or panel access lets a player join during maintenance.
    if (p.hasPermission("staffpanel.maintenance.bypass") || p.hasPermission(Action.PANEL_USE.node())) {
      return;
    }
    event.disallow(
        PlayerLoginEvent.Result.KICK_OTHER,
        MiniMessage.miniMessage().deserialize(runtime.get().settings().maintenanceKick));
  }

  // Vanished players must not show up in the public server list or its count.
  @EventHandler
  public void onPing(PaperServerListPingEvent event) {
    if (state.maintenance()) {
      // The MOTD is replaced only during maintenance; otherwise the existing one stays.
      event.motd(MiniMessage.miniMessage().deserialize(runtime.get().settings().maintenanceMotd));
    }
    // With nobody vanished, the listed players and the count are left unchanged.
    if (vanish.all().isEmpty()) {
      return;
    }
    // Entries without an id are kept, because the vanish lookup needs a UUID.
    event.getListedPlayers().removeIf(p -> p.id() != null && vanish.vanished(p.id()));
    // Only vanished IDs with a player online on this server are subtracted. The max clamps
    // disagreements at zero; for example, a reported 2 minus 3 gives 0.
    event.setNumPlayers(
        Math.max(
            0,
            event.getNumPlayers()
                - (int) vanish.all().stream().filter(id -> Bukkit.getPlayer(id) != null).count()));
  }

  /**
   * LOWEST priority makes tracking, mute and vanish state ready before handlers at higher
   * priorities run for the same join.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public void onJoin(PlayerJoinEvent event) {
    Player p = event.getPlayer();
    tracker.join(p);
    punishments.loadMute(p.getUniqueId());
    vanish.onJoin(p);
    // Recovery runs after a short delay (2) rather than inside the join event. The message is sent
    // only when recover reports that something was restored.
    sched.entityLater(
        p,
        () -> {
          if (staffMode.recover(p)) {
            p.sendMessage(runtime.get().messages().chat("staffmode.recovered"));
          }
        },
        2L);
    // The permission is checked at join, but the open count is read when the delayed task runs, so
    // the summary reflects reports at that moment and is skipped at zero.
    if (p.hasPermission(Action.REPORTS_NOTIFY.node())) {
      sched.entityLater(
          p,
          () -> {
            int open = reports.openCount();
            if (open > 0) {
              p.sendMessage(runtime.get().messages().chat("report.join-summary", Messages.text("count", open)));
            }
          },
          60L);
    }
  }

  /**
   * HIGH priority means the quit message cleared here overrides anything set by lower-priority
   * handlers.
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onQuit(PlayerQuitEvent event) {
    Player p = event.getPlayer();
    // Vanished players leave without a quit message.
    if (vanish.vanished(p.getUniqueId())) {
      event.quitMessage(null);
    }
    if (staffMode.active(p.getUniqueId())) {
      // Staff mode is ended while the player is still present, and the quit message is suppressed
      // as well.
      staffMode.exit(p);
      event.quitMessage(null);
    }
    Settings cfg = runtime.get().settings();
    if (freeze.frozen(p.getUniqueId())) {
      // Freeze state is dropped whether or not the logout punishment is enabled.
      freeze.drop(p.getUniqueId());
      if (cfg.freezeLogoutPunish) {
        // Leaving while frozen is punished with a ban issued by the console.
        Actor console = Actor.of(Bukkit.getConsoleSender());
        // The ban lasts cfg.freezeLogoutMillis and uses the configured reason; the audit entry
        // below records it under "freeze-logout".
        punishments.apply(
            console,
            new Records.PlayerRef(p.getUniqueId(), p.getName()),
            PunishmentKind.BAN,
            cfg.freezeLogoutMillis,
            false,
            cfg.freezeLogoutReason,
            false);
        audit.log(console, "freeze-logout", p.getUniqueId(), p.getName(), "left while frozen");
      }
    }
    // The services forget the player only now, because the checks above still read vanish,
    // staff-mode and freeze state for this UUID.
    tracker.quit(p);
    punishments.forget(p.getUniqueId());
    chat.forget(p.getUniqueId());
    vanish.drop(p.getUniqueId());
    reports.forget(p.getUniqueId());
    backend.forgetSpectator(p.getUniqueId());
  }
}
