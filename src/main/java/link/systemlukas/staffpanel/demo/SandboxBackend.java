/*
 * Serves every staff panel read and write from an in-memory SandboxState, so the panel works with
 * no live server data behind it. Reads filter and sort the NPC, report, audit and lag lists held
 * in that state, and add load figures computed from the clock by pulse. Writes rebuild immutable
 * Punishment and Report records, swap them into the lists by equality, add an audit line
 * attributed to the bound viewer, and often show a title, message or sound to the acting player.
 * Methods with future return types hand back already-completed futures. NPCs taken offline by
 * punish come back only when summary or onlinePlayers runs refreshRejoin.
 */
package link.systemlukas.staffpanel.demo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.BroadcastMode;
import link.systemlukas.staffpanel.backend.InventoryAccess;
import link.systemlukas.staffpanel.backend.InventoryGrant;
import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.backend.Result;
import link.systemlukas.staffpanel.backend.Summary;
import link.systemlukas.staffpanel.config.Runtime;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.demo.SandboxState.Npc;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Records.AltEntry;
import link.systemlukas.staffpanel.logic.Records.AuditEntry;
import link.systemlukas.staffpanel.logic.Records.ChatLine;
import link.systemlukas.staffpanel.logic.Records.LagChunk;
import link.systemlukas.staffpanel.logic.Records.Memory;
import link.systemlukas.staffpanel.logic.Records.MonitorSample;
import link.systemlukas.staffpanel.logic.Records.MonitorSnapshot;
import link.systemlukas.staffpanel.logic.Records.Note;
import link.systemlukas.staffpanel.logic.Records.PlayerEntry;
import link.systemlukas.staffpanel.logic.Records.PlayerRef;
import link.systemlukas.staffpanel.logic.Records.ProfileData;
import link.systemlukas.staffpanel.logic.Records.StaffEntry;
import link.systemlukas.staffpanel.logic.Records.ToolsState;
import link.systemlukas.staffpanel.logic.Records.WorldStat;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Items.Builder;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The sandbox implementation of {@link PanelBackend}.
 *
 * <p>Reads answer from the seeded {@link SandboxState}; writes mutate it, log to the audit trail, and
 * draw on the caller's own screen so every action visibly lands. It never touches a database or the
 * network.
 *
 * <p>Each instance is bound to one viewer, whose id and name it uses for its own entries.
 */
final class SandboxBackend implements PanelBackend {

    /**
     * The one state object that every read queries and every write mutates directly; there is no
     * copy per call.
     */
    private final SandboxState s;
    /**
     * Queried on every use rather than held, so each message lookup and settings read sees
     * whatever Runtime the supplier returns at that moment.
     */
    private final Supplier<Runtime> runtime;
    /**
     * Recorded as the actor on punishments, notes, report claims and audit lines, and used to pick
     * the viewer's own rows out of the lists.
     */
    private final UUID viewerId;
    private final String viewerName;

    SandboxBackend(SandboxState state, Supplier<Runtime> runtime, UUID viewerId, String viewerName) {
        this.s = state;
        this.runtime = runtime;
        this.viewerId = viewerId;
        this.viewerName = viewerName;
    }

    /**
     * Looks up the message bundle fresh for each call, through the runtime supplier.
     */
    private Messages m() {
        return runtime.get().messages();
    }

    /** A success result — prefixed so it reads as sandbox feedback, not server output. */
    private Result ok(String key, TagResolver... tags) {
        // The label component comes first, then the chat-formatted message for the key with its
        // tags resolved.
        return Result.ok(m().bare("demo.label").append(m().chat(key, tags)));
    }

    private Result fail(String key, TagResolver... tags) {
        return Result.fail(m().bare("demo.label").append(m().chat(key, tags)));
    }

    /**
     * Lets the asynchronous interface methods return at once with no executor or scheduling
     * involved.
     */
    private static CompletableFuture<Result> done(Result r) {
        return CompletableFuture.completedFuture(r);
    }

    private void audit(String action, String target, String detail) {
        // Each audit line names the bound viewer, never the Player argument a write method
        // receives.
        s.audit(viewerId, viewerName, action, target, detail, 0L);
    }

    /**
     * Returns null for any uuid that is not a seeded NPC, the viewer's own uuid included; callers
     * treat that as an unknown player.
     */
    private Npc npc(Records.PlayerRef ref) {
        return s.npc(ref.uuid());
    }

