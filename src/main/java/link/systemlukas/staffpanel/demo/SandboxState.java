/*
 * Holds one demo session's fake server data as plain mutable lists and flags, all filled by the
 * constructor's single seed pass. Twelve characters are added first, and the seed then fills their
 * punishment histories, notes, chat buffers and kits, followed by four reports, twelve lag chunks
 * and three audit rows. Punishments, notes and audit entries all draw ids from one counter through
 * nextId, while reports carry fixed ids. Histories, notes, chat and audit keep the newest entry at
 * index 0, whereas reports are appended. Lookups by UUID or by name are linear scans that return
 * null when nothing matches.
 */
package link.systemlukas.staffpanel.demo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * In-memory state of one player's demo session. Seeded once with characters, punishment
 * histories, notes, chat buffers, reports, inventories, lag hotspots and an audit trail.
 * Character UUIDs are derived from their names.
 */
final class SandboxState {

    static final class Npc {
        final UUID id;
        final String name;
        final int skin;
        int ping;
        long playtimeMillis;
        String world;
        String mode = "survival";
        boolean staff, immune, online = true;
        long rejoinAt;
        boolean frozen;
        final List<Punishment> history = new ArrayList<>();
        final List<Records.Note> notes = new ArrayList<>();
        final List<Records.ChatLine> chat = new ArrayList<>();
        final List<String> alts = new ArrayList<>();
        /**
         * 41 slots follow the player inventory layout: 0 to 35 for hotbar and storage, 36 to 39
         * for armor from boots to helmet, and 40 for the off hand.
         */
        ItemStack[] inventory = new ItemStack[41];
        ItemStack[] ender = new ItemStack[27];

        Npc(String name, int skin, int ping, long hours, String world) {
            // A name-based UUID from a fixed prefix plus the name, so the same character gets the
            // same UUID in every session and after every restart.
            this.id = UUID.nameUUIDFromBytes(("staffpanel-demo:" + name).getBytes(StandardCharsets.UTF_8));
            this.name = name;
            this.skin = skin;
            this.ping = ping;
            // Hours are converted to milliseconds; for example, 612 hours becomes 2,203,200,000
            // ms.
            this.playtimeMillis = hours * 3_600_000L;
            this.world = world;
        }
    }

    final long created = System.currentTimeMillis();
    final List<Npc> npcs = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final List<Records.AuditEntry> audit = new ArrayList<>();
    final List<Records.LagChunk> lag = new ArrayList<>();
    long idSeq = 1000;
    boolean maintenance, chatMuted; int slowmode; boolean staffMode, vanished;

    SandboxState() { seed(); }

    /**
     * Returns null for an unknown UUID, so callers must check the result.
     */
    Npc npc(UUID id) { return npcs.stream().filter(n -> n.id.equals(id)).findFirst().orElse(null); }
    /**
     * Matching ignores case, so "cobalt_" finds Cobalt_.
     */
    Npc npc(String name) { return npcs.stream().filter(n -> n.name.equalsIgnoreCase(name)).findFirst().orElse(null); }
    /**
     * Pre-increment, so the first id handed out is 1001.
     */
    long nextId() { return ++idSeq; }

    private Npc add(String name, int skin, int ping, long hours, String world) {
        Npc n = new Npc(name, skin, ping, hours, world);
        npcs.add(n);
        return n;
    }

    private static ItemStack item(Material m, int amount) { return new ItemStack(m, amount); }

    private Punishment past(Npc n, PunishmentKind kind, String reason, long agoMillis, long lengthMillis,
                            String by, boolean revoked) {
        long now = System.currentTimeMillis();
        long created = now - agoMillis;
        // Expiry is created + length only when a length is given, otherwise 0. For example, Lumi's
        // mute from one hour ago with a three-hour length expires two hours from now. A revoked
        // entry is marked revoked 600,000 ms (ten minutes) after it was created, by the same staff
        // name.
        Punishment p = new Punishment(nextId(), n.id, n.name, kind, reason, null, by,
                created, lengthMillis > 0 ? created + lengthMillis : 0, false,
                null, revoked ? created + 600_000 : 0, revoked ? by : null,
                revoked ? "appeal accepted" : null, null, "demo");
        // Inserting at index 0 keeps the history newest first, since seed records older
        // punishments before newer ones; Oak's ban from 9 days ago ends up ahead of the kick from
        // 12 days ago.
        n.history.add(0, p);
        return p;
    }

