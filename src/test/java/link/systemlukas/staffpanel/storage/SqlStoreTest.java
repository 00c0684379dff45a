/*
 * Runs the same SqlStore checks against SQLite and MariaDB, each test parameterized by storage
 * type and opening a fresh store through StoreFactory with settings parsed from inline YAML.
 * Punishments and reports are inserted with id 0, and the store returns the id it assigns, which
 * later lookups, revocations, claims and resolutions use. All times are plain millisecond longs
 * offset from NOW, so expiry, pruning and window boundaries can be hit exactly.
 */
package link.systemlukas.staffpanel.storage;

import static link.systemlukas.staffpanel.logic.PunishmentKind.BAN;
import static link.systemlukas.staffpanel.logic.PunishmentKind.KICK;
import static link.systemlukas.staffpanel.logic.PunishmentKind.MUTE;
import static link.systemlukas.staffpanel.logic.PunishmentKind.WARN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.logic.ReportRules;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The same store checks on SQLite and on MariaDB ({@code storage.type: mysql}). */
class SqlStoreTest {

    private static final long DAY = 86_400_000L;
    /**
     * NOW sits 1000 days after zero so that offsets such as NOW - 40 * DAY stay positive; every
     * timestamp in these tests is an offset from it.
     */
    private static final long NOW = 1_000 * DAY;
    private static final UUID T = UUID.randomUUID();

    /**
     * JUnit supplies a new empty directory for each test invocation, and open passes it to
     * StoreFactory.create.
     */
    @TempDir
    Path dir;

    private SqlStore open(String type) throws Exception {
        // SQLite is configured inline with the sp_ table prefix; the MariaDB storage block comes
        // from MariaDbServer.storageYaml().
        String storage = type.equals("sqlite") ? "storage:\n  type: sqlite\n  table-prefix: sp_\n" : MariaDbServer.storageYaml();
        // Settings is parsed from one YAML text, so the storage block is joined with a reports
        // section that lists a single category, other, which the report helper below files under.
        Settings s = new Settings(YamlConfiguration.loadConfiguration(new StringReader(storage
                + "reports:\n  categories:\n  - {id: other, name: Other, icon: PAPER}\n")));
        return StoreFactory.create(s.storage, dir, Logger.getLogger("test"));
    }

    /**
     * Inserts with id 0 and returns the id the store assigns; the tests below treat an expires of
     * 0 as permanent, and the trailing arguments are fixed.
     */
    private static long insert(SqlStore s, UUID target, PunishmentKind kind, long created, long expires, boolean ipBan, String hash) {
        return s.insertPunishment(new Punishment(0, target, "T", kind, "reason", null, "Mod", created, expires, ipBan, hash,
                0, null, null, null, "main"));
    }

