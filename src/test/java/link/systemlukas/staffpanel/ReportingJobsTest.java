/*
 * Checks filing a report through the report menu and the limits placed on it. Picking a category
 * submits the report. Staff are then told by a chat line, a clickable line, the action bar and a
 * sound. The cooldown, per-target and daily limits refuse later attempts.
 */
package link.systemlukas.staffpanel;


import org.junit.jupiter.api.Test;

/** Job 15: filing a report. */
class ReportingJobsTest {

    @Test
    void job15_reportFiledAndStaffNotified() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Bob", "join Carl", "as Carl /report Bob flying around");
            h.until("show Carl", "Report a player", "4: PLAYER_HEAD x1 Bob | Details: flying around", "10: DIAMOND_SWORD x1 Hacking / cheating");
            // Slot 31 takes new details from chat, replacing the details given with the command.
            h.run("click Carl 31");
            h.expect("[Carl] [Staff] Type the details in chat.");
            h.run("chat Carl fly hacks");
            h.until("show Carl", "Details: fly hacks");
            h.run("click Carl 10");
            h.expect("[Alice] [Staff] Report #1: Carl reported Bob for Hacking / cheating: fly hacks");
            h.expect("[Alice] [Claim] [Open]");
            h.expect("[Alice actionbar] New report: Bob (Hacking / cheating)");
            h.expect("[Alice sound] minecraft:block.note_block.bell");
            h.expect("[Carl] [Staff] Report #1 against Bob sent. Thank you!");
            // The reported player is not told about the report.
            h.absent("[Bob] [Staff] Report");
            h.run("op Dan", "join Dan");
            // Staff who join later get a count of the open reports.
            h.expect("[Dan] [Staff] Open reports: 1.");
            // With the default cooldown, a second report filed soon after is refused with the time
            // left to wait.
            h.run("as Carl /report Alice", "wait 2", "click Carl 11");
            h.expect("[Carl] [Staff] Wait 1m");
        }
    }

    @Test
    void job15_refusedWithTheirLine() throws Exception {
        // The cooldown is switched off so that the per-target and daily rules can be seen on their
        // own.
        try (Harness h = Harness.start("reports.cooldown-seconds=0", "reports.max-per-day=2")) {
            h.run("join Bob", "join Carl", "join Dan", "as Carl /report Carl");
            h.expect("[Carl] [Staff] You cannot report yourself.");
            h.run("as Carl /report Bob", "wait 2", "click Carl 10");
            h.expect("[Carl] [Staff] Report #1 against Bob sent.");
            // Reporting the same target again is refused even without a cooldown.
            h.run("as Carl /report Bob", "wait 2", "click Carl 12");
            h.expect("[Carl] [Staff] You reported Bob recently.");
            h.run("as Carl /report Dan", "wait 2", "click Carl 12");
            h.expect("[Carl] [Staff] Report #2 against Dan sent.");
            // Reports #1 and #2 use up the limit of 2, and the refused attempt did not count
            // toward it.
            h.run("as Carl /report Bob", "wait 2", "click Carl 14");
            h.expect("[Carl] [Staff] You reached today's report limit.");
        }
    }
}