    /** TPS / MSPT as a function of time — calm most of the time, with intermittent believable dips. */
    private static double[] pulse(long now) {
        // Three sine waves with periods of tens of seconds sum to w in [-1.45, 1.45].
        double w = 0.9 * Math.sin(now / 53000.0) + 0.35 * Math.sin(now / 17000.0) + 0.20 * Math.sin(now / 5300.0);
        // Worked example: at the peak w = 1.45, dip = (1.45 - 0.55) * 5.5 = 4.95; for w at or below
        // 0.55, dip is 0 and TPS sits at 19.99.
        double dip = Math.max(0.0, w - 0.55) * 5.5; // dips only when the waves align
        // With the example dip of 4.95, TPS is 19.99 - 4.95 = 15.04.
        double tps = Math.max(11.5, 19.99 - dip);
        // The baseline swings between 13 and 21 on a slow wave, each point of dip adds 7, and a
        // fast wave adds up to 1.5 either way; at dip 4.95 the dip term alone adds 34.65.
        double mspt = 13.0 + 8.0 * (0.5 + 0.5 * Math.sin(now / 23000.0)) + dip * 7.0 + 1.5 * Math.sin(now / 3100.0);
        // Index 0 is TPS and index 1 is MSPT; summary and monitor read them in that order.
        return new double[] {tps, Math.max(4.0, mspt)};
    }

    @Override public boolean demo() {
        return true;
    }

    // ------------------------------------------------------------- authority

    @Override
    public boolean can(Player viewer, Action action) {
        return true; // the playground grants itself everything
    }

    // --------------------------------------------------------------- reads

    @Override
    public Summary summary(Player viewer) {
        long now = System.currentTimeMillis();
        // Runs before anything is counted, so NPCs whose kick or timed ban has ended already count
        // as online in this summary.
        refreshRejoin(now);
        double[] p = pulse(now);
        // The viewer is always counted as one online player on top of the online NPCs.
        long online = s.npcs.stream().filter(n -> n.online).count() + 1; // the NPCs plus you
        // The viewer always counts as one online staff member, whatever the staff mode or vanish
        // flags say.
        int staffOnline = 1 + (int) s.npcs.stream().filter(n -> n.online && n.staff).count();
        int open = (int) s.reports.stream().filter(r -> !r.closed()).count();
        // Counts only reports still in CLAIMED status that the viewer holds; reports the viewer
        // claimed and then resolved drop out.
        int mine = (int) s.reports.stream()
                .filter(r -> r.status() == Report.Status.CLAIMED && viewerId.equals(r.claimedBy()))
                .count();
        // The player cap is fixed at 100, and the toggle flags are read straight from the shared
        // state.
        return new Summary("demo", (int) online, 100, p[0], p[1], open, mine, staffOnline,
                count(PunishmentKind.BAN, now), count(PunishmentKind.MUTE, now),
                s.maintenance, s.slowmode, s.chatMuted, s.staffMode, s.vanished, true);
    }

    private int count(PunishmentKind kind, long now) {
        // Flattens the histories of all NPCs and keeps entries of the given kind that are active
        // at now; the viewer has no history here, so it adds nothing.
        return (int) s.npcs.stream().flatMap(n -> n.history.stream())
                .filter(h -> h.kind() == kind && h.active(now)).count();
    }

    /** Bring back anyone whose kick or timed ban has run out. */
    private void refreshRejoin(long now) {
        for (Npc n : s.npcs) {
            // A rejoinAt of 0 means no return is scheduled, so a permanent ban stays offline here;
            // a timed ban's NPC returns only once no ban of theirs is active at now.
            if (!n.online && n.rejoinAt > 0 && n.rejoinAt <= now
                    && n.history.stream().noneMatch(h -> h.kind() == PunishmentKind.BAN && h.active(now))) {
                n.online = true;
                // Reset so the NPC is not checked again until a later punishment schedules a new
                // return.
                n.rejoinAt = 0;
            }
        }
    }

    @Override
    public Builder head(UUID uuid, String name) {
        // The viewer always gets skin index 2, an NPC gets its own skin index, and any other uuid
        // falls back to 0.
        if (uuid.equals(viewerId)) {
            return Items.of(Material.PLAYER_HEAD).profile(DemoSkins.profile(uuid, name, 2));
        }
        Npc n = s.npc(uuid);
        return Items.of(Material.PLAYER_HEAD).profile(DemoSkins.profile(uuid, name, n == null ? 0 : n.skin));
    }

    @Override
    public List<PlayerEntry> onlinePlayers(Player viewer) {
        long now = System.currentTimeMillis();
        refreshRejoin(now);
        List<PlayerEntry> out = new ArrayList<>();
        // The viewer row comes first, with ping kept at 1 or more and playtime set to the sandbox
        // age plus 20 minutes; it is always marked as staff and follows the shared vanish flag.
        out.add(new PlayerEntry(viewerId, viewerName, Math.max(1, viewer.getPing()),
                now - s.created + 20 * 60_000L, "world", true, s.vanished, false, false, "survival"));
        for (Npc n : s.npcs) {
            if (!n.online) continue;
            boolean muted = n.history.stream().anyMatch(h -> h.kind() == PunishmentKind.MUTE && h.active(now));
            // Ping wobbles by 0 to 5 and changes every 7 seconds, offset per skin; for example
            // now/7000 = 1000 and skin 3 give 1003 % 6 = 1. Playtime grows with the sandbox age.
            out.add(new PlayerEntry(n.id, n.name, n.ping + (int) ((now / 7000 + n.skin) % 6),
                    n.playtimeMillis + (now - s.created), n.world, n.staff, false, n.frozen, muted, n.mode));
        }
        return out;
    }

