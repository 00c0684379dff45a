/*
 * Checks how staff handle player reports from start to finish. Bob files a report through the
 * report menu, and staff claim it from the queue or by command. They then act on it from its
 * workbench and resolve it, after which the reporter is told the outcome. The shared fileReport
 * helper is also used by StaffToolsJobsTest.
 */
package link.systemlukas.staffpanel;

import org.junit.jupiter.api.Test;

/** Job 16: staff take reports from the queue, work them and close them. */
class ReportHandlingJobsTest {

    /** Bob files report #1 (category Griefing). */
    static void fileReport(Harness h, String details, String target) {
        // Bob must be online for this helper, and details may be empty. It expects id #1, so it
        // only works when no report exists yet. Picking the Griefing category at slot 12 sends the
        // report.
        h.run("as Bob /report " + target + " " + details);
        h.until("show Bob", "12: TNT_MINECART x1 Griefing");
        h.run("click Bob 12");
        h.expect("[Bob] [Staff] Report #1 against " + target + " sent");
    }

    @Test
    void job16_reportIsClaimedFromTheQueueAndResolvedAndTheReporterIsTold() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Alice", "op Alice", "join Bob", "join Carl");
            fileReport(h, "broke my house", "Carl");
            h.run("as Alice /panel reports");
            h.until("show Alice", "9: TNT_MINECART x1 * #1 Carl | Reporter: Bob | Category: Griefing | Details: broke my house");
            // A shift-left click claims the report straight from the queue.
            h.run("click Alice 9 shift_left");
            h.expect("[Alice] [Staff] You claimed report #1 against Carl.");
            h.until("show Alice", "Status: claimed by Alice");
            h.run("click Alice 9");
            h.until("show Alice", "32: RED_CONCRETE x1 Resolve: abuse");
            // Slot 31 resolves the report without a punishment, and the reporter hears the
            // resolution text.
            h.run("click Alice 31");
            h.expect("[Bob] [Staff] Your report #1 against Carl was resolved: No violation found");
            h.expect("[Alice] [Staff] Report #1 resolved.");
            // Three clicks on slot 47 step the queue filter round to a view that includes the
            // resolved report, which is shown grey.
            h.run("as Alice /panel reports", "wait 5", "click Alice 47", "wait 2", "click Alice 47", "wait 2", "click Alice 47");
            h.until("show Alice", "9: GRAY_DYE x1 #1 Carl | Reporter: Bob");
        }
    }

    @Test
    void job16_workbenchTeleportsClaimsByCommandOnceAndResolvesWithANote() throws Exception {
        try (Harness h = Harness.start()) {
            // Carl stands at 40 64 -20 so that the teleport can be checked at the end.
            h.run("join Alice", "op Alice", "join Bob", "join Carl", "move Carl 40 64 -20");
            fileReport(h, "", "Carl");
            h.run("as Alice /panel report 7");
            h.expect("[Alice] [Staff] No report #7.");
            // A claim without an id is a usage error, and claiming the same report twice is
            // refused.
            h.run("as Alice /panel report claim");
            h.expect("[Alice] [Staff] Usage: /panel report [claim] id");
            h.run("as Alice /panel report claim 1");
            h.expect("[Alice] [Staff] You claimed report #1 against Carl.");
            h.run("as Alice /panel report claim 1");
            h.expect("[Alice] [Staff] Report #1 is already claimed.");
            h.run("as Alice /panel report 1");
            h.until("show Alice", "10: GRAY_DYE x1 Claimed");
            // Slot 12 teleports to the accused player, slot 16 lists players with their status,
            // and slot 36 leads to the page with the punish button.
            h.run("click Alice 12");
            h.expect("[Alice] [Staff] Teleported to Carl.");
            h.run("click Alice 16");
            h.until("show Alice", "x1 Bob | Status: ");
            h.run("click Alice 36");
            h.until("show Alice", "29: NETHERITE_SWORD x1 Punish | Punish Carl.");
            h.run("click Alice 29");
            h.until("show Alice", "[Alice view] Punish");
            h.run("as Alice /panel report 1");
            h.until("show Alice", "30: LIME_CONCRETE");
            // A right click on the resolve button asks for a note, which becomes the resolution
            // text the reporter sees.
            h.run("click Alice 30 right");
            h.expect("[Alice] [Staff] Type a resolution note in chat.");
            h.run("chat Alice warned him");
            h.expect("[Bob] [Staff] Your report #1 against Carl was resolved: warned him");
            // Alice still stands where the teleport put her, on Carl's spot.
            h.run("inv Alice");
            h.expect("[Alice inv] location: 40.0 64.0 -20.0");
        }
    }
}
