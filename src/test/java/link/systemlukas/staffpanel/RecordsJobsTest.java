/*
 * Checks the records staff keep on each player: notes added by command or by menu and deleted
 * again, alt accounts found through a shared login address, and the log of public chat lines. Each
 * test scripts a fresh Harness session and reads the menus and messages that result.
 */
package link.systemlukas.staffpanel;


import org.junit.jupiter.api.Test;

/** Jobs 12 to 14: notes, alts and the chat log. */
class RecordsJobsTest {

    @Test
    void job12_notesByCommandAndMenu() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Bob", "as Alice /note Bob watch his builds");
            h.expect("[Alice] [Staff] Note saved for Bob.");
            h.run("as Alice /panel profile Bob");
            h.until("show Alice", "25: OAK_SIGN x1 Notes | Notes: 1");
            h.run("click Alice 25");
            h.until("show Alice", "Notes", "9: PAPER x1 Note #1 | watch his builds | By: Alice");
            // Slot 40 asks for a note in chat, and the typed line becomes note #2 without going to
            // public chat, as the absent check on Bob shows.
            h.run("click Alice 40");
            h.expect("[Alice] [Staff] Type the note in chat.");
            h.run("chat Alice said sorry");
            h.expect("[Alice] [Staff] Note saved for Bob.");
            // Notes are listed newest first.
            h.until("show Alice", "9: PAPER x1 Note #2 | said sorry", "10: PAPER x1 Note #1");
            // A right click deletes note #1 at slot 10.
            h.run("click Alice 10 right");
            h.expect("[Alice] [Staff] Note deleted.");
            h.skip();
            h.until("show Alice", "9: PAPER x1 Note #2");
            h.absent("Note #1");
            h.absent("[Bob] Alice said sorry");
        }
    }

    @Test
    void job13_altsShareAnAddressAndBannedOnesAreMarked() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Bob 127.0.0.5", "join Carl 127.0.0.5", "join Dan 127.0.0.6",
                    "as Alice /ban Carl alt abuse");
            h.expect("[Alice] [Staff] BAN for Carl applied");
            h.run("as Alice /alts Bob");
            // Bob's alts list Carl, marked BANNED, and leave out Bob himself.
            h.until("show Alice", "Alt accounts", "9: PLAYER_HEAD x1 Carl | Last seen:", "Status: BANNED");
            h.skip().run("as Alice /panel profile Dan");
            // Dan shares no address, so the count is 0 and the list shows the empty marker.
            h.until("show Alice", "23: LEAD x1 Alt accounts | Accounts: 0");
            h.skip().run("click Alice 23");
            h.until("show Alice", "22: LIME_DYE x1 No alts found");
            h.absent("PLAYER_HEAD x1 Bob");
        }
    }

    @Test
    void job14_chatLogOfPublicLines() throws Exception {
        try (Harness h = Harness.start()) {
            // The second line is sent while the chat is muted, so it is refused and never logged.
            h.run("op Alice", "join Alice", "join Bob", "chat Bob hello there", "as Alice /mutechat", "chat Bob <red>second",
                    "as Alice /mutechat", "chat Bob third line");
            h.expect("[Alice] Bob third line");
            h.run("as Alice /chatlog Bob");
            // The log lists lines newest first, each with the world it was sent in.
            h.until("show Alice", "Chat log", "9: PAPER x1", "| third line |  | World: world", "10: PAPER x1", "| hello there |");
            h.absent("second");
            h.run("as Alice /panel profile Bob");
            h.until("show Alice", "24: WRITTEN_BOOK x1 Chat log");
            h.run("click Alice 24");
            h.until("show Alice", "Chat log", "| third line |");
        }
    }
}