    @Override
    public CompletableFuture<Optional<PlayerRef>> resolve(String name) {
        // Only NPC names resolve; the viewer's name and any other name give an empty Optional.
        Npc n = s.npc(name);
        return CompletableFuture.completedFuture(
                n == null ? Optional.empty() : Optional.of(new PlayerRef(n.id, n.name)));
    }

    @Override
    public CompletableFuture<ProfileData> profile(PlayerRef ref) {
        long now = System.currentTimeMillis();
        Npc n = npc(ref);
        if (n == null) {   // the viewer, or a name from elsewhere
            // Used for the viewer and any uuid that is not an NPC: the online flag is true only
            // for the viewer, and the times come from the sandbox creation time and now.
            return CompletableFuture.completedFuture(new ProfileData(ref, ref.uuid().equals(viewerId),
                    s.created, now, now - s.created, null, null, 0, 0, 0, 0, false, s.vanished,
                    "survival", "world", 20, false));
        }
        // punish inserts at the front of the history, so for punishments added here findFirst
        // gives the newest active ban or mute.
        Punishment ban = n.history.stream().filter(h -> h.kind() == PunishmentKind.BAN && h.active(now)).findFirst().orElse(null);
        Punishment mute = n.history.stream().filter(h -> h.kind() == PunishmentKind.MUTE && h.active(now)).findFirst().orElse(null);
        // Counts every WARN, lifted or not; revoke turns down non-lasting kinds, so WARN entries
        // are never marked lifted by this class anyway.
        int warns = (int) n.history.stream().filter(h -> h.kind() == PunishmentKind.WARN).count();
        // First join is 40 days ago minus one hour per skin index; for skin 2 that is 40 days and
        // 2 hours ago. An offline NPC was last seen 30 minutes ago and reports no world and ping
        // 0.
        return CompletableFuture.completedFuture(new ProfileData(ref, n.online,
                now - (40L * 24 * 60 * 60 * 1000) - n.skin * 3600_000L,
                n.online ? now : now - 30 * 60_000L,
                n.playtimeMillis + (now - s.created), ban, mute, warns,
                n.history.size(), n.notes.size(), n.alts.size(), n.frozen, false, n.mode,
                n.online ? n.world : null, n.online ? n.ping : 0, n.immune));
    }

    @Override
    public CompletableFuture<List<Punishment>> history(UUID target) {
        Npc n = s.npc(target);
        // Returns a copy, so callers cannot change the NPC's own list; an unknown uuid gives an
        // empty immutable list.
        return CompletableFuture.completedFuture(n == null ? List.of() : new ArrayList<>(n.history));
    }

    @Override
    public CompletableFuture<List<Punishment>> punishments(boolean activeOnly, int limit) {
        long now = System.currentTimeMillis();
        List<Punishment> all = new ArrayList<>();
        for (Npc n : s.npcs) {
            for (Punishment p : n.history) {
                if (activeOnly && !p.active(now)) continue;
                all.add(p);
            }
        }
        // Merges every NPC's history, sorts it newest first by creation time, then trims it; a
        // negative limit makes Stream.limit throw.
        all.sort(Comparator.comparingLong(Punishment::createdAt).reversed());
        return CompletableFuture.completedFuture(all.stream().limit(limit).toList());
    }

    @Override
    public CompletableFuture<List<Note>> notes(UUID target) {
        Npc n = s.npc(target);
        return CompletableFuture.completedFuture(n == null ? List.of() : new ArrayList<>(n.notes));
    }

    @Override
    public CompletableFuture<List<AltEntry>> alts(UUID target) {
        Npc n = s.npc(target);
        List<AltEntry> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (n != null) {
            for (String name : n.alts) {
                Npc other = s.npc(name);
                if (other != null) {
                    // An alt that is itself an NPC uses that NPC's real id, with last seen derived
                    // from its skin index.
                    out.add(new AltEntry(other.id, other.name, now - other.skin * 3600_000L, false));
                } else { // an alt without an NPC of its own
                    // The id is a name-based UUID from a fixed prefix plus the alt's name, so the
                    // same alt gets the same id on every call; it is marked last seen two days
                    // ago.
                    out.add(new AltEntry(UUID.nameUUIDFromBytes(("staffpanel-demo:" + name).getBytes(StandardCharsets.UTF_8)),
                            name, now - 2 * 24 * 60 * 60 * 1000L, true));
                }
            }
        }
        return CompletableFuture.completedFuture(out);
    }

