package link.systemlukas.staffpanel.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chat-input prompts for values that can't come from a chest (custom reasons,
 * durations). The player's *next* chat message is captured, cancelled
 * and delivered back on the player's scheduler; typing "cancel" aborts. Prompts time
 * out after 90 seconds.
 */
public final class Prompts implements Listener {

    /**
     * With 90 000 ms the timeout check runs after 90000/50 + 20 = 1820 ticks, one second past
     * expiry at 20 ticks per second, so expires <= now holds by then.
     */
    private static final long TIMEOUT_MILLIS = 90_000;

    private record Pending(Consumer<String> onText, Runnable onCancel, long expires) { }

    /**
     * Concurrent map because onChat runs on the async chat thread while ask() and the timeout task
     * run on the player's scheduler.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private final Sched sched;
    private final java.util.function.Supplier<Messages> msg;

    Prompts(JavaPlugin plugin, Sched sched, java.util.function.Supplier<Messages> msg) {
        this.sched = sched;
        this.msg = msg;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Close the inventory, ask for text via chat, then feed the result back.
     * {@code onCancel} runs on cancel and timeout so flows can reopen a menu.
     */
    public void ask(Player player, String promptKey, Consumer<String> onText, Runnable onCancel) {
        // Each player holds at most one prompt. A new ask() replaces the previous one without
        // running its onCancel.
        player.closeInventory();
        pending.put(player.getUniqueId(),
                new Pending(onText, onCancel, System.currentTimeMillis() + TIMEOUT_MILLIS));
        player.sendMessage(msg.get().chat(promptKey));
        player.sendMessage(msg.get().chat("prompt.cancel-hint"));
        Sounds.play(player, Sounds.TICK, 0.8F, 1.6F);
        // The task compares expiry times rather than identity. If a newer prompt has replaced this
        // one, its later expiry makes this task leave it alone.
        sched.entityLater(player, () -> {
            Pending p = pending.get(player.getUniqueId());
            // remove(key, value) fails once onChat has consumed the prompt, so only one of the
            // two callbacks runs.
            if (p != null && p.expires() <= System.currentTimeMillis() && pending.remove(player.getUniqueId(), p)) {
                player.sendMessage(msg.get().chat("prompt.timeout"));
                p.onCancel().run();
            }
        }, (TIMEOUT_MILLIS / 50) + 20);
    }

    /**
     * LOWEST runs before the other priorities, so the answer is cancelled before other chat
     * listeners handle it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        // remove() consumes the prompt exactly once; any later message is ordinary chat.
        Pending p = pending.remove(event.getPlayer().getUniqueId());
        if (p == null) return;
        event.setCancelled(true); // never deliver prompt answers into global chat
        String text = PlainTextComponentSerializer.plainText()
                .serialize(event.message()).trim();
        Player player = event.getPlayer();
        // The event is async, so the callbacks, which reopen menus, are handed back to the
        // player's scheduler.
        sched.entity(player, () -> {
            // An empty message after trimming counts as a cancel, the same as "cancel" in any
            // case.
            if (text.equalsIgnoreCase("cancel") || text.isEmpty()) {
                player.sendMessage(msg.get().chat("prompt.cancelled"));
                p.onCancel().run();
            } else {
                p.onText().accept(text);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving drops the prompt without running onCancel.
        pending.remove(event.getPlayer().getUniqueId());
    }
}