    private void seed() {
        // Base units for the offsets below: h is one hour and d is one day, both in milliseconds.
        long h = 3_600_000L, d = 24 * h;

        Npc mira = add("Mira_Fox", 3, 31, 612, "world"); // staff
        mira.staff = true; mira.immune = true; mira.mode = "creative";
        Npc ashen   = add("Ashen_Wolf", 1, 47, 38, "world");
        Npc panda   = add("PixelPanda", 0, 22, 154, "world");
        Npc nova    = add("Nova_Kai", 5, 66, 2, "world");
        Npc bard    = add("BlockBard", 2, 28, 301, "world");
        Npc ivy     = add("IronIvy", 4, 55, 87, "world_nether");
        Npc zeph    = add("ZephyrZ", 1, 73, 49, "world");
        Npc cobalt  = add("Cobalt_", 0, 39, 120, "world_nether");
        Npc titan   = add("TinyTitan", 3, 212, 16, "world");
        Npc rune    = add("RuneRider", 5, 44, 205, "world_the_end");
        Npc lumi    = add("Lumi", 2, 35, 71, "world");
        Npc oak     = add("OakAndAsh", 4, 58, 94, "world");

        // Game modes and alts
        ashen.mode = "survival";
        titan.mode = "adventure";
        // Alt entries are plain names and need not match a character: Sleepy_Sam has no Npc.
        ivy.alts.addAll(List.of("ZephyrZ", "Sleepy_Sam"));
        zeph.alts.addAll(List.of("IronIvy", "Sleepy_Sam"));

        // Punishment histories
        past(zeph, PunishmentKind.WARN, "Spam in trade chat", 3 * d, 0, "Mira_Fox", false);
        past(zeph, PunishmentKind.WARN, "Inappropriate language", 1 * d, 0, "Mira_Fox", false);
        past(lumi, PunishmentKind.MUTE, "Toxic behaviour in chat", h, 3 * h, "Mira_Fox", false);
        past(oak, PunishmentKind.KICK, "AFK farming", 12 * d, 0, "Dash_Admin", false);
        past(oak, PunishmentKind.BAN, "Griefing", 9 * d, 7 * d, "Dash_Admin", false);
        past(ashen, PunishmentKind.WARN, "Breaking the server rules", 20 * d, 0, "Dash_Admin", false);
        // notes
        notes(ashen, "Joined three days ago, builds fast. Keep an eye on the flying reports.", "Mira_Fox", 6 * h);
        notes(zeph, "Shares a connection with IronIvy (brothers, confirmed on Discord).", "Dash_Admin", 5 * d);
        notes(bard, "Trusted builder. Event helper candidate.", "Dash_Admin", 30 * d);

        // Recent chat lines
        String[][] chatSeed = {
                {"anyone want to trade 3 diamonds for an elytra", "world"},
                {"selling stacks of cobble, cheap!", "world"},
                {"lol that was close", "world"},
                {"who is up for the spawn event tonight", "world"},
                {"brb, dinner", "world"},
                {"nice build btw", "world"},
        };
        long now = System.currentTimeMillis();
        for (Npc n : npcs) {
            for (int i = 0; i < chatSeed.length; i++) {
                // Line i is timestamped (i + 1) × 95 s ago plus a per-name offset under 40 s, so
                // the lines run from about 95 s to 610 s old, newest at index 0. The text index (i
                // + skin) % 6 rotates the same six messages differently for each skin.
                n.chat.add(new Records.ChatLine(now - (i + 1) * 95_000L - Math.abs(n.name.hashCode() % 40_000),
                        chatSeed[(i + n.skin) % chatSeed.length][1], chatSeed[(i + n.skin) % chatSeed.length][0]));
            }
        }
        // Twenty seconds ago is newer than every seeded line, so inserting at index 0 keeps the
        // buffer newest first.
        ashen.chat.add(0, new Records.ChatLine(now - 20_000, "world", "how do you even fly in survival"));

        // Inventories and ender chests
        loadouts(mira, ashen, panda, nova, bard, ivy, zeph, cobalt, titan, rune, lumi, oak);

        // Reports
        reports.add(new Report(1L, panda.id, panda.name, ashen.id, ashen.name, "hacking",
                "flying near spawn, no elytra", now - 240_000, Report.Status.OPEN,
                null, null, 0, null, null, "world", 12, 70, -30));
        reports.add(new Report(2L, nova.id, nova.name, zeph.id, zeph.name, "chat",
                "swearing at new players", now - 660_000, Report.Status.OPEN,
                null, null, 0, null, null, "world", 0, 64, 0));
        // Report 3 is already claimed by Mira_Fox; its 26-minute age comes before the claim audit
        // entry timed 24 minutes ago.
        reports.add(new Report(3L, bard.id, bard.name, titan.id, titan.name, "grief",
                "broke the wall of my house", now - 1_560_000, Report.Status.CLAIMED,
                mira.id, mira.name, 0, null, null, "world", -140, 71, 88));
        // The resolved report records who handled it, a resolve time one hour after filing, an
        // outcome and a reply.
        reports.add(new Report(4L, panda.id, panda.name, oak.id, oak.name, "spam",
                "advertising another server", now - 2 * h, Report.Status.RESOLVED,
                mira.id, mira.name, now - h, Report.Outcome.ACTION_TAKEN, "Action was taken. Thank you!",
                "world", 5, 64, 5));
        idSeq = Math.max(idSeq, 1000);

        // Lag hotspots
        String[] worlds = {"world", "world", "world", "world_nether", "world", "world_the_end",
                "world", "world", "world_nether", "world", "world", "world"};
        int[][] spots = {{-240, 112}, {96, -80}, {-12, 33}, {410, 12}, {-96, -300}, {35, 35},
                {200, 200}, {-33, 17}, {150, -88}, {64, 64}, {-310, 40}, {12, 90}};
        int[] ents = {61, 44, 38, 33, 29, 24, 22, 19, 17, 15, 14, 12};
        int[] tiles = {18, 52, 9, 41, 7, 12, 30, 5, 22, 3, 8, 2};
        for (int i = 0; i < 12; i++) {
            // Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
            // negative infinity; for example, (-240, 112) becomes chunk (-15, 7) and -12 becomes
            // -1.
            lag.add(new Records.LagChunk(worlds[i], spots[i][0] >> 4, spots[i][1] >> 4, ents[i], tiles[i]));
        }
        // Sorted by score() in descending order, so the worst hotspot comes first whatever the
        // array order above.
        lag.sort((a, b) -> Integer.compare(b.score(), a.score()));

        // An admin audit history to read
        audit(null, "Dash_Admin", "tempban", "OakAndAsh", "Griefing [7d]", 9 * d);
        audit(null, "Mira_Fox", "mute", "Lumi", "Toxic behaviour in chat [3h]", h);
        // 1,440,000 ms is 24 minutes ago. Entries are inserted at the front, so this newest row
        // ends up first and the 9-day tempban last.
        audit(null, "Mira_Fox", "report-claim", "TinyTitan", "#3 grief", 1_440_000L);
    }

