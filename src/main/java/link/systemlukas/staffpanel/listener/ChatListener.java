/*
 * Screens player chat and commands before other listeners see them. onChat runs at the lowest
 * priority and checks, in order, staff-chat redirection, a personal mute, freeze state, a
 * server-wide chat mute and slowmode; it cancels the event at the first check that applies. Only a
 * message that passes every check is logged. staffChat renders one line and sends it to every
 * online holder of the staff-chat permission and to the console. onCommand cancels configured
 * commands for muted players.
 */
package link.systemlukas.staffpanel.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.config.Runtime;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.service.ChatService;
import link.systemlukas.staffpanel.service.FreezeService;
import link.systemlukas.staffpanel.service.PunishmentService;
import link.systemlukas.staffpanel.service.ServerState;
import link.systemlukas.staffpanel.util.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ChatListener implements Listener {

  /**
   * Read through get() on every event instead of being cached, so each event uses whatever Runtime
   * the supplier currently returns.
   */
  private final Supplier<Runtime> runtime;
  private final PunishmentService punishments;
  private final ServerState state;
  private final ChatService chat;
  private final FreezeService freeze;

  public ChatListener(
      Supplier<Runtime> runtime,
      PunishmentService punishments,
      ServerState state,
      ChatService chat,
      FreezeService freeze) {
    this.runtime = runtime;
    this.punishments = punishments;
    this.state = state;
    this.chat = chat;
    this.freeze = freeze;
  }

  /**
   * Static and given the supplier explicitly, so it works without a listener instance. The sender
   * name and text fill the "player" and "message" placeholders of the configured format, and the
   * same rendered component goes to every recipient.
   */
  public static void staffChat(Supplier<Runtime> runtime, Player from, String message) {
    Settings cfg = runtime.get().settings();
    Component line =
        MiniMessage.miniMessage()
            .deserialize(
                cfg.staffChatFormat,
                new TagResolver[] {
                  Messages.text("player", from.getName()), Messages.text("message", message)
                });
    for (Player p : Bukkit.getOnlinePlayers()) {
      if (p.hasPermission(Action.CHAT_STAFFCHAT.node())) {
        p.sendMessage(line);
      }
    }
    // The console always gets a copy, whatever permissions are set.
    Bukkit.getConsoleSender().sendMessage(line);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onChat(AsyncChatEvent event) {
    Player p = event.getPlayer();
    // Plain-text serialization drops formatting, so staff chat and the chat log receive only the
    // text content.
    String text = PlainTextComponentSerializer.plainText().serialize(event.message());
    Messages m = runtime.get().messages();

    // Staff Chat redirection comes before everything else: it is its own lane.
    if (chat.inStaffChat(p.getUniqueId()) && p.hasPermission(Action.CHAT_STAFFCHAT.node())) {
      event.setCancelled(true);
      staffChat(runtime, p, text);
      return;
    }

    Optional<Punishment> mute = punishments.mute(p.getUniqueId());
    if (mute.isPresent()) {
      event.setCancelled(true);
      Punishment mu = mute.get();
      p.sendMessage(
          m.chat(
              "punish.muted-chat",
              Messages.text("reason", mu.reason()),
              Messages.text(
                  "remaining",
                  mu.permanent()
                      ? m.raw("word.permanent")
                      : DurationParser.format(mu.remaining(System.currentTimeMillis())))));
      return;
    }
    // Frozen players are cancelled silently, with no message, unless freezeAllowChat is set.
    if (freeze.frozen(p.getUniqueId()) && !runtime.get().settings().freezeAllowChat) {
      event.setCancelled(true);
      return;
    }

    // The bypass permission skips only the chat mute and slowmode; personal mutes and freeze were
    // already checked above.
    boolean bypass = p.hasPermission(Action.CHAT_BYPASS.node());
    if (state.chatMuted() && !bypass) {
      event.setCancelled(true);
      p.sendMessage(m.chat("chat.is-muted"));
      return;
    }
    if (!bypass) {
      long wait =
          chat.slowmode().tryPass(p.getUniqueId(), state.slowmode(), System.currentTimeMillis());
      if (wait > 0) {
        event.setCancelled(true);
        // The waiting time is in milliseconds and is rounded up to whole seconds, so 1 ms shows 1
        // and 1500 ms shows 2, never 0.
        p.sendMessage(m.chat("chat.slowmode-wait", Messages.text("seconds", (wait + 999) / 1000)));
        return;
      }
    }
    // Only messages that survive every check reach the log, together with the sender's world name.
    chat.log(p.getUniqueId(), p.getWorld().getName(), text);
  }

  // Muted players must not use the configured muted commands.
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    Player p = event.getPlayer();
    // Unmuted players return here, so the label is parsed and the settings are read only for muted
    // players.
    if (punishments.mute(p.getUniqueId()).isEmpty()) {
      return;
    }
    // The leading slash is dropped and the first token is lower-cased. For example,
    // "/Minecraft:Msg bob hi" becomes "minecraft:msg" and, after the colon strip, "msg", so
    // namespaced forms match the same entry.
    String label = event.getMessage().substring(1).split(" ")[0].toLowerCase();
    int colon = label.indexOf(':');
    if (colon >= 0) {
      label = label.substring(colon + 1);
    }
    // The match is exact, so list entries only match when they are lower-case and have no
    // namespace.
    if (runtime.get().settings().mutedCommands.contains(label)) {
      event.setCancelled(true);
      p.sendMessage(runtime.get().messages().chat("punish.muted-command"));
    }
  }
}