    @Override
    public CompletableFuture<List<ChatLine>> chatLog(UUID target, int count) {
        Npc n = s.npc(target);
        // Returns the first count lines in the order the NPC's chat list holds them.
        return CompletableFuture.completedFuture(n == null ? List.of() : n.chat.stream().limit(count).toList());
    }

    @Override
    public CompletableFuture<List<Report>> reports(Report.Status filter, int limit) {
        // Sorts a copy, so the order of s.reports is never changed; highest id comes first, and a
        // null filter lets every status through.
        List<Report> all = new ArrayList<>(s.reports);
        all.sort(Comparator.comparingLong(Report::id).reversed());
        return CompletableFuture.completedFuture(all.stream()
                .filter(r -> filter == null || r.status() == filter).limit(limit).toList());
    }

    @Override
    public CompletableFuture<List<AuditEntry>> audit(int limit) {
        // Takes the first limit entries in the order SandboxState keeps them; no sorting is done
        // here.
        return CompletableFuture.completedFuture(s.audit.stream().limit(limit).toList());
    }

    @Override
    public CompletableFuture<List<StaffEntry>> staff() {
        long now = System.currentTimeMillis();
        List<StaffEntry> out = new ArrayList<>();
        // The viewer always heads the list as online staff seen now, with the number of reports
        // they hold that are not closed.
        out.add(new StaffEntry(viewerId, viewerName, true, s.staffMode, s.vanished, now,
                (int) s.reports.stream().filter(r -> viewerId.equals(r.claimedBy()) && !r.closed()).count()));
        for (Npc n : s.npcs) {
            // Only NPCs flagged as staff are listed, online or not, each with their claimed
            // reports that are not closed.
            if (n.staff) out.add(new StaffEntry(n.id, n.name, n.online, false, false, now,
                    (int) s.reports.stream().filter(r -> n.id.equals(r.claimedBy()) && !r.closed()).count()));
        }
        // One staff member who is offline and last seen hours ago.
        UUID dash = UUID.nameUUIDFromBytes("staffpanel-demo:Dash_Admin".getBytes(StandardCharsets.UTF_8));
        out.add(new StaffEntry(dash, "Dash_Admin", false, false, false, now - 3 * 3600_000L, 0));
        return CompletableFuture.completedFuture(out);
    }

    @Override
    public MonitorSnapshot monitor() {
        long now = System.currentTimeMillis();
        Settings cfg = runtime.get().settings();
        List<MonitorSample> samples = new ArrayList<>();
        // With sampleSeconds 5 and historySamples 3, timestamps run now-10000, now-5000, now,
        // oldest first; zero samples gives an empty list.
        long step = cfg.sampleSeconds * 1000L;
        for (int i = cfg.historySamples - 1; i >= 0; i--) {
            long ts = now - i * step;
            double[] p = pulse(ts);
            samples.add(new MonitorSample(ts, p[0], p[1]));
        }
        double[] cur = pulse(now);
        // Used memory rises and falls between 880 and 1240 on a slow wave, plus or minus 40 of
        // jitter, so it stays well below the 2048 given for both other fields.
        long used = (long) (880 + 360 * (0.5 + 0.5 * Math.sin(now / 61000.0)) + 40 * Math.sin(now / 4000.0));
        long online = s.npcs.stream().filter(n -> n.online).count() + 1;
        // The overworld count adds 1 for the viewer, matching the "world" the viewer row reports
        // in onlinePlayers; its first figure moves between 441 and 445 every 9 seconds.
        List<WorldStat> worlds = List.of(
                new WorldStat("world", "NORMAL", 441 + (int) ((now / 9000) % 5), 318, 133,
                        (int) s.npcs.stream().filter(n -> n.online && n.world.equals("world")).count() + 1),
                new WorldStat("world_nether", "NETHER", 186, 71, 24,
                        (int) s.npcs.stream().filter(n -> n.online && n.world.equals("world_nether")).count()),
                new WorldStat("world_the_end", "THE_END", 97, 43, 3,
                        (int) s.npcs.stream().filter(n -> n.online && n.world.equals("world_the_end")).count()));
        // Uptime is 77 hours plus the age of the sandbox.
        return new MonitorSnapshot(samples, cur[0], cur[1], new Memory(used, 2048, 2048),
                worlds, (int) online, 77 * 60L * 60 * 1000 + (now - s.created), false);
    }

    @Override
    public CompletableFuture<List<LagChunk>> lagChunks(int limit) {
        // Lag chunks come back as stored, trimmed to limit.
        return CompletableFuture.completedFuture(s.lag.stream().limit(limit).toList());
    }

    @Override
    public ToolsState tools() {
        // The toggles come from the shared state, and the last value is fixed.
        return new ToolsState(s.maintenance, s.slowmode, s.chatMuted, "Maintenance");
    }

    // --------------------------------------------------------------- punish

