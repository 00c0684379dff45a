/*
 * Handles staff punishments from issuing to lifting: it checks permissions and policy, stores each
 * punishment through the database's async access, and then enforces it on the server. Enforcement
 * kicks, messages, title-warns or mutes the online target and anyone sharing an IP-banned address,
 * and broadcasts the result. It also shows the disconnect screen. Active mutes are held in a
 * per-player cache that apply, revoke and load calls keep current for the chat check. Active ban
 * and mute totals are recounted in the background after each change.
 */
package link.systemlukas.staffpanel.service;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.backend.Result;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.PunishmentPolicy;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.storage.Database;
import link.systemlukas.staffpanel.util.IpHasher;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Issues, revokes and enforces punishments; caches active mutes. */
public final class PunishmentService {
    private final Database db;
    private final Audit audit;
    private final Sched sched;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Supplier<IpHasher> hasher;
    /**
     * Holds an absent key when the player's mutes were never loaded or were forgotten, and an
     * empty Optional when they were loaded and no mute is active; mute() treats both as "not
     * muted".
     */
    private final Map<UUID, Optional<Punishment>> muteCache = new ConcurrentHashMap<>();
    /**
     * Holds the last counts under the keys "ban" and "mute"; they are replaced by refreshCounts
     * and read as 0 until its first query completes.
     */
    private final Map<String, Long> activeCounts = new ConcurrentHashMap<>();

    public PunishmentService(Database db, Audit audit, Sched sched,
                             Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, Supplier<IpHasher> hasher) {
        this.db = db;
        this.audit = audit;
        this.sched = sched;
        this.runtime = runtime;
        this.hasher = hasher;
    }

    private Messages m() {
        return runtime.get().messages();
    }

    private Settings cfg() {
        return runtime.get().settings();
    }

    // ------------------------------------------------------------------ issuing

    /** Issue a punishment. {@code durationMillis <= 0} means permanent (lasting kinds only). */
    public CompletableFuture<Result> apply(Actor actor, Records.PlayerRef target, PunishmentKind kind,
                                           long durationMillis, boolean ipBan, String reason, boolean silent) {
        // applyUnsafe is evaluated before guarding, so its permission and config checks run right
        // away on the caller's thread; Safe.guard only wraps the future it returns.
        return Safe.guard(applyUnsafe(actor, target, kind, durationMillis, ipBan, reason, silent), this::m, "punishment");
    }