    private static List<Long> ids(List<Punishment> list) {
        return list.stream().map(Punishment::id).toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void activeExpiredAndRevokedPunishments(String type) throws Exception {
        try (SqlStore s = open(type)) {
            assertEquals(3, s.schemaVersion());
            long perm = insert(s, T, BAN, 1, 0, false, null);
            long mute = insert(s, T, MUTE, 2, NOW + 1_000, false, null);
            long expired = insert(s, T, BAN, 3, NOW, false, null);
            long revoked = insert(s, T, BAN, 4, 0, false, null);
            long warn = insert(s, T, WARN, 5, 0, false, null);
            insert(s, T, KICK, 6, 0, false, null);
            insert(s, UUID.randomUUID(), BAN, 7, 0, false, null);

            assertTrue(s.revoke(revoked, "Admin", "appeal", NOW));
            assertFalse(s.revoke(revoked, "Other", "again", NOW + 1), "revoked only once");
            assertFalse(s.revoke(warn, "Admin", "x", NOW), "a warning cannot be revoked");
            Punishment r = s.punishment(revoked).orElseThrow();
            assertEquals(List.of(NOW, "Admin", "appeal"), List.of(r.revokedAt(), r.revokedBy(), r.revokeReason()));

            // Sorted because only membership is checked here; at NOW + 1000 the mute has reached
            // its expiry, so expiry is exclusive and only perm is left.
            assertEquals(List.of(perm, mute), ids(s.activeFor(T, NOW)).stream().sorted().toList());
            assertEquals(List.of(perm), ids(s.activeFor(T, NOW + 1_000)));
            // Two active bans, perm and the other player's ban, because countActive is not limited
            // to one player.
            assertEquals(2, s.countActive(BAN, NOW));
            assertEquals(1, s.countActive(MUTE, NOW));
            assertEquals(0, s.countActive(MUTE, NOW + 1_000));
            // The three active rows are the other player's ban (created 7), mute (created 2) and
            // perm (created 1), so newest first puts mute at index 1.
            assertEquals(3, s.activePunishments(NOW, 10).size());
            assertEquals(mute, s.activePunishments(NOW, 10).get(1).id(), "newest first");
            // History holds all six of T's rows, revoked and expired ones included; newest first
            // it runs kick, warn, revoked, expired, which puts expired at index 3.
            assertEquals(6, s.history(T, 10).size());
            assertEquals(expired, s.history(T, 10).get(3).id());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void ipBans(String type) throws Exception {
        try (SqlStore s = open(type)) {
            String h = "a".repeat(32);
            long old = insert(s, T, BAN, 1, 0, true, h);
            long newer = insert(s, UUID.randomUUID(), BAN, 2, NOW + 5, true, h);
            // Only active IP bans matching the hash qualify, whoever the player: this plain ban,
            // the IP-flagged mute below and the IP ban ending exactly at NOW are all excluded.
            insert(s, T, BAN, 3, 0, false, h);
            insert(s, T, MUTE, 4, 0, true, h);
            insert(s, T, BAN, 5, NOW, true, h);
            // Of old (created 1) and newer (created 2), both active at NOW, the newer one is
            // returned.
            assertEquals(Optional.of(newer), s.activeIpBan(h, NOW).map(Punishment::id));
            assertTrue(s.activeIpBan("b".repeat(32), NOW).isEmpty());
            // At NOW + 5 newer has reached its expiry, so the lookup falls back to old; once old
            // is revoked no IP ban remains.
            assertEquals(Optional.of(old), s.activeIpBan(h, NOW + 5).map(Punishment::id));
            s.revoke(old, "Admin", "x", NOW);
            assertTrue(s.activeIpBan(h, NOW + 5).isEmpty());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void altsShareAnAddressHash(String type) throws Exception {
        try (SqlStore s = open(type)) {
            UUID a = UUID.randomUUID();
            UUID b = UUID.randomUUID();
            UUID c = UUID.randomUUID();
            UUID d = UUID.randomUUID();
            String h1 = "1".repeat(32);
            String h2 = "2".repeat(32);
            // Each player is first touched at 1 and named by the first eight characters of its
            // UUID.
            for (UUID u : List.of(a, b, c, d)) {
                s.touchPlayer(u, u.toString().substring(0, 8), 1, 0);
            }
            // This second touch renames b to Bee, yet the assertion below expects firstSeen to
            // stay 1, while addPlaytime brings lastSeen to 60 and playtime to 500.
            s.touchPlayer(b, "Bee", 50, 1);
            s.addPlaytime(b, 500, 60);
            assertEquals(List.of(1L, 60L, 500L), List.of(s.player(b).orElseThrow().firstSeen(),
                    s.player(b).orElseThrow().lastSeen(), s.player(b).orElseThrow().playtimeMillis()));
            // a shares h1 with b and h2 with c, d has a hash of its own, and b is seen on h1
            // twice, at 20 and at 40; the alt entry for b reports 40.
            s.recordIp(a, h1, 10);
            s.recordIp(a, h2, 5);
            s.recordIp(b, h1, 20);
            s.recordIp(c, h2, 30);
            s.recordIp(d, "3".repeat(32), 40);
            s.recordIp(b, h1, 40);
            insert(s, b, BAN, 1, 0, false, null);
            insert(s, c, MUTE, 1, 0, false, null);

            // Entries come newest shared sighting first (b at 40, then c at 30); the flag is true
            // for b, which has an active ban, and false for c, whose only punishment is a mute.
            List<Records.AltEntry> alts = s.alts(a, NOW);
            assertEquals(List.of(new Records.AltEntry(b, "Bee", 40, true),
                    new Records.AltEntry(c, c.toString().substring(0, 8), 30, false)), alts);
            // h1 was recorded at 10, after h2 at 5, so it is a's latest hash.
            assertEquals(Optional.of(h1), s.latestIpHash(a));
            // c shares only h2, and only with a, so a is its sole alt; d shares no hash with
            // anyone.
            assertEquals(List.of(a), s.alts(c, NOW).stream().map(Records.AltEntry::uuid).toList());
            assertTrue(s.alts(d, NOW).isEmpty());
        }
    }

    /**
     * Files an OPEN report in category other; only reporter, target and creation time vary, all
     * other fields are fixed.
     */
    private static long report(SqlStore s, UUID reporter, UUID target, long created) {
        return s.insertReport(new Report(0, reporter, "R", target, "T", "other", "why", created, Report.Status.OPEN,
                null, null, 0, null, null, "world", 0, 64, 0));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void reporterHistoryWindows(String type) throws Exception {
        try (SqlStore s = open(type)) {
            UUID r = UUID.randomUUID();
            UUID u = UUID.randomUUID();
            UUID staff = UUID.randomUUID();
            report(s, r, T, NOW - DAY);
            long claimed = report(s, r, u, NOW - DAY + 1);
            report(s, r, T, NOW - 60_000);
            // Of r's six reports two target T (NOW - DAY and NOW - 60000) and four target u; the
            // newest of all is the one on T at NOW - 60000.
            long oldAbuse = report(s, r, u, NOW - 40 * DAY);
            long abuse = report(s, r, u, NOW - 2 * DAY);
            long fine = report(s, r, u, NOW - 3 * DAY);
            long otherAbuse = report(s, UUID.randomUUID(), T, NOW);
            s.claimReport(claimed, staff, "Mod");
            // The two ABUSE resolutions fall exactly 30 days and 30 days minus 1 ms before NOW,
            // one on each side of that boundary; fine ends with no violation, and otherAbuse
            // belongs to a different reporter.
            s.resolveReport(oldAbuse, staff, "Mod", Report.Outcome.ABUSE, "", NOW - 30 * DAY);
            s.resolveReport(abuse, staff, "Mod", Report.Outcome.ABUSE, "", NOW - 30 * DAY + 1);
            s.resolveReport(fine, staff, "Mod", Report.Outcome.NO_VIOLATION, "", NOW);
            s.resolveReport(otherAbuse, staff, "Mod", Report.Outcome.ABUSE, "", NOW);

            // With a 120000 ms window the report on T made 60000 ms ago is recent, and its time,
            // NOW - 60000, is the first field.
            assertEquals(new ReportRules.History(NOW - 60_000, 3, 2, true, 1), s.reporterHistory(r, T, NOW, 120_000));
            assertFalse(s.reporterHistory(r, T, NOW, 60_000).sameTargetRecently(), "the window is exclusive");
            // r's newest report on u was made at NOW - DAY + 1, far outside a 120000 ms window.
            assertFalse(s.reporterHistory(r, u, NOW, 120_000).sameTargetRecently());
            assertEquals(ReportRules.History.NONE, s.reporterHistory(UUID.randomUUID(), T, NOW, 120_000));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void chatLogNewestFirstAndPrunedAfterRetention(String type) throws Exception {
        try (SqlStore s = open(type)) {
            UUID other = UUID.randomUUID();
            // old is 15 days back, edge exactly 14 days back and new at NOW; the other player's
            // line must not show up in T's log.
            s.addChat(T, NOW - 15 * DAY, "world", "old");
            s.addChat(T, NOW - 14 * DAY, "world", "edge");
            s.addChat(T, NOW, "world", "new");
            s.addChat(other, NOW, "world", "someone else");
            // Newest first and cut to two lines, so old is left out.
            assertEquals(List.of("new", "edge"), s.chatLog(T, 2).stream().map(Records.ChatLine::message).toList());
            // Pruning at NOW - 14 * DAY deletes only old, which is strictly older than the cutoff;
            // edge, lying on the cutoff, and the other player's recent line both stay.
            assertEquals(1, s.pruneChat(NOW - 14 * DAY));
            assertEquals(List.of("new", "edge"), s.chatLog(T, 10).stream().map(Records.ChatLine::message).toList());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void reportIsClaimedAndResolvedOnlyOnce(String type) throws Exception {
        try (SqlStore s = open(type)) {
            UUID first = UUID.randomUUID();
            UUID second = UUID.randomUUID();
            long id = report(s, UUID.randomUUID(), T, NOW);
            long unclaimed = report(s, UUID.randomUUID(), T, NOW);
            // Only the first claim succeeds; a second claimer gets false.
            assertTrue(s.claimReport(id, first, "First"));
            assertFalse(s.claimReport(id, second, "Second"));
            // A claimed report still counts as open, so both reports are counted.
            assertEquals(2, s.countOpenReports());
            // The resolver need not be the claimant; the claim made by first stays on the record,
            // as the assertion below checks.
            assertTrue(s.resolveReport(id, second, "Second", Report.Outcome.ACTION_TAKEN, "banned", NOW + 1));
            assertFalse(s.resolveReport(id, second, "Second", Report.Outcome.ABUSE, "again", NOW + 2));
            assertFalse(s.claimReport(id, second, "Second"));
            Report done = s.report(id).orElseThrow();
            assertEquals(List.of(Report.Status.RESOLVED, first, "First", NOW + 1, Report.Outcome.ACTION_TAKEN, "banned"),
                    List.of(done.status(), done.claimedBy(), done.claimedByName(), done.resolvedAt(), done.outcome(),
                            done.resolution()));
            // An unclaimed report can be resolved directly, and the resolver is then recorded as
            // the claimant.
            assertTrue(s.resolveReport(unclaimed, second, "Second", Report.Outcome.NO_VIOLATION, "", NOW));
            assertEquals("Second", s.report(unclaimed).orElseThrow().claimedByName());
            assertEquals(0, s.countOpenReports());
        }
    }
}
