/*
 * Checks the tools staff use to run the server: chat control by command and by menu, maintenance
 * mode, broadcasts and the performance monitor. Each test scripts a fresh Harness session. Options
 * given to Harness.start set config values such as the maintenance kick message and motd.
 */
package link.systemlukas.staffpanel;

import org.junit.jupiter.api.Test;

/** Jobs 21-24: chat control, maintenance, broadcast and the monitor. */
class ServerToolsJobsTest {

    @Test
    void job21_slowmodeMuteChatAndClearChatByCommand() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "join Bob", "as Alice /slowmode 30");
            h.expect("[Bob] [Staff] Slowmode: one message every 30 s.");
            // With slowmode 30, the first line goes through and the next line sent right after it
            // is refused.
            h.run("chat Bob first");
            h.expect("[Alice] Bob first");
            h.run("chat Bob second");
            h.expect("[Bob] [Staff] Slowmode: wait 30 s.");
            h.run("as Alice /slowmode off", "chat Bob third");
            h.expect("[Alice] Bob third");
            h.run("as Alice /mutechat");
            h.expect("[Bob] [Staff] The chat is now muted.");
            h.run("chat Bob fourth");
            h.expect("[Bob] [Staff] The chat is muted right now.");
            // Staff can still chat while the chat is muted.
            h.run("chat Alice staff may talk");
            h.expect("[Bob] Alice staff may talk");
            h.run("as Alice /mutechat");
            h.expect("[Bob] [Staff] The chat is open again.");
            // Staff and players see different lines when the chat is cleared.
            h.run("as Alice /clearchat");
            h.expect("[Alice] [Staff] The chat was cleared by Alice.");
            h.expect("[Bob] [Staff] The chat was cleared by staff.");
        }
    }

    @Test
    void job21_chatToolsMenuAndBadSlowmodeValues() throws Exception {
        try (Harness h = Harness.start()) {
            // 3601 is one over the allowed range and soon is not a number, so both get the usage
            // line.
            h.run("join Alice", "op Alice", "join Bob", "as Alice /slowmode 3601");
            h.expect("[Alice] [Staff] Usage: /slowmode seconds (0-3600) or off");
            h.run("as Alice /slowmode soon");
            h.expect("[Alice] [Staff] Usage: /slowmode seconds (0-3600) or off");
            h.run("as Alice /panel");
            // This only waits for slot 32 to exist; its item is not checked.
            h.until("show Alice", "32: ");
            h.run("click Alice 32");
            // The clock's stack size of 5 matches its 5 seconds.
            h.until("show Alice", "12: CLOCK x5 Slowmode 5 s");
            h.run("click Alice 12");
            h.expect("[Bob] [Staff] Slowmode: one message every 5 s.");
            // The menu refreshes to show the new slowmode value.
            h.until("show Alice", "Slowmode: 5");
            h.run("click Alice 23");
            h.expect("[Bob] [Staff] The chat is now muted.");
            h.run("click Alice 21");
            h.expect("[Bob] [Staff] The chat was cleared by staff.");
        }
    }

    @Test
    void job22_maintenanceKicksRefusesLoginsAndSetsTheMotd() throws Exception {
        // The kick message and the motd come from the options given here.
        try (Harness h = Harness.start("maintenance.kick-message=Back soon", "maintenance.motd=Closed for work")) {
            h.run("join Alice", "op Alice", "join Bob", "as Alice /maintenance on");
            h.expect("[Alice] [Staff] Maintenance is on.");
            h.expect("[Bob kicked] Back soon");
            h.run("join Bob");
            h.expect("[Bob kicked] Back soon");
            // Carl is given the bypass permission and rejoins, and is then let in while
            // maintenance is on.
            h.run("join Carl", "perm Carl staffpanel.maintenance.bypass", "quit Carl", "join Carl");
            h.expect("[Carl] Carl joined the game");
            h.run("ping");
            h.expect("[ping] motd: Closed for work");
            h.run("as Alice /panel tools");
            h.until("show Alice", "11: REDSTONE_LAMP x1 * Maintenance: ON");
            h.run("click Alice 11");
            h.expect("[Alice] [Staff] Maintenance is off.");
            h.run("join Bob");
            h.expect("[Bob] Bob joined the game");
            // With maintenance off, the motd goes back to the server's own default.
            h.run("ping");
            h.expect("[ping] motd: A Minecraft Server");
        }
    }

    @Test
    void job23_broadcastFromATemplateOrTypedTextWithPreview() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "join Bob", "as Alice /panel tools");
            h.until("show Alice", "15: BELL");
            h.run("click Alice 15");
            h.until("show Alice", "31: GRAY_DYE x1 No text chosen");
            // Slot 10 picks a template and slot 29 selects title mode, after which the Send button
            // at slot 33 names that mode.
            h.run("click Alice 10", "wait 2", "click Alice 29");
            h.until("show Alice", "33: LIME_CONCRETE x1 * Send (title)");
            // Slot 31 sends a preview to Alice alone, while slot 33 sends the broadcast to
            // everyone.
            h.run("click Alice 31");
            h.expect("[Alice title] The server restarts in 5 minutes.");
            h.run("click Alice 33");
            h.expect("[Bob title] The server restarts in 5 minutes.");
            // Slot 22 takes typed text from chat, and Send then uses chat mode.
            h.run("as Alice /panel tools", "wait 5", "click Alice 15", "wait 5", "click Alice 22");
            h.expect("[Alice] [Staff] Type the broadcast text in chat.");
            h.run("chat Alice Event starts now");
            h.until("show Alice", "33: LIME_CONCRETE x1 * Send (chat)");
            h.run("click Alice 33");
            h.expect("[Bob] [Broadcast] Event starts now");
        }
    }

    @Test
    void job24_monitorGraphsRealSamplesAndRanksLagChunks() throws Exception {
        try (Harness h = Harness.start()) {
            // Seeds chunk 3, -2 of world with 40 entities and 5 tile entities, and chunk 0, 0 of
            // world_nether with 2 entities and 1 tile entity.
            h.run("join Alice", "op Alice", "entities world 3 -2 40 5", "entities world_nether 0 0 2 1",
                    "as Alice /panel monitor");
            h.until("show Alice", "4: CLOCK x1 Server vitals | Online: 1");
            // The graph at slot 44 shows TPS first. Slot 46 switches it to MSPT, and slot 48 opens
            // the world list.
            h.until("show Alice", "44: LIME_STAINED_GLASS_PANE x1 TPS: 20.00 | When: now");
            h.until("show Alice", "% | Used: ");
            h.run("click Alice 46");
            h.until("show Alice", "44: LIME_STAINED_GLASS_PANE x1 MSPT: ");
            h.run("click Alice 48");
            h.until("show Alice", "world_nether | Type: nether | Chunks: 1 | Entities: 2 | Tile entities: 1");
            h.run("click Alice 27");
            h.until("show Alice", "50: TNT_MINECART");
            h.run("click Alice 50");
            // The seeded chunk ranks first by score.
            h.until("show Alice", "10: RED_CONCRETE x1 #1 score");
            h.until("show Alice", "Chunk: 3, -2 | Entities: 40 | Tile entities: 5");
            h.run("click Alice 10");
            // The teleport targets the middle of the chunk: 3 * 16 + 8 = 56 and -2 * 16 + 8 = -24.
            // The final location adds half a block on each of those axes, giving 56.5 and -23.5.
            h.expect("[Alice] [Staff] Teleported to chunk 56, -24.");
            h.run("wait 2", "inv Alice");
            h.expect("[Alice inv] location: 56.5 65.0 -23.5");
        }
    }
}