    @Override
    public CompletableFuture<Result> punish(Player actor, PlayerRef target, PunishmentKind kind,
            long durationMillis, boolean ipBan, String reason, boolean silent) {
        Npc n = npc(target);
        // Both checks run before any change, so an unknown or immune target leaves history, online
        // state and audit as they were.
        if (n == null) return done(fail("error.unknown-player", Messages.text("name", target.name())));
        if (n.immune) return done(fail("punish.verdict-immune", Messages.text("name", n.name)));
        long now = System.currentTimeMillis();
        // Only lasting kinds with a positive duration get an end time; for example 3,600,000 ms
        // gives now + 1 hour. Every other case stores 0.
        long expires = kind.lasting() && durationMillis > 0 ? now + durationMillis : 0L;
        Punishment p = new Punishment(s.nextId(), n.id, n.name, kind, reason, viewerId, viewerName,
                now, expires, ipBan, null, 0L, null, null, null, "demo");
        // Insert at index 0 keeps the newest entry first, which profile's findFirst depends on.
        n.history.add(0, p);
        if (kind == PunishmentKind.BAN || kind == PunishmentKind.KICK) {
            n.online = false;
            // A kick returns the NPC in 60 seconds and a ban starts with no return scheduled; the
            // next line gives a ban that is not permanent a return at its expiry.
            n.rejoinAt = kind == PunishmentKind.BAN ? 0L : now + 60_000L;
            if (kind == PunishmentKind.BAN && !p.permanent()) n.rejoinAt = expires;
        }
        // The detail is the reason plus the formatted duration in brackets when there is an end
        // time, "[permanent]" for a lasting kind without one, and nothing more otherwise.
        audit(p.label().toLowerCase(), n.name, reason + (expires > 0
                ? " [" + DurationParser.format(durationMillis) + "]"
                : kind.lasting() ? " [permanent]" : ""));

        // Put the matching screen in front of the caller so the effect is something you can SEE.
        if (kind == PunishmentKind.WARN) {
            // A warning shows the warn title on the actor's own screen.
            actor.showTitle(Title.title(m().bare("punish.warn-title"),
                    m().bare("punish.warn-subtitle", Messages.text("reason", reason))));
        } else if (kind == PunishmentKind.BAN || kind == PunishmentKind.KICK) {
            actor.sendMessage(m().bare("demo.preview-screen"));
            // The punishment was just issued, so duration and remaining both show the full length.
            actor.sendMessage(m().bare(kind == PunishmentKind.KICK ? "punish.screen-kick" : "punish.screen-ban",
                    Messages.text("reason", reason), Messages.text("by", viewerName),
                    Messages.text("duration", p.permanent() ? m().raw("word.permanent") : DurationParser.format(durationMillis)),
                    Messages.text("remaining", p.permanent() ? m().raw("word.permanent") : DurationParser.format(durationMillis)),
                    Messages.text("id", p.id()), Messages.text("appeal", runtime.get().settings().appealUrl)));
        } else {
            // Every kind other than warn, ban or kick falls into this branch and gets the mute
            // preview line.
            actor.sendMessage(m().bare("demo.preview-mute"));
        }
        // The sound plays for every kind, after whichever preview was shown.
        Sounds.play(actor, Sounds.PUNISH, 0.6f, 1.1f);
        return done(ok("punish.applied", Messages.text("label", p.label()),
                Messages.text("name", n.name), Messages.text("id", p.id())));
    }

    @Override
    public CompletableFuture<Result> revoke(Player actor, Punishment p, String reason) {
        Npc n = s.npc(p.target());
        // An unknown target, a kind that does not last, or an entry already lifted all give the
        // same "already lifted" failure.
        if (n == null || !p.kind().lasting() || p.revoked()) {
            return done(fail("punish.already-lifted"));
        }
        // Copies every field of p and fills the lift time, the viewer's name and the reason,
        // keeping the appeal note.
        Punishment lifted = new Punishment(p.id(), p.target(), p.targetName(), p.kind(), p.reason(),
                p.actor(), p.actorName(), p.createdAt(), p.expiresAt(), p.ipBan(), p.ipHash(),
                System.currentTimeMillis(), viewerName, reason, p.appealNote(), p.server());
        // Swaps only an entry equal to p; when none matches, the history stays as it is, but the
        // audit line and the success result still follow.
        replace(n, p, lifted);
        // Lifting a ban puts the NPC back online at once, without waiting for refreshRejoin; a
        // lifted mute changes nothing about presence.
        if (p.kind() == PunishmentKind.BAN) n.online = true;
        audit("revoke", n.name, p.label() + " #" + p.id() + ": " + reason);
        return done(ok("punish.lifted", Messages.text("label", p.label()), Messages.text("name", n.name)));
    }