    private CompletableFuture<Result> applyUnsafe(Actor actor, Records.PlayerRef target, PunishmentKind kind,
                                                  long durationMillis, boolean ipBan, String reason, boolean silent) {
        Settings cfg = cfg();
        // Zero or negative durations are permanent, and this flag also selects the permission node
        // for a temporary versus permanent action.
        boolean temporary = durationMillis > 0;
        Action needed = Action.forPunishment(kind, temporary, ipBan);
        if (!actor.can(needed)) {
            return done(Result.fail(m().chat("error.no-permission", Messages.text("node", needed.node()))));
        }
        if (ipBan && !cfg.allowIpBans) {
            return done(Result.fail(m().chat("punish.ipban-disabled")));
        }
        Player online = Bukkit.getPlayer(target.uuid());
        boolean self = target.uuid().equals(actor.id());
        // The duration cap applies only to temporary lasting kinds; 0 is passed otherwise, and it
        // is also what the failure message formats as max.
        long max = kind.lasting() && temporary ? cfg.maxTempMillis : 0;
        // A null or blank reason falls back to the configured default; the raw reason is still
        // what the policy check below sees, so requireReason can reject it.
        String why = reason == null || reason.isBlank() ? cfg.defaultReason : reason.strip();

        return db.async(s -> s.player(target.uuid())).thenCompose(known -> {
            // A live permission check wins when the target is online; otherwise the stored immune
            // flag is used, and a player never seen before counts as not immune.
            boolean immune = online != null
                    ? online.hasPermission("staffpanel.immune")
                    : known.map(Records.KnownPlayer::immune).orElse(false);
            PunishmentPolicy.Verdict verdict = PunishmentPolicy.check(kind, self, immune, actor.can("staffpanel.immune.override"),
                    reason, kind.lasting() ? durationMillis : -1, max, cfg.requireReason);
            if (verdict != PunishmentPolicy.Verdict.OK) {
                // The message key comes from the verdict name, lowercased with underscores turned
                // to hyphens, so a constant named FOO_BAR reads "punish.verdict-foo-bar".
                return done(Result.fail(m().chat("punish.verdict-" + verdict.name().toLowerCase().replace('_', '-'),
                        Messages.text("name", target.name()), Messages.text("max", DurationParser.format(max)))));
            }
            long now = System.currentTimeMillis();
            // Computed only for IP bans; a null here means neither a live address nor a stored
            // hash exists, and the ban is refused rather than stored without a hash.
            String hash = ipBan ? ipHashOf(target.uuid(), online) : null;
            if (ipBan && hash == null) {
                return done(Result.fail(m().chat("punish.no-ip", Messages.text("name", target.name()))));
            }
            // The draft carries id 0 until the insert returns the real id; non-lasting kinds get
            // expiry 0, and the empty revoke and appeal fields mark it as not lifted.
            Punishment draft = new Punishment(0, target.uuid(), target.name(), kind, why,
                    actor.id(), actor.name(), now,
                    kind.lasting() ? PunishmentPolicy.expiryFor(now, durationMillis) : 0,
                    ipBan, hash, 0, null, null, null, cfg.serverName);
            return db.async(s -> s.insertPunishment(draft)).thenApply(id -> {
                Punishment saved = draft.withId(id);
                // Enforcement runs only after the row is stored, so the id in the messages and the
                // cached mute matches the database.
                enforce(saved, online, silent);
                audit.log(actor, saved.label().toLowerCase(), target.uuid(), target.name(),
                        why + (kind.lasting() && durationMillis > 0 ? " [" + DurationParser.format(durationMillis) + "]"
                                : kind.lasting() ? " [permanent]" : ""));
                return Result.ok(m().chat("punish.applied", Messages.text("label", saved.label()),
                        Messages.text("name", target.name()), Messages.text("id", id)));
            });
        });
    }

    private String ipHashOf(UUID id, Player online) {
        // A live address is preferred; the database lookup is blocking and runs on whichever
        // thread completed the player lookup.
        if (online != null && online.getAddress() != null) {
            return hasher.get().hash(online.getAddress().getAddress());
        }
        return db.blocking().latestIpHash(id).orElse(null);
    }

    private static CompletableFuture<Result> done(Result r) {
        return CompletableFuture.completedFuture(r);
    }