    private void notes(Npc n, String text, String by, long agoMillis) {
        n.notes.add(0, new Records.Note(nextId(), n.id, null, by, text, System.currentTimeMillis() - agoMillis));
    }

    void audit(UUID actor, String actorName, String action, String targetName, String detail, long agoMillis) {
        // Entries go in at index 0, and the loop below trims from the end, so only the newest 120
        // are kept.
        audit.add(0, new Records.AuditEntry(nextId(), System.currentTimeMillis() - agoMillis, actor,
                actorName, action, null, targetName, detail));
        while (audit.size() > 120) audit.remove(audit.size() - 1);
    }

    private static void loadouts(Npc... all) {
        Material[][] kits = {
                {Material.NETHERITE_SWORD, Material.GOLDEN_APPLE, Material.ENDER_PEARL, Material.COOKED_BEEF,
                        Material.DIAMOND_PICKAXE, Material.TOTEM_OF_UNDYING},
                {Material.DIAMOND_SWORD, Material.BOW, Material.ARROW, Material.ELYTRA,
                        Material.FIREWORK_ROCKET, Material.COOKED_PORKCHOP},
                {Material.IRON_AXE, Material.OAK_LOG, Material.BREAD, Material.TORCH,
                        Material.WHEAT_SEEDS, Material.EMERALD},
                {Material.STONE_SWORD, Material.COBBLESTONE, Material.APPLE, Material.OAK_PLANKS,
                        Material.CRAFTING_TABLE, Material.WHITE_BED},
                {Material.DIAMOND_AXE, Material.STONE_BRICKS, Material.GLASS, Material.QUARTZ_BLOCK,
                        Material.LANTERN, Material.SPRUCE_LOG},
                {Material.DIAMOND_PICKAXE, Material.IRON_INGOT, Material.GOLD_INGOT, Material.COAL,
                        Material.LAVA_BUCKET, Material.COOKED_BEEF},
        };
        Material[] armor = {Material.NETHERITE_BOOTS, Material.NETHERITE_LEGGINGS,
                Material.NETHERITE_CHESTPLATE, Material.NETHERITE_HELMET};
        Material[] mid = {Material.DIAMOND_BOOTS, Material.DIAMOND_LEGGINGS,
                Material.DIAMOND_CHESTPLATE, Material.DIAMOND_HELMET};
        Material[] low = {Material.IRON_BOOTS, Material.IRON_LEGGINGS, Material.IRON_CHESTPLATE, Material.IRON_HELMET};

        for (int i = 0; i < all.length; i++) {
            Npc n = all[i];
            // Kits repeat every six characters, so character 0 (Mira_Fox) and character 6
            // (ZephyrZ) carry the same kit.
            Material[] kit = kits[i % kits.length];
            // Unstackable items get 1. Stackable ones get 4 + (i × 7 + s × 5) % 56, which ranges
            // from 4 to 59; for example, i = 0 and s = 1 give 9 golden apples.
            for (int s = 0; s < kit.length; s++) n.inventory[s] = item(kit[s], kit[s].getMaxStackSize() > 1 ? 4 + (i * 7 + s * 5) % 56 : 1);
            n.inventory[9] = item(Material.DIAMOND, 8 + i * 3);
            n.inventory[10] = item(Material.IRON_INGOT, 30 + i * 2);
            n.inventory[11] = item(Material.OAK_LOG, 64);
            n.inventory[18] = item(Material.COOKED_BEEF, 32);
            n.inventory[19] = item(Material.EXPERIENCE_BOTTLE, 12 + i);
            // Characters 0 and 5 (Mira_Fox, IronIvy) get netherite. Other multiples of 3
            // (Nova_Kai, ZephyrZ, RuneRider) get iron, and the rest get diamond.
            Material[] set = (i == 0 || i == 5) ? armor : (i % 3 == 0 ? low : mid);
            // The armor arrays run from boots to helmet, matching slots 36 to 39.
            for (int a = 0; a < 4; a++) n.inventory[36 + a] = item(set[a], 1);
            n.inventory[40] = item(Material.SHIELD, 1);
            n.ender[0] = item(Material.EMERALD, 24 + i);
            n.ender[1] = item(Material.DIAMOND_BLOCK, 3);
            n.ender[4] = item(Material.ENCHANTED_GOLDEN_APPLE, 1);
            n.ender[13] = item(Material.SHULKER_BOX, 1);
        }
    }
}
