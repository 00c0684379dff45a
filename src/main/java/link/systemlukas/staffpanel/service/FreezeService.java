/*
 * Tracks frozen players by UUID. On freeze it starts a per-player timer that re-shows a title and
 * chat message until the player is released, goes offline or is frozen again. The frozen set and
 * the since map change together, which lets each timer tell whether it still belongs to the
 * current freeze.
 */
package link.systemlukas.staffpanel.service;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

/** /freeze: the frozen set plus a task that keeps reminding frozen players. */
public final class FreezeService {

    private final Sched sched;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> since = new ConcurrentHashMap<>();

    public FreezeService(Sched sched, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime) {
        this.sched = sched;
        this.runtime = runtime;
    }

    public boolean frozen(UUID id) {
        return frozen.contains(id);
    }

    /** Toggle; returns the new state. */
    public boolean toggle(Player target) {
        // Set.remove returning true means the player was frozen, so this branch releases them and
        // clears the title the reminders left on screen.
        if (frozen.remove(target.getUniqueId())) {
            since.remove(target.getUniqueId());
            target.clearTitle();
            target.sendMessage(runtime.get().messages().chat("freeze.released"));
            Sounds.ok(target);
            return false;
        }
        frozen.add(target.getUniqueId());
        Long at = System.currentTimeMillis();
        since.put(target.getUniqueId(), at);
        Sounds.play(target, Sounds.FREEZE, 1f, 0.7f);
        remind(target);
        // Re-show the freeze title every 2 seconds until unfrozen/offline. A later freeze puts a new
        // boxed time, compared by identity even within the same millisecond, and so ends this timer.
        sched.entityTimer(target, task -> {
            if (frozen.contains(target.getUniqueId()) && since.get(target.getUniqueId()) == at && target.isOnline()) {
                remind(target);
            } else {
                task.cancel();
            }
        }, 40L, 40L, () -> {});
        return true;
    }

    private void remind(Player target) {
        Messages m = runtime.get().messages();
        // The title has no fade-in, stays for 2.5 s and fades out over 0.3 s. Together these
        // outlast the 2-second timer period, so the title does not vanish between reminders.
        target.showTitle(Title.title(m.bare("freeze.title"), m.bare("freeze.subtitle"),
                Title.Times.times(Duration.ZERO, Duration.ofMillis(2500),
                        Duration.ofMillis(300))));
        target.sendMessage(m.chat("freeze.frozen"));
    }

    /**
     * Clears state without messaging the player, so it also works for ids whose player is offline.
     * Any running timer then finds the entries missing and cancels itself.
     */
    public void drop(UUID id) {
        frozen.remove(id);
        since.remove(id);
    }

    public Set<UUID> all() {
        return Set.copyOf(frozen);
    }
}
