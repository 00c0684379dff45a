/*
 * Checks the staff tools each staff member uses on their own: freezing players, vanishing, staff
 * mode with its item kit and gear stash, and staff chat. Each test scripts a fresh Harness
 * session. The crash test runs two sessions in turn and carries the staff mode folder from one
 * server directory to the next. Freeze and staff mode stop player actions, which shows up as the
 * console's cancelled lines.
 */
package link.systemlukas.staffpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 17-20: freeze, vanish, staff mode and staff chat. */
class StaffToolsJobsTest {

    @Test
    void job17_frozenPlayerIsRemindedHeldInPlaceAndBannedForLoggingOut() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "join Bob", "as Alice /freeze Bob");
            h.expect("[Alice] [Staff] Froze Bob.");
            h.expect("[Bob title] You are frozen | Wait for staff, do not log out");
            // The frozen player is held in place, so moving to 10 64 10 leaves him at 0 64 0.
            h.run("move Bob 10 64 10", "inv Bob");
            h.expect("[Bob inv] location: 0.0 64.0 0.0");
            h.run("break Bob");
            h.expect("[console] break Bob: cancelled");
            // Attacks are cancelled in both directions, whether the frozen player attacks or is
            // attacked.
            h.run("attack Bob Alice");
            h.expect("[console] attack Bob: cancelled");
            h.run("attack Alice Bob");
            h.expect("[console] attack Alice: cancelled");
            // By default a frozen player can still chat.
            h.run("chat Bob I am here");
            h.expect("[Alice] Bob I am here");
            // Logging out while frozen earns a ban, which shows on the next join.
            h.run("quit Bob", "wait 10", "join Bob");
            h.expect("[Bob kicked] You are banned.");
            h.expect("Reason: Logged out while frozen");
        }
    }

    @Test
    void job17_refusalsAndChatWhenNotAllowed() throws Exception {
        // Both options switch behaviour off, and the blocked chat and the normal rejoin below
        // depend on them.
        try (Harness h = Harness.start("freeze.allow-chat=false", "freeze.logout-punishment.enabled=false")) {
            // Alice holds only the freeze permission, so immunity and a missing permission show up
            // as refusals.
            h.run("join Alice", "perm Alice staffpanel.players.freeze", "join Bob", "join Eve",
                    "perm Eve staffpanel.immune", "as Alice /freeze");
            h.expect("[Alice] [Staff] Usage: /freeze player");
            h.run("as Alice /freeze Nobody");
            h.expect("[Alice] [Staff] Unknown player: Nobody.");
            h.run("as Alice /freeze Eve");
            h.expect("[Alice] [Staff] Eve is immune.");
            h.run("as Bob /freeze Alice");
            h.expect("[Bob] [Staff] You lack the permission staffpanel.players.freeze.");
            h.run("as Alice /freeze Bob");
            h.expect("[Bob title] You are frozen");
            h.run("chat Bob let me go");
            h.absent("Bob let me go");
            // A second /freeze on the same player unfreezes him.
            h.run("as Alice /freeze Bob");
            h.expect("[Bob] [Staff] You are no longer frozen.");
            // With the logout punishment off, Bob rejoins normally.
            h.run("quit Bob", "join Bob");
            h.expect("[Bob] Bob joined the game");
        }
    }

    @Test
    void job18_vanishedStaffIsHiddenUnlistedSilentAndPicksNothingUp() throws Exception {
        try (Harness h = Harness.start()) {
            // Carl may see vanished staff, while Bob and Dave may not. Dave joins after the
            // vanish, which shows that players who join later are hidden from too.
            h.run("join Alice", "op Alice", "join Bob", "join Carl", "perm Carl staffpanel.vanish.see",
                    "as Alice /vanish");
            h.expect("[Alice] [Staff] You are vanished.");
            h.run("wait 2", "join Dave", "wait 2", "inv Bob");
            h.expect("[Bob inv] sees: Carl, Dave");
            h.run("inv Dave");
            h.expect("[Dave inv] sees: Bob, Carl");
            h.run("inv Carl");
            h.expect("[Carl inv] sees: Alice, Bob, Dave");
            h.run("ping");
            // The ping counts and lists only the three visible players.
            h.expect("players: 3/20 | listed: Bob, Carl, Dave");
            // Vanished staff pick nothing up, and quitting shows no leave line.
            h.run("pickup Alice DIAMOND");
            h.expect("[console] pickup Alice: cancelled");
            h.skip().run("quit Alice");
            h.absent("Alice left the game");
            // Quitting ends the vanish, so the viewers' earlier hide is undone when she rejoins.
            h.run("join Alice", "wait 2", "inv Bob");
            h.expect("[Bob inv] sees: Carl, Dave, Alice");
        }
    }

    @Test
    void job19_staffModeStashesGearHandsOutTheKitAndRestoresItExactly() throws Exception {
        try (Harness h = Harness.start()) {
            // Alice carries a sword and 7 bread so that the restore can be compared item by item.
            h.run("join Alice", "op Alice", "join Bob", "give Alice DIAMOND_SWORD", "give Alice BREAD 7",
                    "as Alice /staffmode");
            h.expect("[Alice] [Staff] Staff mode on.");
            h.run("wait 2", "inv Alice");
            h.expect("[Alice inv] flying: true, allowFlight: true");
            h.expect("[Alice inv] invulnerable: true");
            // The kit fills hotbar slots 0 to 8, leaving slots 3 and 5 empty.
            h.expect("[Alice inv] 0: ENDER_EYE x1 Random teleport");
            h.expect("[Alice inv] 1: BLUE_ICE x1 Freeze");
            h.expect("[Alice inv] 2: SPYGLASS x1 Inspect");
            h.expect("[Alice inv] 4: LIME_DYE x1 Vanish: ON");
            h.expect("[Alice inv] 6: COMPASS x1 Report compass");
            h.expect("[Alice inv] 7: NETHER_STAR x1 * Panel");
            h.expect("[Alice inv] 8: RED_DYE x1 Leave staff mode");
            h.run("inv Bob");
            // The exact assertEquals shows that Bob sees nobody, since staff mode also vanishes
            // Alice.
            assertEquals("[Bob inv] sees: ", h.expect("[Bob inv] sees:"));
            // Kit items cannot be dropped, swapped or placed, and attacks are cancelled.
            h.run("hold Alice 1", "drop Alice");
            h.expect("[console] drop Alice: cancelled");
            h.run("swap Alice");
            h.expect("[console] swap Alice: cancelled");
            h.run("place Alice");
            h.expect("[console] place Alice: cancelled");
            h.run("attack Alice Bob");
            h.expect("[console] attack Alice: cancelled");
            // Using the freeze item on a player freezes him.
            h.run("use Alice Bob");
            h.expect("[Alice] [Staff] Froze Bob.");
            // The leave item at slot 8 ends staff mode. It gives back the flight state,
            // vulnerability, the old gear in its old slots, and visibility.
            h.run("hold Alice 8", "use Alice");
            h.expect("[Alice] [Staff] Staff mode off.");
            h.run("wait 2", "inv Alice");
            h.expect("[Alice inv] flying: false, allowFlight: false");
            h.expect("[Alice inv] invulnerable: false");
            h.expect("[Alice inv] 0: DIAMOND_SWORD x1");
            h.expect("[Alice inv] 1: BREAD x7");
            h.expect("[Alice inv] sees: Bob");
        }
    }

    @Test
    void job19_kitToolsVisitInspectPointAndToggle() throws Exception {
        try (Harness h = Harness.start()) {
            // Bob and Carl stand on the same spot, 30 64 30, which is where the last check expects
            // Alice to be after the random teleport.
            h.run("join Alice", "op Alice", "join Bob", "join Carl", "move Bob 30 64 30", "move Carl 30 64 30",
                    "as Alice /staffmode", "wait 2",
                    "hold Alice 6", "use Alice");
            // The compass needs a claimed report to point at.
            h.expect("[Alice] [Staff] You have no claimed report.");
            ReportHandlingJobsTest.fileReport(h, "", "Carl");
            h.run("as Alice /panel report claim 1");
            h.expect("You claimed report #1");
            h.run("use Alice");
            h.expect("[Alice] [Staff] Compass points at Carl (report #1).");
            h.run("hold Alice 0", "use Alice");
            h.expect("[Alice] [Staff] Teleported to ");
            // Slot 4 toggles vanish, and its dye changes to match.
            h.run("hold Alice 4", "use Alice");
            h.expect("[Alice] [Staff] You are visible again.");
            h.run("inv Alice");
            h.expect("[Alice inv] 4: GRAY_DYE x1 Vanish: off");
            // The inspect item used on a player opens that player's profile, and the panel item
            // opens the main menu.
            h.run("hold Alice 2", "use Alice Bob");
            h.until("show Alice", "[Alice view] Profile");
            h.run("close Alice", "hold Alice 7", "use Alice");
            h.until("show Alice", "[Alice view] Staff Panel");
            h.run("inv Alice");
            h.expect("[Alice inv] location: 30.0 64.0 30.0");
        }
    }

    @Test
    void job19_gearComesBackOnTheNextJoinAfterACrash() throws Exception {
        // A temp directory holds the snapshot between the two servers, and its child x serves only
        // as the move target.
        Path snap = Files.createTempDirectory("staffmode").resolve("x");
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "give Alice GOLDEN_APPLE 3", "as Alice /staffmode");
            h.expect("Staff mode on.");
            // What the disk holds when the server dies now (a crash runs no onDisable).
            Files.move(h.dir.resolve("plugins/StaffPanel/staffmode"), snap);
        }
        try (Harness h = Harness.start()) {
            // The second server starts with the snapshot in place, and the emptied temp directory
            // is then removed.
            Files.move(snap, h.dir.resolve("plugins/StaffPanel/staffmode"));
            Files.delete(snap.getParent());
            h.run("join Alice");
            // Joining restores the gear that was left on disk.
            h.expect("[Alice] [Staff] Your gear from staff mode was restored.");
            h.run("inv Alice");
            h.expect("[Alice inv] 0: GOLDEN_APPLE x3");
        }
    }

    @Test
    void job20_staffChatReachesOnlyStaffByLineAndByToggle() throws Exception {
        try (Harness h = Harness.start()) {
            // Only Alice and Carl can use staff chat; Bob is the plain player.
            h.run("join Alice", "op Alice", "join Bob", "join Carl", "perm Carl staffpanel.chat.staffchat",
                    "as Alice /staffchat meet at spawn");
            h.expect("[Carl] Alice: meet at spawn");
            // Run without text, /staffchat toggles where plain chat goes.
            h.run("as Alice /staffchat");
            h.expect("[Alice] [Staff] Your chat now goes to staff chat.");
            h.run("chat Alice Bob is flying");
            h.expect("[Carl] Alice: Bob is flying");
            h.run("as Bob /staffchat hi");
            h.expect("[Bob] [Staff] You lack the permission staffpanel.chat.staffchat.");
            // Toggling again sends chat publicly, in the plain name form rather than the
            // staff-chat form with a colon.
            h.run("as Alice /staffchat", "chat Alice hello all");
            h.expect("[Bob] Alice hello all");
            h.absent("[Bob] Alice: ");
        }
    }
}
