package link.systemlukas.staffpanel;

import org.junit.jupiter.api.Test;

/** Jobs 3 to 6: the dashboard, the players list, a profile and the inventory views. */
class PlayerPanelJobsTest {

    @Test
    void job3_dashboardNumbersLocksAndToggles() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Bob", "perm Carl staffpanel.panel.use", "join Carl", "as Alice /ban Bob cheating");
            h.expect("[Alice] [Staff] BAN for Bob applied");
            h.run("as Alice /panel");
            h.until("show Alice", "Staff Panel", "4: PLAYER_HEAD x1 Hello, Alice | Server: main | Online: 2/20",
                    "Staff online: 2", "25: ANVIL x1 Punishments | Active bans: 1 | Active mutes: 0");
            h.run("as Carl /panel");
            h.until("show Carl", "19: GRAY_DYE x1 Players | Locked | Needs staffpanel.players.view",
                    "47: GRAY_DYE x1 Staff mode | Locked | Needs staffpanel.staffmode.use", "30: COMMAND_BLOCK x1 Tools");
            h.run("click Carl 19", "wait 2");
            h.until("show Carl", "Staff Panel");
            h.run("click Alice 51");
            h.expect("[Alice] [Staff] You are vanished.");
            h.until("show Alice", "51: GLASS x1 * Vanish");
            h.run("click Alice 47");
            h.expect("[Alice] [Staff] Staff mode on.");
            h.until("show Alice", "47: LIME_DYE x1 * Staff mode");
            h.run("inv Alice");
            h.expect("[Alice inv] 8: RED_DYE x1 Leave staff mode");
        }
    }

    @Test
    void job4_playersListSortSearchAndProfile() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("join Carl", "wait 2", "join Bob", "wait 2", "op Alice", "join Alice", "as Alice /panel players");
            h.until("show Alice", "Players", "9: PLAYER_HEAD x1 Alice", "10: PLAYER_HEAD x1 Bob", "11: PLAYER_HEAD x1 Carl",
                    "4: PLAYER_HEAD x1 Players: 3 | Page 1/1", "47: HOPPER x1 Sort: name");
            h.run("click Alice 47");
            h.until("show Alice", "47: HOPPER x1 Sort: playtime", "9: PLAYER_HEAD x1 Carl", "11: PLAYER_HEAD x1 Alice");
            h.run("click Alice 47");
            h.until("show Alice", "47: HOPPER x1 Sort: ping");
            h.run("click Alice 47");
            h.until("show Alice", "47: HOPPER x1 Sort: name");
            h.run("click Alice 51");
            h.expect("[Alice] [Staff] Type a name to search for.");
            h.run("chat Alice cancel");
            h.expect("[Alice] [Staff] Cancelled.");
            h.until("show Alice", "51: NAME_TAG x1 Search: -", "Players: 3");
            h.run("click Alice 51", "wait 2", "chat Alice ca");
            h.until("show Alice", "51: NAME_TAG x1 * Search: ca", "9: PLAYER_HEAD x1 Carl", "Players: 1");
            h.absent("[Bob] Alice ca");
            h.run("click Alice 9");
            h.until("show Alice", "Profile", "4: PLAYER_HEAD x1 Carl | Status: online");
        }
    }

    @Test
    void job4_pagesOf36() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice");
            for (int i = 10; i < 46; i++) h.run("join P" + i);
            h.run("as Alice /panel players");
            h.until("show Alice", "Players: 37 | Page 1/2", "44: PLAYER_HEAD x1 P44", "50: SPECTRAL_ARROW x1 Next page");
            h.run("click Alice 50");
            h.until("show Alice", "Players: 37 | Page 2/2", "9: PLAYER_HEAD x1 P45", "48: SPECTRAL_ARROW x1 Previous page");
        }
    }

    @Test
    void job5_profileLiveActions() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Bob", "move Bob 100 64 100", "give Bob DIRT 5", "attack Alice Bob",
                    "as Alice /panel profile Bob");
            h.until("show Alice", "4: PLAYER_HEAD x1 Bob | Status: online", "Frozen: no");
            h.run("click Alice 10");
            h.expect("[Alice] [Staff] Teleported to Bob.");
            h.run("wait 2", "inv Alice");
            h.expect("[Alice inv] location: 100.0 64.0 100.0");
            h.run("move Alice 5 64 5", "click Alice 11");
            h.expect("[Alice] [Staff] Brought Bob to you.");
            h.run("wait 2", "inv Bob");
            h.expect("[Bob inv] location: 5.0 64.0 5.0");
            h.expect("[Bob inv] health: 18.0");
            h.run("click Alice 14");
            h.expect("[Alice] [Staff] Healed Bob.");
            h.run("click Alice 15");
            h.expect("[Alice] [Staff] Fed Bob.");
            h.run("click Alice 16");
            h.expect("[Alice] [Staff] Bob is now in creative.");
            h.run("click Alice 21");
            h.expect("[Alice] [Staff] Shift-click to clear the inventory.");
            h.run("click Alice 21 shift_left");
            h.expect("[Alice] [Staff] Cleared 1 stacks from Bob.");
            h.run("click Alice 13");
            h.expect("[Alice] [Staff] Froze Bob.");
            h.expect("[Bob title] You are frozen");
            h.until("show Alice", "13: BLUE_ICE x1 * Freeze | Frozen: yes", "Mode: creative");
            h.run("wait 2", "inv Bob");
            h.expect("[Bob inv] gamemode: CREATIVE");
            h.expect("[Bob inv] health: 20.0");
            h.absent("[Bob inv] 0: DIRT");
            h.run("click Alice 12");
            h.expect("[Alice] [Staff] Spectating Bob.");
            h.run("wait 2", "inv Alice");
            h.expect("[Alice inv] gamemode: SPECTATOR");
            h.run("as Alice /panel back");
            h.expect("[Alice] [Staff] You are back.");
            h.run("wait 2", "inv Alice");
            h.expect("[Alice inv] location: 5.0 64.0 5.0");
            h.expect("[Alice inv] gamemode: SURVIVAL");
        }
    }

    @Test
    void job5_liftTilesAndImmuneTarget() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Bob", "join Carl", "as Alice /ban Carl spam bots", "as Alice /mute Bob spam");
            h.expect("[Bob] [Staff] You were muted by Alice: spam (permanent)");
            h.run("as Alice /panel profile Bob");
            h.until("show Alice", "33: MILK_BUCKET x1 * Unmute | Mute: MUTE");
            h.run("click Alice 33");
            h.expect("[Bob] [Staff] You can chat again.");
            h.expect("[Alice] [Staff] MUTE of Bob lifted.");
            h.run("as Alice /panel profile Carl");
            h.until("show Alice", "10: GRAY_DYE x1 Teleport", "Player is offline", "32: BARRIER x1 * Unban | Ban: BAN");
            h.run("click Alice 32");
            h.expect("[Alice] [Staff] BAN of Carl lifted.");
            h.run("join Carl");
            h.expect("[Alice] Carl joined the game");

            h.run("perm Dave staffpanel.role.admin", "join Dave", "perm Bob staffpanel.immune", "as Dave /panel profile Bob");
            h.until("show Dave", "Immune: yes");
            h.run("click Dave 11");
            h.expect("[Dave] [Staff] Bob is immune.");
            h.run("click Dave 21 shift_left");
            h.expect("[Dave] [Staff] Bob is immune.");
        }
    }

    @Test
    void job6_inventoryViewAndAuditedEdit() throws Exception {
        try (Harness h = Harness.start()) {
            h.run("op Alice", "join Alice", "join Bob", "give Bob DIAMOND 3", "as Alice /invsee Bob");
            h.until("show Alice", "Inventory", "4: PLAYER_HEAD x1 Bob | View only.", "36: DIAMOND x3 Diamond", "0: LIGHT_GRAY_STAINED_GLASS_PANE x1 Helmet");
            h.run("click Alice 36", "wait 2", "inv Alice");
            h.absent("[Alice inv] cursor: DIAMOND");
            h.run("as Alice /endersee Bob");
            h.until("show Alice", "Ender chest");
            h.run("as Alice /panel profile Bob");
            h.until("show Alice", "19: CHEST x1 Inventory");
            h.run("click Alice 19 shift_left");
            h.until("show Alice", "Inventory (edit)", "4: PLAYER_HEAD x1 * Bob | Edit mode");
            h.run("cursor Alice EMERALD 2", "click Alice 37", "wait 2", "click Alice 36", "wait 2", "inv Bob", "inv Alice");
            h.expect("[Bob inv] 1: EMERALD x2");
            h.expect("[Alice inv] cursor: DIAMOND x3");
            h.run("as Alice /panel audit");
            h.until("show Alice", "CHEST x1 inventory-edit | By: Alice | Target: Bob", "inv slot 1: took nothing, put 2x | emerald",
                    "inv slot 0: took 3x diamond, put | nothing");
        }
    }

    @Test
    void job6_editingTurnedOff() throws Exception {
        try (Harness h = Harness.start("inspect.edit-enabled=false")) {
            h.run("op Alice", "join Alice", "join Bob", "as Alice /panel profile Bob");
            h.until("show Alice", "20: ENDER_CHEST x1 Ender chest");
            h.run("click Alice 20 shift_left");
            h.expect("[Alice] [Staff] Editing inventories is not available here.");
            h.until("show Alice", "Profile");
        }
    }
}