    @Override
    public CompletableFuture<Result> appeal(Player actor, Punishment p, String note) {
        Npc n = s.npc(p.target());
        // Unlike revoke, this accepts lifted and non-lasting punishments; only an unknown target
        // fails.
        if (n == null) return done(fail("punish.already-lifted"));
        Punishment noted = new Punishment(p.id(), p.target(), p.targetName(), p.kind(), p.reason(),
                p.actor(), p.actorName(), p.createdAt(), p.expiresAt(), p.ipBan(), p.ipHash(),
                p.revokedAt(), p.revokedBy(), p.revokeReason(),
                note.length() > 250 ? note.substring(0, 250) : note, p.server());
        replace(n, p, noted);
        audit("appeal-note", n.name, "#" + p.id());
        return done(ok("punish.appeal-saved", Messages.text("id", p.id())));
    }

    private void replace(Npc n, Punishment old, Punishment updated) {
        // indexOf matches by equals, so the record passed in must still equal the stored one.
        int i = n.history.indexOf(old);
        if (i >= 0) n.history.set(i, updated);
    }

    // ---------------------------------------------------------------- notes

    @Override
    public CompletableFuture<Result> addNote(Player actor, PlayerRef target, String text) {
        Npc n = npc(target);
        if (n == null) return done(fail("error.unknown-player", Messages.text("name", target.name())));
        // The stored note is cut to 300 characters, but the audit line below logs the full text.
        n.notes.add(0, new Note(s.nextId(), n.id, viewerId, viewerName,
                text.length() > 300 ? text.substring(0, 300) : text, System.currentTimeMillis()));
        audit("note", n.name, text);
        return done(ok("notes.added", Messages.text("name", n.name)));
    }

    @Override
    public CompletableFuture<Result> deleteNote(Player actor, Note note) {
        Npc n = s.npc(note.target());
        // Removes by id, so a stale copy of the note still deletes the stored one.
        if (n != null) n.notes.removeIf(x -> x.id() == note.id());
        // The audit line and the success result happen even when the target is unknown; the audit
        // target is then null.
        audit("note-delete", n == null ? null : n.name, "#" + note.id());
        return done(ok("notes.deleted"));
    }

    // ------------------------------------------------------------- reports

    @Override
    public CompletableFuture<Result> submitReport(Player reporter, PlayerRef target,
            String category, String text) {
        // Reports cannot be filed in the sandbox.
        return done(fail("demo.no-report"));
    }

    private void setReport(Report old, Report updated) {
        // Same equality-based swap as replace, applied to the shared report list.
        int i = s.reports.indexOf(old);
        if (i >= 0) s.reports.set(i, updated);
    }

    @Override
    public CompletableFuture<Result> claimReport(Player actor, Report r) {
        // Looks the report up again by id, so the decision uses the current stored status, not the
        // caller's copy; only OPEN reports can be claimed.
        Report cur = s.reports.stream().filter(x -> x.id() == r.id()).findFirst().orElse(null);
        if (cur == null || cur.status() != Report.Status.OPEN) {
            return done(fail("report.already-claimed", Messages.text("id", r.id())));
        }
        // The fields resolveReport fills with a time, outcome and note are left as 0 and null
        // here.
        setReport(cur, new Report(cur.id(), cur.reporter(), cur.reporterName(), cur.target(),
                cur.targetName(), cur.category(), cur.reason(), cur.createdAt(), Report.Status.CLAIMED,
                viewerId, viewerName, 0L, null, null, cur.world(), cur.x(), cur.y(), cur.z()));
        audit("report-claim", cur.targetName(), "#" + cur.id() + " " + cur.category());
        return done(ok("report.claimed", Messages.text("id", cur.id()), Messages.text("target", cur.targetName())));
    }

    @Override
    public CompletableFuture<Result> resolveReport(Player actor, Report r, Report.Outcome outcome, String note) {
        Report cur = s.reports.stream().filter(x -> x.id() == r.id()).findFirst().orElse(null);
        // Any report not yet closed can be resolved, including one nobody has claimed.
        if (cur == null || cur.closed()) {
            return done(fail("report.already-resolved", Messages.text("id", r.id())));
        }
        // A null or blank note is replaced by the outcome's own text; an outcome named A_B looks
        // up the key report.outcome-a-b.
        String text = note == null || note.isBlank()
                ? m().raw("report.outcome-" + outcome.name().toLowerCase().replace('_', '-'))
                : note;
        // An existing claimer stays on the report; a report nobody claimed is credited to the
        // viewer.
        setReport(cur, new Report(cur.id(), cur.reporter(), cur.reporterName(), cur.target(),
                cur.targetName(), cur.category(), cur.reason(), cur.createdAt(), Report.Status.RESOLVED,
                cur.claimedBy() == null ? viewerId : cur.claimedBy(),
                cur.claimedByName() == null ? viewerName : cur.claimedByName(),
                System.currentTimeMillis(), outcome, text, cur.world(), cur.x(), cur.y(), cur.z()));
        audit("report-resolve", cur.targetName(), "#" + cur.id() + " " + outcome.name().toLowerCase() + ": " + text);
        return done(ok("report.resolved", Messages.text("id", cur.id())));
    }

