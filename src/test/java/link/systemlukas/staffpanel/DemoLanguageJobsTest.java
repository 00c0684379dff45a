package link.systemlukas.staffpanel;

import org.junit.jupiter.api.Test;

/** Jobs 30-31: the demo sandbox and the German texts. */
class DemoLanguageJobsTest {

    @Test
    void job30_demoSandboxScreensWorkOnSimulatedData() throws Exception {
        try (Harness h = Harness.start("demo.enabled=true")) {
            h.run("join Alice", "as Alice /panel demo");
            h.expect("[Alice] Welcome to the StaffPanel demo.");
            h.until("show Alice", "[Alice view] Staff Panel (demo)");
            h.run("click Alice 19");
            h.until("show Alice", "x1 RuneRider | Playtime: ");
            h.run("click Alice 45", "wait 2", "click Alice 23");
            h.until("show Alice", "10: WRITABLE_BOOK x1 * #2 ZephyrZ | Reporter: Nova_Kai");
            h.run("click Alice 10", "wait 2", "click Alice 10");
            h.expect("[Alice] [Demo] [Staff] You claimed report #2 against ZephyrZ.");
            // The item on the editor's virtual cursor goes back into the inventory when the editor is left.
            h.run("as Alice /panel demo", "wait 2", "click Alice 19");
            h.until("show Alice", "10: PLAYER_HEAD x1 Ashen_Wolf");
            h.run("click Alice 10");
            h.until("show Alice", "19: CHEST x1 Inventory");
            h.run("click Alice 19 shift_left");
            h.until("show Alice", "9: DIAMOND x11");
            h.run("click Alice 9");
            h.until("show Alice", "6: DIAMOND x11 Diamond | On your cursor");
            h.run("click Alice 45", "wait 2", "click Alice 19 shift_left");
            h.until("show Alice", "Inventory (edit)", "42: DIAMOND x11");
            h.run("as Alice /panel");
            h.expect("[Alice] [Staff] You lack the permission staffpanel.panel.use.");
        }
    }

    @Test
    void job30_demoOnlyAnswersWithTheNoticeAndResetsTheSandbox() throws Exception {
        try (Harness h = Harness.start("demo.only=true")) {
            h.run("join Alice", "op Alice", "as Alice /ban Bob");
            h.expect("[Alice] [Staff] This is a demo build: use /panel to open the sandbox.");
            h.run("as Alice /panel");
            h.expect("[Alice] Welcome to the StaffPanel demo.");
            h.until("show Alice", "23: WRITABLE_BOOK x3 * Reports | Open: 3");
            h.run("click Alice 23", "wait 2", "click Alice 10", "wait 2", "click Alice 10");
            h.expect("You claimed report #2");
            h.run("wait 2", "as Alice /panel");
            h.until("show Alice", "Open reports: 3 (mine: 1)");
            h.run("as Alice /panel reset");
            h.expect("[Alice] [Staff] The sandbox starts over.");
            h.until("show Alice", "Open reports: 3 (mine: 0)");
        }
    }

    @Test
    void job31_germanShowsEveryLineInGerman() throws Exception {
        try (Harness h = Harness.start("language=de")) {
            h.absent("missing key");
            h.run("join Alice", "op Alice", "join Bob", "as Alice /vanish");
            h.expect("[Alice] [Staff] Du bist unsichtbar.");
            h.run("as Bob /report Alice");
            h.until("show Bob", "[Bob view] Spieler melden");
            h.run("click Bob 10");
            h.expect("[Alice] [Staff] Meldung #1: Bob meldet Alice wegen Hacking / cheating: -");
            h.expect("[Bob] [Staff] Meldung #1 gegen Alice gesendet. Danke!");
            h.run("as Alice /panel");
            h.until("show Alice", "4: PLAYER_HEAD x1 Hallo, Alice | Server: main");
            h.until("show Alice", "53: BARRIER x1 Schließen | Dieses Menü schließen.");
        }
    }
}
