/*
 * Keeps one demo sandbox session per player UUID, each pairing a fresh SandboxState with a
 * SandboxBackend built on that same state, which the MainMenu then drives. open creates or resumes
 * the session and shows the menu. Only on a first open does it send the welcome lines and schedule
 * a fake incoming report. reset discards the session and reopens, so that reopen counts as first
 * again. The quit listener drops the session, and the delayed report looks the session up again
 * before touching any state.
 */
package link.systemlukas.staffpanel.demo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.gui.MainMenu;
import link.systemlukas.staffpanel.gui.Panel;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Per-player demo sandbox sessions. Each player who opens the demo gets their own sandbox state;
 * {@code reset} wipes the session, and sessions are dropped when the player quits.
 */
public final class DemoService implements Listener {

    /**
     * Both parts share one SandboxState object, so edits made through the backend are seen by
     * incomingReport and the other way round.
     */
    private record Session(SandboxState state, SandboxBackend backend) {}

    private final Panel panel;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Sched sched;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public DemoService(JavaPlugin plugin, Panel panel, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime,
            Sched sched) {
        this.panel = panel;
        this.runtime = runtime;
        this.sched = sched;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** Open the (creating or resuming) sandbox session for a player. */
    public void open(Player p) {
        Messages m = runtime.get().messages();
        // first must be decided before computeIfAbsent, because after that call the map always
        // holds a session for this UUID.
        Session existing = sessions.get(p.getUniqueId());
        boolean first = existing == null;
        // The backend is given the same st instance, plus the runtime supplier, the UUID and the
        // player's name, so menu actions read and write this session's lists.
        Session s = sessions.computeIfAbsent(p.getUniqueId(), id -> {
            SandboxState st = new SandboxState();
            return new Session(st, new SandboxBackend(st, runtime, id, p.getName()));
        });
        if (first) {
            for (String line : m.rawList("demo.welcome")) {
                p.sendMessage(MiniMessage.miniMessage().deserialize(line));
            }
            // Some time after the first open, deliver an incoming report against one of the
            // characters, so the notification + claim flow can be tried out.
            sched.entityLater(p, () -> incomingReport(p), 560L);
        }
        // A new menu is built on every open, whether the session is new or resumed, so it always
        // reflects the current sandbox contents.
        new MainMenu(panel, s.backend, p).open();
    }

    public void reset(Player p) {
        // Removing first makes the following open find no session, so a reset reseeds, resends the
        // welcome and schedules another incoming report.
        sessions.remove(p.getUniqueId());
        p.sendMessage(runtime.get().messages().chat("demo.reset"));
        open(p);
    }

    /** Files a new report in the sandbox and sends the notification a live report would. */
    private void incomingReport(Player p) {
        // The session is fetched when the task runs, not when it was scheduled: if the player quit
        // it is gone and nothing happens, and after a reset the report lands in the new session.
        Session s = sessions.get(p.getUniqueId());
        if (s == null || !p.isOnline()) return;
        Messages m = runtime.get().messages();
        SandboxState st = s.state;
        SandboxState.Npc rune = st.npc("RuneRider");
        SandboxState.Npc cobalt = st.npc("Cobalt_");
        // Next id is one above the highest existing report id; with the seeded ids 1 to 4 this
        // gives 5, and an empty list also gives 4 + 1 = 5. These ids do not use idSeq.
        long id = st.reports.stream().mapToLong(Report::id).max().orElse(4L) + 1;
        st.reports.add(new Report(id, rune.id, rune.name, cobalt.id, cobalt.name, "hacking",
                "mines straight to diamonds, x-ray?", System.currentTimeMillis(),
                Report.Status.OPEN, null, null, 0L, null, null, "world_nether", 150, 12, -88));

        // One resolver array feeds the chat line, the button line and the action bar, so all three
        // show the same placeholders.
        TagResolver[] tags = {Messages.text("id", id), Messages.text("reporter", rune.name),
                Messages.text("target", cobalt.name), Messages.text("category", "Hacking / cheating"),
                Messages.text("reason", "mines straight to diamonds, x-ray?")};
        // The demo label is prepended to the normal report notification so it reads as sandbox
        // output.
        p.sendMessage(m.bare("demo.label").append(m.chat("report.notify", tags)));
        // mirror the live notification's one-click buttons
        p.sendMessage(m.bare("report.notify-actions", tags)
                .replaceText(tb -> tb.matchLiteral("[claim]").replacement(
                        m.bare("report.btn-claim")
                                .clickEvent(ClickEvent.runCommand("/panel demo"))
                                .hoverEvent(HoverEvent.showText(m.bare("demo.open-hover")))))
                .replaceText(tb -> tb.matchLiteral("[open]").replacement(
                        m.bare("report.btn-open")
                                .clickEvent(ClickEvent.runCommand("/panel demo"))
                                .hoverEvent(HoverEvent.showText(m.bare("demo.open-hover"))))));
        p.sendActionBar(m.bare("report.notify-actionbar", tags));
        // Volume 1 and pitch 1.2 for the sound configured for live reports.
        Sounds.play(p, runtime.get().settings().reportSound, 1f, 1.2f);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        sessions.remove(e.getPlayer().getUniqueId());
    }
}