    /**
     * Updates the mute cache first so the chat check sees the new mute at once, then queues each
     * player-facing action on that player's own scheduler through sched.entity.
     */
    private void enforce(Punishment p, Player online, boolean silent) {
        Settings cfg = cfg();
        var tags = tags(p);
        if (p.kind() == PunishmentKind.MUTE) {
            muteCache.put(p.target(), Optional.of(p));
        }
        if (online != null) {
            sched.entity(online, () -> {
                switch (p.kind()) {
                    // Both bans and kicks disconnect with screen(), which picks the kick or ban
                    // layout from the kind.
                    case BAN, KICK -> online.kick(screen(p));
                    case MUTE -> {
                        online.sendMessage(m().chat("punish.you-muted", tags));
                        Sounds.play(online, Sounds.PUNISH, 1f, 0.8f);
                    }
                    case WARN -> {
                        online.showTitle(Title.title(
                                m().bare("punish.warn-title"), m().bare("punish.warn-subtitle", tags)));
                        online.sendMessage(m().chat("punish.you-warned", tags));
                        Sounds.play(online, Sounds.PUNISH, 1f, 0.6f);
                    }
                    default -> {
                    }
                }
            });
        }
        if (p.ipBan()) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                // Other online players whose hashed address equals the ban's hash are kicked too;
                // the target is skipped because the switch above already handled them.
                if (other.getAddress() != null && !other.getUniqueId().equals(p.target())
                        && hasher.get().hash(other.getAddress().getAddress()).equals(p.ipHash())) {
                    sched.entity(other, () -> other.kick(screen(p)));
                }
            }
        }
        // broadcast
        Component line = m().bare("punish.broadcast-" + p.kind().name().toLowerCase(), tags);
        // If broadcasting is on for this kind and the action is not silent, every online player
        // gets the plain line; otherwise only holders of the report-notify node get it, with the
        // staff prefix.
        boolean everyone = cfg.broadcast.getOrDefault(p.kind(), false) && !silent;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (everyone || viewer.hasPermission(Action.REPORTS_NOTIFY.node())) {
                sched.entity(viewer, () -> viewer.sendMessage(everyone ? line : m().bare("punish.staff-prefix").append(line)));
            }
        }
        refreshCounts();
    }

    /**
     * Builds the placeholder set shared by chat lines, titles and screens; duration is the full
     * span from creation to expiry, while remaining is measured from now, and both read as the
     * "word.permanent" text for permanent punishments.
     */
    private TagResolver[] tags(Punishment p) {
        long now = System.currentTimeMillis();
        return new TagResolver[]{
                Messages.text("name", p.targetName()),
                Messages.text("by", p.actorName()),
                Messages.text("reason", p.reason()),
                Messages.text("label", p.label()),
                Messages.text("id", p.id()),
                Messages.text("duration", p.permanent() ? m().raw("word.permanent")
                        : DurationParser.format(p.expiresAt() - p.createdAt())),
                Messages.text("remaining", p.permanent() ? m().raw("word.permanent")
                        : DurationParser.format(p.remaining(now))),
                Messages.text("appeal", cfg().appealUrl)
        };
    }

    /** The disconnect screen shown by a ban or kick. */
    public Component screen(Punishment p) {
        // Every kind except KICK uses the ban layout, which includes kicks caused by an IP ban.
        String key = p.kind() == PunishmentKind.KICK ? "punish.screen-kick" : "punish.screen-ban";
        return m().bare(key, tags(p));
    }

    // ------------------------------------------------------------------ revoking

    public CompletableFuture<Result> revoke(Actor actor, Punishment p, String reason) {
        return Safe.guard(revokeUnsafe(actor, p, reason), this::m, "lifting a punishment");
    }

    private CompletableFuture<Result> revokeUnsafe(Actor actor, Punishment p, String reason) {
        if (!actor.can(Action.PUNISH_REVOKE)) {
            return done(Result.fail(m().chat("error.no-permission", Messages.text("node", Action.PUNISH_REVOKE.node()))));
        }
        // Kicks and warnings cannot be lifted, so they are rejected before any database call.
        if (!p.kind().lasting()) {
            return done(Result.fail(m().chat("punish.not-revocable")));
        }
        long now = System.currentTimeMillis();
        return db.async(s -> s.revoke(p.id(), actor.name(), reason, now)).thenApply(ok -> {
            // A false result from the database revoke is reported as already lifted.
            if (!ok) {
                return Result.fail(m().chat("punish.already-lifted"));
            }
            if (p.kind() == PunishmentKind.MUTE) {
                // Reloaded at once, since another active mute may remain; the player is told only
                // when none does.
                Optional<Punishment> left = PunishmentPolicy.strongest(db.blocking().activeFor(p.target(), now),
                        PunishmentKind.MUTE, now);
                // The new value may be an empty Optional, which marks the player as loaded and
                // unmuted rather than unknown.
                muteCache.put(p.target(), left);
                Player online = Bukkit.getPlayer(p.target());
                if (online != null && left.isEmpty()) {
                    sched.entity(online, () -> online.sendMessage(m().chat("punish.you-unmuted")));
                }
            }
            audit.log(actor, "revoke", p.target(), p.targetName(),
                    p.label() + " #" + p.id() + (reason == null || reason.isBlank() ? "" : ": " + reason));
            refreshCounts();
            return Result.ok(m().chat("punish.lifted", Messages.text("label", p.label()), Messages.text("name", p.targetName())));
        });
    }

    /** Lifts the strongest active punishment of the given kind for a player. */
    public CompletableFuture<Result> revokeActive(Actor actor, Records.PlayerRef target, PunishmentKind kind, String reason) {
        long now = System.currentTimeMillis();
        return db.async(s -> s.activeFor(target.uuid(), now)).thenCompose(list -> {
            // Only the strongest active punishment of the kind is lifted; others of that kind stay
            // in force.
            var p = PunishmentPolicy.strongest(list, kind, now);
            if (p.isEmpty()) {
                // A BAN request gets the not-banned message, and any other kind gets the not-muted
                // message.
                return done(Result.fail(m().chat(kind == PunishmentKind.BAN ? "punish.not-banned" : "punish.not-muted",
                        Messages.text("name", target.name()))));
            }
            // Going through revoke reapplies its permission and lasting-kind checks and its error
            // guard.
            return revoke(actor, p.get(), reason);
        });
    }

    /** Stores an appeal note (at most 250 characters) on a punishment. */
    public CompletableFuture<Result> appeal(Actor actor, Punishment p, String note) {
        return Safe.guard(appealUnsafe(actor, p, note), this::m, "saving an appeal note");
    }

    private CompletableFuture<Result> appealUnsafe(Actor actor, Punishment p, String note) {
        if (!actor.can(Action.PUNISH_APPEAL)) {
            return done(Result.fail(m().chat("error.no-permission", Messages.text("node", Action.PUNISH_APPEAL.node()))));
        }
        // Notes longer than 250 characters are cut to the first 250 before being stored and
        // logged.
        String clean = note.length() > 250 ? note.substring(0, 250) : note;
        return db.async(s -> s.setAppeal(p.id(), clean)).thenApply(ok -> {
            // A false result means no row changed, so nothing was saved.
            if (!ok) {
                return Result.fail(m().chat("punish.already-lifted"));
            }
            audit.log(actor, "appeal-note", p.target(), p.targetName(), "#" + p.id() + ": " + clean);
            return Result.ok(m().chat("punish.appeal-saved", Messages.text("id", p.id())));
        });
    }

    // ------------------------------------------------------------------ queries / cache

    /** Login check; queries the database blocking. */
    public Optional<Punishment> banAtLogin(UUID id, InetAddress address) {
        long now = System.currentTimeMillis();
        // Runs on the calling thread, since it must decide before the login goes ahead.
        List<Punishment> active = db.blocking().activeFor(id, now);
        Optional<Punishment> ban = PunishmentPolicy.strongest(active, PunishmentKind.BAN, now);
        // A ban on the player's own UUID is returned before any IP ban is checked.
        if (ban.isPresent()) {
            return ban;
        }
        // IP bans are looked up only while they are enabled and an address is known, by the same
        // hash used when issuing them.
        if (cfg().allowIpBans && address != null) {
            return db.blocking().activeIpBan(hasher.get().hash(address), now);
        }
        return Optional.empty();
    }

    /** Load a player's active mute into the cache. */
    public void loadMute(UUID id) {
        long now = System.currentTimeMillis();
        // The query time is fixed before the async call, so strongest() judges expiry at the
        // moment of loading.
        db.async(s -> s.activeFor(id, now))
                .thenAccept(list -> muteCache.put(id, PunishmentPolicy.strongest(list, PunishmentKind.MUTE, now)));
    }

    public void forget(UUID id) {
        muteCache.remove(id);
    }

    /** The cached active mute, or empty. Expired entries are dropped lazily. */
    public Optional<Punishment> mute(UUID id) {
        Optional<Punishment> p = muteCache.get(id);
        if (p == null) {
            return Optional.empty();
        }
        // An expired mute is replaced by an empty Optional rather than removed, keeping the player
        // marked as loaded.
        if (p.isPresent() && !p.get().active(System.currentTimeMillis())) {
            muteCache.put(id, Optional.empty());
            return Optional.empty();
        }
        return p;
    }

    public void refreshOnlineMutes() {
        // Each online player gets an independent async reload; their caches update as each query
        // finishes.
        for (Player p : Bukkit.getOnlinePlayers()) {
            loadMute(p.getUniqueId());
        }
    }

    public void refreshCounts() {
        long now = System.currentTimeMillis();
        // Both counts are taken in one async task so the two totals come from the same moment.
        db.async(s -> new int[]{s.countActive(PunishmentKind.BAN, now), s.countActive(PunishmentKind.MUTE, now)})
                .thenAccept(c -> {
                    activeCounts.put("ban", (long) c[0]);
                    activeCounts.put("mute", (long) c[1]);
                });
    }

    public int activeBans() {
        return activeCounts.getOrDefault("ban", 0L).intValue();
    }

    public int activeMutes() {
        return activeCounts.getOrDefault("mute", 0L).intValue();
    }
}
