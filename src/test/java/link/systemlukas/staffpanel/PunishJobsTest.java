/*
 * Drives the staff panel through scripted server sessions to check punishments from start to
 * finish: issuing them by command and by the punish menu, lifting them, reading a player's history
 * and using the server-wide overview. Each test starts a fresh Harness, feeds it script steps and
 * checks the lines players see. Punishment ids therefore restart at #1 in every test, and they
 * count every kind of punishment, including warnings and kicks. Options passed to Harness.start
 * set config values for that run.
 */
package link.systemlukas.staffpanel;


import org.junit.jupiter.api.Test;

/** Jobs 7 to 11: punishing by command and menu, lifting, history and the overview. */
class PunishJobsTest {

    @Test
    void job7_punishCommandsAndTheirEffects() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Carl", "join Bob 127.0.0.7", "as Alice /warn Bob -s @rules");
            h.expect("[Bob title] Warning | Please follow the rules");
            h.expect("[Bob] [Staff] You were warned by Alice: Please follow the rules");
            // A silent action reaches staff as a line with the [silent] prefix instead of being
            // broadcast to everyone.
            h.expect("[Alice] [silent] Bob was warned by Alice: Please follow the rules");
            h.run("as Alice /tempmute Bob 10m -s spam in chat");
            h.expect("[Bob] [Staff] You were muted by Alice: spam in chat (10m)");
            h.expect("[Alice] [silent] Bob was muted by Alice");
            h.run("chat Bob hello");
            h.expect("[Bob] [Staff] You are muted: spam in chat");
            // A mute also blocks /msg, and the absent check confirms that Carl received nothing
            // from Bob.
            h.run("as Bob /msg Carl hi");
            h.expect("[Bob] [Staff] You cannot use this command while muted.");
            h.absent("[Carl] Bob");
            h.run("as Alice /kick Carl afk");
            h.expect("[Carl kicked] You were kicked.");
            // Without -s the kick is announced publicly, so Bob sees it as well.
            h.expect("[Bob] Carl was kicked by Alice: afk");
            h.run("as Alice /ban Bob -ip @hacking");
            h.expect("[Bob kicked] You are banned.");
            h.expect("[Bob kicked] Reason: Cheating or hacked client");
            h.expect("[Alice] Bob was banned by Alice: Cheating or hacked client (permanent)");
            // The id #4 follows from the order of actions in this test: warn #1, tempmute #2, kick
            // #3, ban #4.
            h.expect("[Alice] [Staff] IPBAN for Bob applied (#4).");
            // Bob comes back from a new address and is still refused, so the ban binds the
            // account. Eve then uses Bob's old address and is refused too, which shows the IP part
            // of the ban.
            h.run("join Bob 127.0.0.9");
            h.expect("[Bob kicked] You are banned.");
            h.run("join Eve 127.0.0.7");
            h.expect("[Eve kicked] You are banned.");
            h.run("join Carl", "as Alice /tempban Carl 2h grief");
            // Only the prefix is checked, because the time left depends on the clock.
            h.expect("[Carl kicked] Duration: 2h, left: ");
        }
    }

    @Test
    void job7_refusedWithTheirLine() throws Exception {
        // Setting max-temp-duration=1 caps temporary punishments, and staff see that cap as 1d.
        try (Harness h = Harness.start("punishments.max-temp-duration=1")) {
            // Dave gets the admin role permission instead of op, and Bob gets staffpanel.immune,
            // which is what refuses Dave's mute below.
            h.run("op Alice", "join Alice", "join Bob", "perm Dave staffpanel.role.admin", "join Dave", "perm Bob staffpanel.immune");
            h.run("as Alice /tempban Bob 5x grief");
            h.expect("[Alice] [Staff] That is not a valid duration");
            h.run("as Alice /kick Bob");
            h.expect("[Alice] [Staff] A reason is needed.");
            h.run("as Alice /ban Alice test");
            h.expect("[Alice] [Staff] You cannot do that to yourself.");
            h.run("as Dave /mute Bob spam");
            h.expect("[Dave] [Staff] Bob is immune.");
            // Dave is a valid target here, so only the 2d length is refused for going past the 1d
            // cap.
            h.run("as Alice /tempmute Dave 2d spam");
            h.expect("[Alice] [Staff] Too long: at most 1d.");
            h.run("as Alice /ban Nobody x");
            h.expect("[Alice] [Staff] Unknown player: Nobody.");
            // None of the refused commands above records a punishment.
            h.absent("applied");
        }
    }

    @Test
    void job8_liftingBanAndMute() throws Exception {
        try (Harness h = Harness.start()) {
            // Bob ends up with two mutes at once: a permanent MUTE and a one-hour TEMPMUTE.
            h.run("op Alice", "join Alice", "join Bob", "join Carl", "as Alice /ban Carl grief", "as Alice /mute Bob spam", "wait 2", "as Alice /tempmute Bob 1h flood");
            h.expect("[Alice] [Staff] MUTE for Bob applied");
            h.expect("[Alice] [Staff] TEMPMUTE for Bob applied");
            h.run("as Alice /unban Carl appealed");
            h.expect("[Alice] [Staff] BAN of Carl lifted.");
            h.run("join Carl");
            h.expect("[Alice] Carl joined the game");
            // Lifting one of two mutes leaves the other in force.
            h.run("as Alice /unmute Bob");
            h.expect("[Alice] [Staff] MUTE of Bob lifted.");
            h.run("chat Bob still");
            h.expect("[Bob] [Staff] You are muted: flood");
            // Bob is told he can chat again only when the last remaining mute is lifted.
            h.run("as Alice /unmute Bob");
            h.expect("[Bob] [Staff] You can chat again.");
            h.expect("[Alice] [Staff] TEMPMUTE of Bob lifted.");
            h.run("chat Bob thanks");
            h.expect("[Carl] Bob thanks");
            // Repeating both lifts once nothing is left gives the not-banned and not-muted lines.
            h.run("as Alice /unban Carl", "as Alice /unmute Bob");
            h.expect("[Alice] [Staff] Carl is not banned.");
            h.expect("[Alice] [Staff] Bob is not muted.");
        }
    }

    @Test
    void job9_punishMenu() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Carl", "join Bob 127.0.0.7", "as Alice /punish Bob");
            // The menu opens with Warn selected, the confirm button at slot 49 shown red, and no
            // duration chosen.
            h.until("show Alice", "Punish", "10: GOLD_NUGGET x1 * Warn ✔", "49: RED_CONCRETE x1 Not ready: WARN", "40: LIGHT_GRAY_STAINED_GLASS_PANE x1 No duration");
            h.run("click Alice 16");
            // Choosing Ban leaves the menu not ready, and Permanent at slot 42 is offered but not
            // yet picked.
            h.until("show Alice", "16: BARRIER x1 * Ban ✔", "49: RED_CONCRETE x1 Not ready: BAN (?)", "42: NETHER_STAR x1 Permanent", "47: LEVER x1 IP ban");
            // The first click lands on the not-ready confirm button and changes nothing, then slot
            // 51 asks for a reason in chat.
            h.run("click Alice 49", "click Alice 51");
            h.expect("[Alice] [Staff] Type the reason in chat.");
            h.run("chat Alice griefed spawn");
            // A reason alone is not enough: the ban stays not ready until a duration or Permanent
            // is chosen.
            h.until("show Alice", "51: WRITABLE_BOOK x1 Custom reason: griefed spawn", "Not ready: BAN (?)");
            h.run("click Alice 43", "wait 2", "chat Alice 2h");
            // Giving a ban a duration turns it into a TEMPBAN.
            h.until("show Alice", "43: NAME_TAG x1 Custom duration: 2h", "49: LIME_CONCRETE x1 * Confirm TEMPBAN | Player: Bob | Reason: griefed spawn | Duration: 2h");
            // Picking Permanent turns it back into a BAN, and the 1h preset at slot 37 then makes
            // it a TEMPBAN again.
            h.run("click Alice 42");
            h.until("show Alice", "42: NETHER_STAR x1 * Permanent", "Confirm BAN");
            h.run("click Alice 37");
            h.until("show Alice", "37: CLOCK x1 * 1h", "Confirm TEMPBAN", "Duration: 1h");
            // The IP toggle turns the ban into an IPBAN, and the second click below turns it off
            // again before Silent is set.
            h.run("click Alice 47");
            h.until("show Alice", "47: REDSTONE_TORCH x1 * IP ban", "Confirm IPBAN");
            h.run("click Alice 47", "wait 2", "click Alice 48");
            h.until("show Alice", "48: SCULK_SENSOR x1 * Silent", "Confirm TEMPBAN");
            // The preset reason at slot 21 also switches the type to Mute, keeping the 1h
            // duration.
            h.run("click Alice 21");
            h.until("show Alice", "14: NOTE_BLOCK x1 * Mute ✔", "Confirm TEMPMUTE", "Reason: Spamming the chat | Duration: 1h");
            // Switching back to Ban keeps the reason, the duration and the silent flag, so the
            // confirmed punishment is a silent TEMPBAN #1 that Carl never sees.
            h.run("click Alice 16", "wait 2", "click Alice 49");
            h.expect("[Bob kicked] You are banned.");
            h.expect("[Alice] [silent] Bob was banned by Alice: Spamming the chat (1h)");
            h.expect("[Alice] [Staff] TEMPBAN for Bob applied (#1).");
            h.absent("[Carl] Bob was banned");
        }
    }

    @Test
    void job10_historyRevokeAppealAndWarnings() throws Exception {
        try (Harness h = Harness.start()) {
            // The warning gets id #1 and the tempmute gets #2.
            h.run("op Alice", "join Alice", "join Bob", "as Alice /warn Bob be nice", "wait 2", "as Alice /tempmute Bob 1h spam");
            h.expect("[Alice] [Staff] TEMPMUTE for Bob applied (#2).");
            h.run("as Alice /history Bob");
            // History lists entries newest first, so the tempmute at slot 9 sits above the warning
            // at slot 10.
            h.until("show Alice", "History", "9: ORANGE_CONCRETE x1 * TEMPMUTE #2 | Reason: spam | By: Alice",
                    "Status: ACTIVE", "10: YELLOW_CONCRETE x1 WARN #1 | Reason: be nice");
            // A right click on an entry asks for an appeal note, and a shift-left click lifts the
            // punishment and turns the entry grey.
            h.run("click Alice 9 right");
            h.expect("[Alice] [Staff] Type the appeal note in chat.");
            h.run("chat Alice says sorry");
            h.expect("[Alice] [Staff] Appeal note saved on #2.");
            h.until("show Alice", "Appeal: says sorry");
            h.run("click Alice 9 shift_left");
            h.expect("[Alice] [Staff] TEMPMUTE of Bob lifted.");
            h.until("show Alice", "9: GRAY_CONCRETE x1 TEMPMUTE #2", "Status: lifted by Alice (lifted from history)");
            h.run("as Alice /panel profile Bob");
            // The profile's warning count includes only WARN entries, and the warnings view shows
            // the warning but not the tempmute.
            h.until("show Alice", "30: GOLD_NUGGET x1 Warnings | Warnings: 1");
            h.skip().run("click Alice 30");
            h.until("show Alice", "Warnings", "9: YELLOW_CONCRETE x1 WARN #1");
            h.absent("TEMPMUTE #2");
        }
    }

    @Test
    void job11_punishmentsOverview() throws Exception {
        try (Harness h = Harness.start()) {
            // Carl's ban stays active while Bob's kick is over at once, so the default view shows
            // only the ban.
            h.run("op Alice", "join Alice", "join Bob", "join Carl", "as Alice /ban Carl grief", "wait 2", "as Alice /kick Bob afk");
            h.expect("[Alice] [Staff] KICK for Bob applied");
            h.run("as Alice /panel punishments");
            h.until("show Alice", "Punishments: active only", "9: RED_CONCRETE x1 * BAN Carl | Reason: grief");
            h.absent("KICK Bob");
            // Slot 47 switches between the active-only view and the recent view, and the recent
            // view shows the later kick first.
            h.run("click Alice 47");
            h.until("show Alice", "Punishments: recent", "9: LIGHT_BLUE_CONCRETE x1 KICK Bob", "10: RED_CONCRETE x1 * BAN Carl");
            h.run("click Alice 47");
            h.until("show Alice", "9: RED_CONCRETE x1 * BAN Carl");
            // Lifting the only active entry leaves the active view empty.
            h.run("click Alice 9 shift_left");
            h.expect("[Alice] [Staff] BAN of Carl lifted.");
            h.until("show Alice", "22: LIME_DYE x1 No punishments");
        }
    }
}