    // ------------------------------------------------- management and tools
    //
    // These only touch the sandbox state and the caller, and return at once.

    @Override
    public Result teleportTo(Player actor, PlayerRef target) {
        // Nothing moves; the audit marks the action as simulated.
        audit("teleport", target.name(), "simulated");
        return ok("demo.sim-teleport", Messages.text("name", target.name()));
    }

    @Override
    public Result teleportHere(Player actor, PlayerRef target) {
        audit("teleport-here", target.name(), "simulated");
        return ok("demo.sim-bring", Messages.text("name", target.name()));
    }

    @Override
    public Result toggleFreeze(Player actor, PlayerRef target) {
        Npc n = npc(target);
        if (n == null) return fail("error.unknown-player", Messages.text("name", target.name()));
        // Immune NPCs cannot be frozen, and unknown ones fail first, before any change.
        if (n.immune) return fail("punish.verdict-immune", Messages.text("name", n.name));
        // Toggles, so calling twice unfreezes; the audit action and the message both follow the
        // new value.
        n.frozen = !n.frozen;
        audit(n.frozen ? "freeze" : "unfreeze", n.name, "simulated");
        if (n.frozen) {
            // Show the freeze screen on the caller.
            actor.showTitle(Title.title(m().bare("freeze.title"), m().bare("freeze.subtitle"),
                    Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(2600), Duration.ofMillis(300))));
            Sounds.play(actor, Sounds.FREEZE, 0.8f, 0.7f);
        }
        return ok(n.frozen ? "demo.sim-freeze-on" : "tools.unfrozen", Messages.text("name", n.name));
    }

    @Override
    public Result spectate(Player actor, PlayerRef target) {
        audit("spectate", target.name(), "simulated");
        return ok("demo.sim-spectate", Messages.text("name", target.name()));
    }

    @Override
    public Result heal(Player actor, PlayerRef target) {
        audit("heal", target.name(), "simulated");
        return ok("tools.healed", Messages.text("name", target.name()));
    }

    @Override
    public Result feed(Player actor, PlayerRef target) {
        audit("feed", target.name(), "simulated");
        return ok("tools.fed", Messages.text("name", target.name()));
    }

    @Override
    public Result cycleGameMode(Player actor, PlayerRef target) {
        Npc n = npc(target);
        if (n == null) return fail("error.unknown-player", Messages.text("name", target.name()));
        String[] order = {"survival", "creative", "adventure", "spectator"};
        // Steps to the next mode and wraps around, so spectator at index 3 goes to survival at 0;
        // a mode not in the list gives indexOf -1, which also lands on survival.
        n.mode = order[(Arrays.asList(order).indexOf(n.mode) + 1) % order.length];
        audit("gamemode", n.name, n.mode);
        return ok("tools.gamemode", Messages.text("name", n.name), Messages.text("mode", n.mode));
    }

    @Override
    public Result clearInventory(Player actor, PlayerRef target) {
        Npc n = npc(target);
        if (n == null) return fail("error.unknown-player", Messages.text("name", target.name()));
        // Counts the non-null stacks before clearing, for the message and the audit line.
        int stacks = 0;
        for (ItemStack it : n.inventory) {
            if (it != null) stacks++;
        }
        // A fresh array of 41 empty slots replaces the old one; any SandboxInventory already open
        // reads n.inventory again through arr, so it sees the cleared array.
        n.inventory = new ItemStack[41];
        audit("clear", n.name, stacks + " stacks removed");
        return ok("tools.cleared", Messages.text("name", n.name), Messages.text("count", stacks));
    }

    @Override
    public Result teleportToReport(Player actor, Report report) {
        // Unlike the other teleports, this one writes no audit line.
        return ok("demo.sim-teleport", Messages.text("name", report.targetName()));
    }

    @Override
    public Result teleportToChunk(Player actor, LagChunk chunk) {
        // Points to the centre block of the chunk; for example cx = -3 gives -3 * 16 + 8 = -40.
        return ok("demo.sim-chunk", Messages.text("x", chunk.cx() * 16 + 8),
                Messages.text("z", chunk.cz() * 16 + 8), Messages.text("world", chunk.world()));
    }

    @Override
    public Result toggleVanish(Player actor) {
        // The vanish and staff mode toggles only flip shared flags and write no audit line.
        s.vanished = !s.vanished;
        return ok(s.vanished ? "demo.sim-vanish-on" : "staffmode.vanish-off");
    }

    @Override
    public Result toggleStaffMode(Player actor) {
        s.staffMode = !s.staffMode;
        return ok(s.staffMode ? "demo.sim-staffmode-on" : "demo.sim-staffmode-off");
    }

    @Override
    public Result setSlowmode(Player actor, int seconds) {
        // Clamped to 0..3600, so 5000 becomes 3600 and -5 becomes 0; 0 picks the "off" message.
        s.slowmode = Math.max(0, Math.min(3600, seconds));
        audit("slowmode", null, s.slowmode + "s");
        return ok(s.slowmode == 0 ? "chat.slowmode-off" : "chat.slowmode-on",
                Messages.text("seconds", s.slowmode));
    }

    @Override
    public Result clearChat(Player actor) {
        // Nothing in the state changes; only the audit line and the message record the action.
        audit("clearchat", null, null);
        return ok("demo.sim-clearchat");
    }

    @Override
    public Result setChatMuted(Player actor, boolean muted) {
        s.chatMuted = muted;
        audit("mutechat", null, muted ? "on" : "off");
        return ok(muted ? "chat.muted" : "chat.unmuted");
    }

    @Override
    public Result setMaintenance(Player actor, boolean on) {
        s.maintenance = on;
        audit("maintenance", null, on ? "on" : "off");
        return ok(on ? "demo.sim-maintenance-on" : "tools.maintenance-off");
    }

    @Override
    public Result broadcast(Player actor, String miniMessage, BroadcastMode mode) {
        Component c;
        try {
            // Markup that fails to parse returns the failure before anything is shown, sounded or
            // audited.
            c = MiniMessage.miniMessage().deserialize(miniMessage);
        } catch (RuntimeException e) {
            return fail("tools.bad-markup");
        }
        // A mode not matched here shows nothing, but the sound and the audit line below still
        // happen.
        switch (mode) {
            case CHAT -> actor.sendMessage(m().bare("tools.broadcast-line", Messages.component("message", c)));
            case TITLE -> actor.showTitle(Title.title(c, Component.empty()));
            case ACTIONBAR -> actor.sendActionBar(c);
            default -> { }
        }
        Sounds.play(actor, Sounds.ALERT, 0.7f, 1.2f);
        audit("broadcast", null, mode.name().toLowerCase());
        return ok("demo.sim-broadcast");
    }

    @Override
    public CompletableFuture<InventoryGrant> inventory(Player actor, PlayerRef target, boolean ender, boolean edit) {
        Npc n = npc(target);
        // An unknown target is refused; fail builds the labelled Result only so that its message
        // component can be taken out.
        if (n == null) {
            return CompletableFuture.completedFuture(InventoryGrant.refused(
                    fail("error.offline", Messages.text("name", target.name())).message()));
        }
        // Opening is audited once here, and each later slot edit is audited by swap.
        audit(edit ? "inventory-edit-open" : "inventory-view", n.name, ender ? "ender chest" : "inventory");
        return CompletableFuture.completedFuture(InventoryGrant.of(new SandboxInventory(n, ender, edit)));
    }

    /**
     * An NPC's inventory or ender chest, backed directly by its arrays. Edits apply only when editable
     * and are recorded in the audit trail; the cursor is virtual.
     */
    private final class SandboxInventory implements InventoryAccess {

        private final Npc n;
        /**
         * Chooses the ender chest array over the main inventory for every read and write.
         */
        private final boolean ender;
        private final boolean editable;

        SandboxInventory(Npc n, boolean ender, boolean editable) {
            this.n = n;
            this.ender = ender;
            this.editable = editable;
        }

        @Override public boolean ender() {
            return ender;
        }

        @Override public boolean editable() {
            return editable;
        }

        @Override public boolean virtualCursor() {
            return true;
        }

        @Override public String ownerName() {
            return n.name;
        }

        private ItemStack[] arr() {
            // Reads the NPC field on every call instead of holding the array, so a clear that
            // replaces n.inventory is seen right away.
            return ender ? n.ender : n.inventory;
        }

        @Override public ItemStack[] snapshot() {
            ItemStack[] src = arr();
            ItemStack[] out = new ItemStack[src.length];
            // Clones each stack, so changes to the snapshot never reach the NPC's arrays.
            for (int i = 0; i < src.length; i++) out[i] = src[i] == null ? null : src[i].clone();
            return out;
        }

        @Override public ItemStack swap(int index, ItemStack in) {
            ItemStack[] a = arr();
            // When the view is not editable or the slot is out of range, the incoming stack is
            // handed back unchanged, so the caller keeps it.
            if (!editable || index < 0 || index >= a.length) return in; // reverted
            ItemStack old = a[index];
            // Null or air empties the slot; any other stack is stored as a clone, so later changes
            // to the caller's copy do not reach the NPC. The old stack is returned as it was.
            a[index] = in == null || in.getType().isAir() ? null : in.clone();
            SandboxBackend.this.audit("inventory-edit", n.name, (ender ? "ender" : "inv") + " slot " + index);
            return old;
        }
    }
}
