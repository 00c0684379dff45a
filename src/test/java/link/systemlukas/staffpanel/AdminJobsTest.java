package link.systemlukas.staffpanel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.sun.net.httpserver.HttpServer;

import link.systemlukas.staffpanel.api.StaffActionEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Jobs 25-29: staff list, audit, admin commands, permissions and PlaceholderAPI. */
class AdminJobsTest {

    @Test
    void job25_staffListShowsOnlineAndKnownStaffWithTheirClaims() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "join Carl", "op Carl", "quit Carl", "join Bob", "join Dave");
            ReportHandlingJobsTest.fileReport(h, "x", "Dave");
            h.run("as Alice /panel report claim 1");
            h.expect("You claimed report #1");
            h.run("as Alice /staffmode", "as Alice /panel staff");
            h.until("show Alice", "Alice | Claimed reports: 1 | Vanished: yes | Status: in staff mode");
            h.until("show Alice", "Carl | Claimed reports: 0 | Vanished: no | Status: last seen");
            h.absent("x1 Bob |");
        }
    }

    public static final class Spy implements Listener {
        final Queue<String> seen = new ConcurrentLinkedQueue<>();

        @EventHandler
        public void on(StaffActionEvent e) {
            seen.add(e.action() + " " + e.actorName() + " " + e.targetName());
        }
    }

    @Test
    void job26_auditListsActionsFiresTheEventAndPostsToTheWebhook() throws Exception {
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Queue<String> posts = new ConcurrentLinkedQueue<>();
        hook.createContext("/hook", x -> {
            posts.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        hook.start();
        try (Harness h = Harness.start("discord-webhook.url=http://127.0.0.1:" + hook.getAddress().getPort() + "/hook",
                "discord-webhook.allow-insecure=true", "discord-webhook.events=[freeze]")) {
            Spy spy = new Spy();
            h.server.getPluginManager().registerEvents(spy, h.plugin);
            h.run("join Alice", "op Alice", "join Bob", "as Alice /freeze Bob");
            h.expect("Froze Bob.");
            h.run("as Alice /vanish", "as Alice /panel audit");
            h.until("show Alice", "x1 freeze | By: Alice | Target: Bob");
            h.until("show Alice", "x1 vanish | By: Alice | Target: -");
            assertTrue(h.server.await(() -> spy.seen.contains("freeze Alice Bob") && posts.size() == 1, 10_000),
                    spy.seen + " " + posts);
            assertTrue(posts.peek().contains("\"title\":\"freeze\"") && posts.peek().contains("**Alice** → **Bob**"), posts.peek());
        } finally {
            hook.stop(0);
        }
    }

    @Test
    void job27_reloadVersionHelpAndTabCompletion() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "as Alice /panel version");
            h.expect("[Alice] [Staff] StaffPanel 1.0.0");
            h.run("as Alice /sp help");
            h.expect("[Alice] [Staff] StaffPanel commands:");
            h.expect("[Alice] /panel profile player");
            Path config = h.dir.resolve("plugins/StaffPanel/config.yml");
            String good = Files.readString(config).replace("language: en", "language: de");
            Files.writeString(config, good.replace("type: sqlite", "type: oracle"));
            h.run("as Alice /panel reload");
            h.expect("[Alice] [Staff] Reload rejected: ");
            h.run("as Alice /vanish");
            h.expect("[Alice] [Staff] You are vanished.");
            Files.writeString(config, good);
            h.run("as Alice /panel reload");
            h.expect("[Alice] [Staff] Config and language reloaded.");
            h.run("as Alice /vanish");
            h.expect("[Alice] [Staff] Du bist wieder sichtbar.");
            h.run("tab Alice /fre");
            h.expect("[Alice tab] freeze");
            h.run("tab Alice /panel re");
            h.expect("[Alice tab] reports, reload");
            for (String c : "panel profile,punish,ban,tempban,unban,mute,tempmute,unmute,kick,warn,history,note,alts,chatlog,invsee,endersee,freeze,report".split(",")) {
                h.run("tab Alice /" + c + " Al");
                h.expect("[Alice tab] Alice");
            }
            h.run("tab Alice /tempban Alice 1");
            h.expect("[Alice tab] 1h, 1d");
            h.run("tab Alice /ban Alice -");
            h.expect("[Alice tab] -s, -ip");
            h.run("tab Alice /mute Alice @");
            h.expect("[Alice tab] @hacking, @grief, @spam, @insult, @ads, @rules");
            h.run("tab Alice /slowmode 3");
            h.expect("[Alice tab] 3, 30");
            h.run("tab Alice /maintenance o");
            h.expect("[Alice tab] on, off");
        }
    }

    @Test
    void job28_roleBundlesAreaWildcardsAndImmunity() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Hana", "perm Hana staffpanel.role.helper", "join Mo", "perm Mo staffpanel.role.moderator",
                    "join Cid", "perm Cid staffpanel.chat.*", "join Ida", "perm Ida staffpanel.immune", "join Root",
                    "perm Root staffpanel.*", "join Pat");
            h.run("as Hana /panel");
            h.until("show Hana", "34: GRAY_DYE x1 Audit log | Locked | Needs staffpanel.audit.view");
            h.run("as Hana /slowmode 5");
            h.expect("[Hana] [Staff] You lack the permission staffpanel.chat.slowmode.");
            h.run("as Mo /slowmode 5");
            h.expect("[Mo] [Staff] Slowmode: one message every 5 s.");
            h.run("as Cid /mutechat");
            h.expect("[Cid] [Staff] The chat is now muted.");
            h.run("as Cid /freeze Pat");
            h.expect("[Cid] [Staff] You lack the permission staffpanel.players.freeze.");
            h.run("as Mo /freeze Ida");
            h.expect("[Mo] [Staff] Ida is immune.");
            h.run("as Root /freeze Ida");
            h.expect("[Root] [Staff] Froze Ida.");
            h.run("as Pat /report Ida", "wait 5", "show Pat");
            h.expect("[Pat view] Report a player");
            h.run("as Pat /panel");
            h.expect("[Pat] [Staff] You lack the permission staffpanel.panel.use.");
        }
    }

    @Test
    void job29_placeholdersFollowTheServerState() throws Exception {
        String keys = "papi Alice %staffpanel_reports_open% %staffpanel_reports_claimed% %staffpanel_staff_online% "
                + "%staffpanel_bans_active% %staffpanel_mutes_active% %staffpanel_slowmode% %staffpanel_chat_muted% "
                + "%staffpanel_vanished% %staffpanel_staffmode% %staffpanel_maintenance% %staffpanel_tps%";
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "join Bob", "join Carl", "join Dave", "wait 20", keys);
            h.expect("[papi] 0 0 1 0 0 0 no no no off 20.0");
            ReportHandlingJobsTest.fileReport(h, "x", "Carl");
            h.run("as Alice /panel report claim 1", "as Alice /ban Dave cheating", "as Alice /mute Carl spam",
                    "as Alice /freeze Bob");
            h.until("papi Carl %staffpanel_muted% %staffpanel_frozen%", "[papi] yes no");
            h.until("papi Bob %staffpanel_muted% %staffpanel_frozen%", "[papi] no yes");
            h.run("as Alice /slowmode 10", "as Alice /mutechat", "as Alice /staffmode", "as Alice /maintenance on");
            h.until(keys, "[papi] 1 1 0 1 1 10 yes yes yes on 20.0");
        }
    }
}
