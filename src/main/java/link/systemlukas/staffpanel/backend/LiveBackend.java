/*
 * Connects the staff panel to a running Bukkit server. Read methods take live player state from
 * Bukkit and the injected services, and hand slower lookups to db.async as futures. Moderation and
 * report calls pass straight to their services with the player wrapped by Actor.of. Player, chat
 * and tool actions check the action's permission node, then whether the target is online and
 * immune. They schedule world changes on the affected entity's thread through sched.entity, log to
 * audit where shown, and return a Result holding a chat message. Spectating shares one
 * synchronized map, so spectate must run before stopSpectating can restore anything.
 */
package link.systemlukas.staffpanel.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.PunishmentPolicy;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.service.Actor;
import link.systemlukas.staffpanel.service.Audit;
import link.systemlukas.staffpanel.service.FreezeService;
import link.systemlukas.staffpanel.service.MonitorService;
import link.systemlukas.staffpanel.service.PlayerDirectory;
import link.systemlukas.staffpanel.service.PlayerTracker;
import link.systemlukas.staffpanel.service.PunishmentService;
import link.systemlukas.staffpanel.service.ReportService;
import link.systemlukas.staffpanel.service.ServerState;
import link.systemlukas.staffpanel.service.StaffModeService;
import link.systemlukas.staffpanel.service.VanishService;
import link.systemlukas.staffpanel.storage.Database;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Apart from the spectating map, this class holds no changing state of its own: messages and
 * settings are read fresh from the runtime supplier on each use, so a reloaded configuration
 * applies to the next call.
 */
public final class LiveBackend implements PanelBackend {

    private final Sched sched;
    /**
     * Read only through m() and cfg(), which call get() each time rather than caching the result.
     */
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Database db;
    private final Audit audit;
    private final PlayerDirectory directory;
    private final PlayerTracker tracker;
    private final PunishmentService punishments;
    private final ReportService reports;
    private final ServerState state;
    private final MonitorService monitor;
    private final FreezeService freeze;
    private final VanishService vanish;
    private final StaffModeService staffMode;

    /** Prior game mode and location of each spectating player, restored by {@link #stopSpectating}. */
    private record Previous(GameMode mode, Location where) {}

    /**
     * Keyed by the spectating staff member's UUID. An entry lives from the first spectate until
     * stopSpectating or forgetSpectator removes it. It is a plain HashMap, so every access in this
     * class synchronizes on the map itself.
     */
    private final Map<UUID, Previous> spectating = new HashMap<>();

    public LiveBackend(Sched sched, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, Database db,
                       Audit audit, PlayerDirectory directory, PlayerTracker tracker, PunishmentService punishments,
                       ReportService reports, ServerState state, MonitorService monitor,
                       FreezeService freeze, VanishService vanish, StaffModeService staffMode) {
        this.sched = sched;
        this.runtime = runtime;
        this.db = db;
        this.audit = audit;
        this.directory = directory;
        this.tracker = tracker;
        this.punishments = punishments;
        this.reports = reports;
        this.state = state;
        this.monitor = monitor;
        this.freeze = freeze;
        this.vanish = vanish;
        this.staffMode = staffMode;
    }

    /**
     * Looked up per call, so a message file swapped into the runtime is used at once.
     */
    private Messages m() {
        return runtime.get().messages();
    }

    private Settings cfg() {
        return runtime.get().settings();
    }

    /** The "you may not do that" result, naming the missing node. */
    private Result deny(Action a) {
        // Fills the {node} tag with the action's permission node, so the player sees exactly which
        // node they lack.
        return Result.fail(m().chat("error.no-permission", Messages.text("node", a.node())));
    }

    private Result offline(Records.PlayerRef t) {
        return Result.fail(m().chat("error.offline", Messages.text("name", t.name())));
    }

    /** An immune target that the actor may not override, unless the target is the actor. */
    private boolean immuneBlocked(Actor actor, Player target) {
        // All three conditions must hold to block the action. An actor acting on themselves is
        // never blocked, so a staff member with the immune node can still, for example, clear
        // their own inventory.
        return target.hasPermission("staffpanel.immune")
                && !actor.can("staffpanel.immune.override")
                && !target.equals(actor.player());
    }

    private Result immune(Player t) {
        return Result.fail(m().chat("punish.verdict-immune", Messages.text("name", t.getName())));
    }

    @Override
    public boolean demo() {
        return false;
    }

    @Override
    public boolean can(Player viewer, Action action) {
        // Purely the Bukkit permission check on the action's node; no config or state is
        // consulted.
        return viewer.hasPermission(action.node());
    }

    @Override
    public Summary summary(Player viewer) {
        // Counts online players holding the panel-use node, skipping vanished ones unless the
        // viewer may see vanished players. With three staff online, one of them vanished, a viewer
        // without staffpanel.vanish.see gets 2.
        int staff = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(Action.PANEL_USE.node())
                    && (!vanish.vanished(p.getUniqueId()) || viewer.hasPermission("staffpanel.vanish.see"))) {
                staff++;
            }
        }
        // Built synchronously from in-memory service state and Bukkit counters; nothing here
        // touches the database.
        return new Summary(
                cfg().serverName,
                Bukkit.getOnlinePlayers().size(), Bukkit.getMaxPlayers(),
                monitor.tps(), monitor.mspt(),
                reports.openCount(), reports.claimedCount(viewer.getUniqueId()),
                staff, punishments.activeBans(), punishments.activeMutes(),
                state.maintenance(), state.slowmode(), state.chatMuted(),
                staffMode.active(viewer.getUniqueId()), vanish.vanished(viewer.getUniqueId()),
                false);
    }

    @Override
    public Items.Builder head(UUID uuid, String name) {
        // Uses the online Player when there is one, otherwise the offline player record for the
        // same UUID, to set the head's owner.
        Player online = Bukkit.getPlayer(uuid);
        return Items.of(Material.PLAYER_HEAD).owner(online != null ? online : Bukkit.getOfflinePlayer(uuid));
    }

    @Override
    public List<Records.PlayerEntry> onlinePlayers(Player viewer) {
        // One entry per online player, vanished players included; their vanish, freeze and mute
        // state is reported as flags instead of filtering them out. A present mute from the
        // punishment service marks the player as muted.
        List<Records.PlayerEntry> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            out.add(new Records.PlayerEntry(
                    p.getUniqueId(), p.getName(), p.getPing(), tracker.playtime(p.getUniqueId()),
                    p.getWorld().getName(), p.hasPermission(Action.PANEL_USE.node()),
                    vanish.vanished(p.getUniqueId()), freeze.frozen(p.getUniqueId()),
                    punishments.mute(p.getUniqueId()).isPresent(),
                    p.getGameMode().name().toLowerCase()));
        }
        return out;
    }

    @Override
    public CompletableFuture<Optional<Records.PlayerRef>> resolve(String name) {
        return directory.resolve(name);
    }

    @Override
    public CompletableFuture<Records.ProfileData> profile(Records.PlayerRef ref) {
        // All live Bukkit state is read here, on the calling thread, before the database task is
        // queued. The async lambda then uses only these local copies plus the database session.
        Player online = Bukkit.getPlayer(ref.uuid());
        boolean isOnline = online != null;
        int ping = isOnline ? online.getPing() : 0;
        String world = isOnline ? online.getWorld().getName() : null;
        String mode = isOnline ? online.getGameMode().name().toLowerCase() : null;
        boolean immune = isOnline && online.hasPermission("staffpanel.immune");
        boolean frozen = freeze.frozen(ref.uuid());
        boolean vanished = vanish.vanished(ref.uuid());
        // -1 marks an offline player; the stored playtime from the known-player row is then used
        // instead of the live session value.
        long session = isOnline ? tracker.playtime(ref.uuid()) : -1;
        // Fixed once so that the active-punishment query, the alt query and the
        // strongest-punishment choice all judge expiry at the same instant.
        long now = System.currentTimeMillis();
        return db.async(s -> {
            Optional<Records.KnownPlayer> k = s.player(ref.uuid());
            List<Punishment> active = s.activeFor(ref.uuid(), now);
            // History is capped at 500 rows, so both the history count and the warning count in
            // the profile reflect at most 500 punishments.
            List<Punishment> history = s.history(ref.uuid(), 500);
            // The alt query runs only when altLookup is enabled in the settings; otherwise the
            // profile reports 0 alts without querying.
            int alts = cfg().altLookup ? s.alts(ref.uuid(), now).size() : 0;
            // A player with no known-player row gets 0 for first and last seen. The immune flag is
            // true if either the live permission or the stored flag says so.
            return new Records.ProfileData(
                    ref, isOnline,
                    k.map(Records.KnownPlayer::firstSeen).orElse(0L),
                    k.map(Records.KnownPlayer::lastSeen).orElse(0L),
                    session >= 0 ? session : k.map(Records.KnownPlayer::playtimeMillis).orElse(0L),
                    PunishmentPolicy.strongest(active, PunishmentKind.BAN, now).orElse(null),
                    PunishmentPolicy.strongest(active, PunishmentKind.MUTE, now).orElse(null),
                    (int) PunishmentPolicy.warnings(history),
                    history.size(), s.noteCount(ref.uuid()), alts,
                    frozen, vanished, mode, world, ping,
                    immune || k.map(Records.KnownPlayer::immune).orElse(false));
        });
    }

    @Override
    public CompletableFuture<List<Punishment>> history(UUID target) {
        // Capped at 300 rows here, a lower cap than the 500 used to build the profile.
        return db.async(s -> s.history(target, 300));
    }

    @Override
    public CompletableFuture<List<Punishment>> punishments(boolean activeOnly, int limit) {
        // The timestamp is taken before queueing, so activeOnly results are judged against the
        // moment of the call, not when the database task runs.
        long now = System.currentTimeMillis();
        return db.async(s -> activeOnly
                ? s.activePunishments(now, limit)
                : s.recentPunishments(limit));
    }

    @Override
    public CompletableFuture<List<Records.Note>> notes(UUID target) {
        return db.async(s -> s.notes(target));
    }

    @Override
    public CompletableFuture<List<Records.AltEntry>> alts(UUID target) {
        long now = System.currentTimeMillis();
        // With altLookup disabled this still completes through the database executor, but returns
        // an empty list without querying.
        return db.async(s -> cfg().altLookup ? s.alts(target, now) : List.of());
    }

    @Override
    public CompletableFuture<List<Records.ChatLine>> chatLog(UUID target, int count) {
        // The requested count is clamped to the configured chatLogKeep: asking for 200 lines with
        // chatLogKeep at 100 fetches 100.
        return db.async(s -> s.chatLog(target, Math.min(count, cfg().chatLogKeep)));
    }

    @Override
    public CompletableFuture<List<Report>> reports(Report.Status filter, int limit) {
        // The status filter is applied after the limit, so it can return fewer than limit reports.
        // For example, with a limit of 50, only those of the 50 fetched reports that have the
        // requested status are kept. A null filter returns the list unchanged.
        return reports.list(limit).thenApply(list -> filter == null ? list
                : list.stream().filter(r -> r.status() == filter).toList());
    }

    @Override
    public CompletableFuture<List<Records.AuditEntry>> audit(int limit) {
        return db.async(s -> s.audit(limit));
    }

    @Override
    public CompletableFuture<List<Records.StaffEntry>> staff() {
        // Online staff are listed first, then stored staff players. The seen set ensures a UUID
        // appears once, with the online entry taking precedence.
        return db.async(s -> s.staffPlayers(60)).thenApply(known -> {
            List<Records.StaffEntry> out = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Online membership is judged by the panel-use node only, so online staff appear
                // even if the database does not list them.
                if (!p.hasPermission(Action.PANEL_USE.node())) continue;
                seen.add(p.getUniqueId());
                // Online entries use the current time as their last-seen value.
                out.add(new Records.StaffEntry(p.getUniqueId(), p.getName(), true,
                        staffMode.active(p.getUniqueId()), vanish.vanished(p.getUniqueId()),
                        System.currentTimeMillis(), reports.claimedCount(p.getUniqueId())));
            }
            for (Records.KnownPlayer k : known) {
                // add returns false for a UUID already listed from the online pass, so such stored
                // entries are skipped.
                if (seen.add(k.uuid())) {
                    out.add(new Records.StaffEntry(k.uuid(), k.name(), false, false, false,
                            k.lastSeen(), reports.claimedCount(k.uuid())));
                }
            }
            return out;
        });
    }

    @Override
    public Records.MonitorSnapshot monitor() {
        return monitor.snapshot();
    }

    @Override
    public CompletableFuture<List<Records.LagChunk>> lagChunks(int limit) {
        return monitor.lagChunks(limit);
    }

    @Override
    public Records.ToolsState tools() {
        // The maintenance MOTD from settings is passed in so the snapshot can show it alongside
        // the live flags.
        return state.snapshot(cfg().maintenanceMotd);
    }

    // --- moderation ------------------------------------------------------------------

    @Override
    public CompletableFuture<Result> punish(Player actor, Records.PlayerRef target,
                                            PunishmentKind kind, long durationMillis, boolean ipBan,
                                            String reason, boolean silent) {
        // Passed through with the player wrapped by Actor.of; this backend adds no permission or
        // immunity check of its own for punishments, revocations or appeals.
        return punishments.apply(Actor.of(actor), target, kind, durationMillis, ipBan, reason, silent);
    }

    @Override
    public CompletableFuture<Result> revoke(Player actor, Punishment p, String reason) {
        return punishments.revoke(Actor.of(actor), p, reason);
    }

    @Override
    public CompletableFuture<Result> appeal(Player actor, Punishment p, String note) {
        return punishments.appeal(Actor.of(actor), p, note);
    }

    @Override
    public CompletableFuture<Result> addNote(Player actor, Records.PlayerRef target, String text) {
        // Checked before any database work, so a denied call returns an already-completed future.
        if (!actor.hasPermission(Action.NOTES_ADD.node())) {
            return CompletableFuture.completedFuture(deny(Action.NOTES_ADD));
        }
        // Text longer than 480 characters is cut to its first 480. For example, a 600-character
        // note is stored as characters 0 through 479. The same shortened text goes to the audit
        // log.
        String clean = text.length() > 480 ? text.substring(0, 480) : text;
        // The note is built with id 0. The audit entry and the reply are produced only after the
        // insert completes. If the insert fails, thenApply is skipped and the returned future
        // fails without an audit entry.
        return db.async(s -> s.addNote(new Records.Note(0, target.uuid(), actor.getUniqueId(),
                actor.getName(), clean, System.currentTimeMillis())))
                .thenApply(id -> {
                    audit.log(Actor.of(actor), "note", target.uuid(), target.name(), clean);
                    return Result.ok(m().chat("notes.added", Messages.text("name", target.name())));
                });
    }

    @Override
    public CompletableFuture<Result> deleteNote(Player actor, Records.Note note) {
        if (!actor.hasPermission(Action.NOTES_DELETE.node())) {
            return CompletableFuture.completedFuture(deny(Action.NOTES_DELETE));
        }
        return db.async(s -> s.deleteNote(note.id()))
                .thenApply(ok -> {
                    // The audit detail keeps the deleted note's id and text, for example "#12:
                    // griefing at spawn". The target name is left null.
                    audit.log(Actor.of(actor), "note-delete", note.target(), null,
                            "#" + note.id() + ": " + note.text());
                    return Result.ok(m().chat("notes.deleted"));
                });
    }

    @Override
    public CompletableFuture<Result> submitReport(Player reporter, Records.PlayerRef target,
                                                  String category, String text) {
        // Uses the literal node staffpanel.report rather than an Action, but builds the same
        // no-permission message that deny produces.
        if (!reporter.hasPermission("staffpanel.report")) {
            return CompletableFuture.completedFuture(Result.fail(
                    m().chat("error.no-permission", Messages.text("node", "staffpanel.report"))));
        }
        return reports.submit(reporter, target, category, text);
    }

    @Override
    public CompletableFuture<Result> claimReport(Player actor, Report r) {
        // Passed straight to the report service with the actor wrapped; claim and resolve rules
        // live there.
        return reports.claim(Actor.of(actor), r);
    }

    @Override
    public CompletableFuture<Result> resolveReport(Player actor, Report r, Report.Outcome o, String note) {
        return reports.resolve(Actor.of(actor), r, o, note);
    }

    // --- players tab -----------------------------------------------------------------

    @Override
    public Result teleportTo(Player actor, Records.PlayerRef target) {
        // No immunity check here, since only the actor moves. The teleport is not awaited, so
        // success is reported before it finishes.
        if (!actor.hasPermission(Action.PLAYERS_TELEPORT.node())) return deny(Action.PLAYERS_TELEPORT);
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        actor.teleportAsync(t.getLocation());
        audit.log(Actor.of(actor), "teleport", t.getUniqueId(), t.getName(), "to player");
        return Result.ok(m().chat("tools.teleported", Messages.text("name", t.getName())));
    }

    @Override
    public Result teleportHere(Player actor, Records.PlayerRef target) {
        if (!actor.hasPermission(Action.PLAYERS_TELEPORTHERE.node())) return deny(Action.PLAYERS_TELEPORTHERE);
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        // The target is the one moved, so an immune target blocks this unless the actor holds the
        // override node or is the target.
        if (immuneBlocked(Actor.of(actor), t)) return immune(t);
        t.teleportAsync(actor.getLocation());
        audit.log(Actor.of(actor), "teleport-here", t.getUniqueId(), t.getName(), "player brought to staff");
        return Result.ok(m().chat("tools.brought", Messages.text("name", t.getName())));
    }

    @Override
    public Result toggleFreeze(Player actor, Records.PlayerRef target) {
        if (!actor.hasPermission(Action.PLAYERS_FREEZE.node())) return deny(Action.PLAYERS_FREEZE);
        if (!cfg().freezeEnabled) return Result.fail(m().chat("tools.freeze-disabled"));
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        if (immuneBlocked(Actor.of(actor), t)) return immune(t);
        // The new state is worked out from the freeze state read now. The toggle itself runs later
        // on the target's thread, so the audit action and message follow this reading.
        boolean willBeFrozen = !freeze.frozen(t.getUniqueId());
        sched.entity(t, () -> freeze.toggle(t));
        audit.log(Actor.of(actor), willBeFrozen ? "freeze" : "unfreeze", t.getUniqueId(), t.getName(), null);
        return Result.ok(m().chat(willBeFrozen ? "tools.frozen" : "tools.unfrozen",
                Messages.text("name", t.getName())));
    }

    @Override
    public Result spectate(Player actor, Records.PlayerRef target) {
        if (!actor.hasPermission(Action.PLAYERS_SPECTATE.node())) return deny(Action.PLAYERS_SPECTATE);
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        // Spectating oneself is refused before any state is stored.
        if (t.equals(actor)) return Result.fail(m().chat("punish.verdict-self"));
        synchronized (spectating) {
            // Remember the *first* state - spectating a different target must not overwrite it.
            spectating.putIfAbsent(actor.getUniqueId(),
                    new Previous(actor.getGameMode(), actor.getLocation()));
        }
        // The teleport runs first so the actor arrives near the target. Once it completes,
        // spectator mode and the camera target are set on the actor's own entity thread.
        actor.teleportAsync(t.getLocation()).thenRun(() -> sched.entity(actor, () -> {
            actor.setGameMode(GameMode.SPECTATOR);
            actor.setSpectatorTarget(t);
        }));
        audit.log(Actor.of(actor), "spectate", t.getUniqueId(), t.getName(), null);
        return Result.ok(m().chat("tools.spectating", Messages.text("name", t.getName())));
    }

    public Result stopSpectating(Player actor) {
        Previous prev;
        synchronized (spectating) {
            // Removed under the lock, then restored outside it. The camera target is cleared
            // first, then the stored game mode is restored, then the actor is sent back to the
            // stored location.
            prev = spectating.remove(actor.getUniqueId());
        }
        // Without an earlier spectate, or after forgetSpectator, there is nothing to restore and
        // this fails.
        if (prev == null) return Result.fail(m().chat("tools.not-spectating"));
        actor.setSpectatorTarget(null);
        actor.setGameMode(prev.mode());
        actor.teleportAsync(prev.where());
        return Result.ok(m().chat("tools.back"));
    }

    /** Drops the stored spectating state without restoring it. */
    public void forgetSpectator(UUID id) {
        // After this, a later stopSpectating for the same UUID reports not-spectating and leaves
        // game mode and location as they are.
        synchronized (spectating) {
            spectating.remove(id);
        }
    }

    @Override
    public Result heal(Player actor, Records.PlayerRef target) {
        if (!actor.hasPermission(Action.PLAYERS_HEAL.node())) return deny(Action.PLAYERS_HEAL);
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        sched.entity(t, () -> {
            AttributeInstance max = t.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            // Falls back to 20.0 health when the player has no max-health attribute. Heal also
            // clears fire and sets food to 20, but leaves saturation alone; feed sets both food
            // and saturation.
            t.setHealth(max == null ? 20.0 : max.getValue());
            t.setFireTicks(0);
            t.setFoodLevel(20);
        });
        audit.log(Actor.of(actor), "heal", t.getUniqueId(), t.getName(), null);
        return Result.ok(m().chat("tools.healed", Messages.text("name", t.getName())));
    }

    @Override
    public Result feed(Player actor, Records.PlayerRef target) {
        if (!actor.hasPermission(Action.PLAYERS_FEED.node())) return deny(Action.PLAYERS_FEED);
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        sched.entity(t, () -> {
            t.setFoodLevel(20);
            t.setSaturation(20f);
        });
        audit.log(Actor.of(actor), "feed", t.getUniqueId(), t.getName(), null);
        return Result.ok(m().chat("tools.fed", Messages.text("name", t.getName())));
    }

    @Override
    public Result cycleGameMode(Player actor, Records.PlayerRef target) {
        if (!actor.hasPermission(Action.PLAYERS_GAMEMODE.node())) return deny(Action.PLAYERS_GAMEMODE);
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        if (immuneBlocked(Actor.of(actor), t)) return immune(t);
        // The cycle order is fixed here and is independent of the enum's declaration order.
        GameMode[] order = {GameMode.SURVIVAL, GameMode.CREATIVE, GameMode.ADVENTURE, GameMode.SPECTATOR};
        // Steps one place along the order and wraps. ADVENTURE at index 2 becomes SPECTATOR at 3,
        // and SPECTATOR at 3 wraps to (3 + 1) % 4 = 0, SURVIVAL.
        GameMode next = order[(Arrays.asList(order).indexOf(t.getGameMode()) + 1) % order.length];
        sched.entity(t, () -> t.setGameMode(next));
        audit.log(Actor.of(actor), "gamemode", t.getUniqueId(), t.getName(), next.name().toLowerCase());
        return Result.ok(m().chat("tools.gamemode", Messages.text("name", t.getName()),
                Messages.text("mode", next.name().toLowerCase())));
    }

    @Override
    public Result clearInventory(Player actor, Records.PlayerRef target) {
        if (!actor.hasPermission(Action.PLAYERS_CLEAR.node())) return deny(Action.PLAYERS_CLEAR);
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return offline(target);
        if (immuneBlocked(Actor.of(actor), t)) return immune(t);
        // Counted on the calling thread before the clear is scheduled, over every slot getContents
        // returns; empty and air slots are not counted. The count is what the audit entry and the
        // reply report.
        int items = 0;
        for (ItemStack it : t.getInventory().getContents()) {
            if (it != null && !it.getType().isAir()) items++;
        }
        sched.entity(t, () -> t.getInventory().clear());
        audit.log(Actor.of(actor), "clear", t.getUniqueId(), t.getName(), items + " stacks removed");
        return Result.ok(m().chat("tools.cleared", Messages.text("name", t.getName()),
                Messages.text("count", items)));
    }

    @Override
    public Result teleportToReport(Player actor, Report r) {
        if (!actor.hasPermission(Action.PLAYERS_TELEPORT.node())) return deny(Action.PLAYERS_TELEPORT);
        // Prefers the reported player's live location when they are online. Otherwise it uses the
        // coordinates stored with the report, in the world named by the report.
        Player t = Bukkit.getPlayer(r.target());
        if (t != null) {
            actor.teleportAsync(t.getLocation());
            return Result.ok(m().chat("tools.teleported", Messages.text("name", t.getName())));
        }
        // A report with no world, or naming a world that is not loaded, yields no-location.
        World w = r.world() == null ? null : Bukkit.getWorld(r.world());
        if (w == null) return Result.fail(m().chat("tools.no-location"));
        actor.teleportAsync(new Location(w, r.x(), r.y(), r.z()));
        return Result.ok(m().chat("tools.teleported-spot", Messages.text("id", r.id())));
    }

    // --- monitor ---------------------------------------------------------------------

    @Override
    public Result teleportToChunk(Player actor, Records.LagChunk chunk) {
        if (!actor.hasPermission(Action.MONITOR_TELEPORT.node())) return deny(Action.MONITOR_TELEPORT);
        World w = Bukkit.getWorld(chunk.world());
        if (w == null) return Result.fail(m().chat("tools.no-location"));
        // A chunk is 16 blocks square; +8 moves from the chunk origin to its centre.
        int x = chunk.cx() * 16 + 8;
        int z = chunk.cz() * 16 + 8;
        // Land on top of the highest block at the chunk centre.
        actor.teleportAsync(new Location(w, x + 0.5, w.getHighestBlockYAt(x, z) + 1, z + 0.5));
        // Chunk teleports have no player target, so the target fields are null and the chunk is
        // written into the detail instead.
        audit.log(Actor.of(actor), "teleport-chunk", null, null,
                chunk.world() + " " + chunk.cx() + "," + chunk.cz());
        return Result.ok(m().chat("tools.teleported-chunk",
                Messages.text("x", x), Messages.text("z", z)));
    }

    // --- staff mode ------------------------------------------------------------------

    @Override
    public Result toggleVanish(Player actor) {
        if (!actor.hasPermission(Action.STAFFMODE_VANISH.node())) return deny(Action.STAFFMODE_VANISH);
        // The new state is the opposite of the current one; it is set directly on the calling
        // thread and then audited.
        boolean on = !vanish.vanished(actor.getUniqueId());
        vanish.set(actor, on);
        audit.log(Actor.of(actor), on ? "vanish" : "unvanish", null, null, null);
        return Result.ok(m().chat(on ? "staffmode.vanish-on" : "staffmode.vanish-off"));
    }

    @Override
    public Result toggleStaffMode(Player actor) {
        if (!actor.hasPermission(Action.STAFFMODE_USE.node())) return deny(Action.STAFFMODE_USE);
        // A frozen actor may not toggle staff mode.
        if (freeze.frozen(actor.getUniqueId())) return Result.fail(m().chat("staffmode.frozen"));
        boolean was = staffMode.active(actor.getUniqueId());
        // toggle returns the resulting state. Going from off to still off means entering failed,
        // so nothing is audited. Leaving, from on to off, counts as success.
        boolean now = staffMode.toggle(actor);
        if (!was && !now) return Result.fail(m().chat("staffmode.failed"));
        audit.log(Actor.of(actor), now ? "staffmode-on" : "staffmode-off", null, null, null);
        return Result.ok(m().chat(now ? "staffmode.entered" : "staffmode.left"));
    }

    @Override
    public Result setSlowmode(Player actor, int seconds) {
        if (!actor.hasPermission(Action.CHAT_SLOWMODE.node())) return deny(Action.CHAT_SLOWMODE);
        // Clamped to 0 through 3600 seconds: -5 becomes 0, which turns slowmode off, and 7200
        // becomes 3600.
        int s = Math.max(0, Math.min(3600, seconds));
        state.slowmode(s);
        audit.log(Actor.of(actor), "slowmode", null, null, s + "s");
        // Every online player gets the announcement, and the actor also receives the same text as
        // the returned result.
        broadcastKey(s == 0 ? "chat.slowmode-off" : "chat.slowmode-on", Messages.text("seconds", s));
        return Result.ok(m().chat(s == 0 ? "chat.slowmode-off" : "chat.slowmode-on",
                Messages.text("seconds", s)));
    }

    // --- tools -----------------------------------------------------------------------

    @Override
    public Result clearChat(Player actor) {
        if (!actor.hasPermission(Action.CHAT_CLEAR.node())) return deny(Action.CHAT_CLEAR);
        // Players without the chat-bypass node first get clearLines blank lines. Every player then
        // gets the cleared notice, naming the actor only to bypass holders and showing "staff" to
        // everyone else.
        Component blank = Component.text(" ");
        int lines = cfg().clearLines;
        for (Player p : Bukkit.getOnlinePlayers()) {
            sched.entity(p, () -> {
                if (!p.hasPermission(Action.CHAT_BYPASS.node())) {
                    for (int i = 0; i < lines; i++) p.sendMessage(blank);
                }
                p.sendMessage(m().chat("chat.cleared",
                        Messages.text("by", p.hasPermission(Action.CHAT_BYPASS.node()) ? actor.getName() : "staff")));
            });
        }
        audit.log(Actor.of(actor), "clearchat", null, null, null);
        // Returns an empty message because the actor already receives the notice through the loop
        // above.
        return Result.ok(Component.empty());
    }

    @Override
    public Result setChatMuted(Player actor, boolean muted) {
        if (!actor.hasPermission(Action.CHAT_MUTE.node())) return deny(Action.CHAT_MUTE);
        state.chatMuted(muted);
        audit.log(Actor.of(actor), "mutechat", null, null, muted ? "on" : "off");
        // The announcement goes to every online player, and the same text is returned to the
        // actor.
        broadcastKey(muted ? "chat.muted" : "chat.unmuted");
        return Result.ok(m().chat(muted ? "chat.muted" : "chat.unmuted"));
    }

    @Override
    public Result setMaintenance(Player actor, boolean on) {
        if (!actor.hasPermission(Action.TOOLS_MAINTENANCE.node())) return deny(Action.TOOLS_MAINTENANCE);
        // Enabling also kicks players. Disabling only flips the state and writes the audit entry.
        state.maintenance(on);
        audit.log(Actor.of(actor), "maintenance", null, null, on ? "on" : "off");
        if (on) {
            // Kick online players who can neither bypass maintenance nor use the panel.
            Component msg = MiniMessage.miniMessage()
                    .deserialize(cfg().maintenanceKick);
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Panel users are exempt from the kick even without the maintenance-bypass node.
                if (!p.hasPermission("staffpanel.maintenance.bypass") && !p.hasPermission(Action.PANEL_USE.node())) {
                    sched.entity(p, () -> p.kick(msg));
                }
            }
        }
        return Result.ok(m().chat(on ? "tools.maintenance-on" : "tools.maintenance-off"));
    }

    @Override
    public Result broadcast(Player actor, String miniMessage, BroadcastMode mode) {
        if (!actor.hasPermission(Action.TOOLS_BROADCAST.node())) return deny(Action.TOOLS_BROADCAST);
        Component c;
        try {
            // Only markup that makes MiniMessage throw a RuntimeException is reported as
            // bad-markup, before anything is sent.
            c = MiniMessage.miniMessage().deserialize(miniMessage);
        } catch (RuntimeException e) {
            return Result.fail(m().chat("tools.bad-markup"));
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            sched.entity(p, () -> {
                // Each player's delivery runs on that player's thread. A mode other than the three
                // handled sends nothing, but the alert sound still plays.
                switch (mode) {
                    case CHAT -> p.sendMessage(m().bare("tools.broadcast-line",
                            Messages.component("message", c)));
                    case TITLE -> p.showTitle(Title.title(c,
                            Component.empty()));
                    case ACTIONBAR -> p.sendActionBar(c);
                    default -> { }
                }
                Sounds.play(p, Sounds.ALERT, 0.7f, 1.2f);
            });
        }
        // The audit detail stores the mode and the plain-text form of the message, with the markup
        // stripped.
        audit.log(Actor.of(actor), "broadcast", null, null, mode.name().toLowerCase() + ": "
                + PlainTextComponentSerializer.plainText()
                .serialize(c));
        return Result.ok(m().chat("tools.broadcast-sent"));
    }

    /**
     * Each recipient's message is built on their own thread, reading the messages at that moment;
     * the same tag resolvers are shared by all recipients.
     */
    private void broadcastKey(String key, TagResolver... tags) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            sched.entity(p, () -> p.sendMessage(m().chat(key, tags)));
        }
    }

    // --- inspection -----------------------------------------------------------------

    @Override
    public CompletableFuture<InventoryGrant> inventory(Player actor, Records.PlayerRef target,
                                                       boolean ender, boolean edit) {
        Action view = ender ? Action.ENDERCHEST_VIEW : Action.INVENTORY_VIEW;
        Action change = ender ? Action.ENDERCHEST_EDIT : Action.INVENTORY_EDIT;
        // Checks run in order: the view node, then the edit node if editing is asked for, then
        // whether the target is online. Editing availability comes next, and immunity is checked
        // last. Each failure returns a completed refused grant carrying that step's message.
        if (!actor.hasPermission(view.node())) {
            return CompletableFuture.completedFuture(InventoryGrant.refused(deny(view).message()));
        }
        if (edit && !actor.hasPermission(change.node())) {
            return CompletableFuture.completedFuture(InventoryGrant.refused(deny(change).message()));
        }
        Player t = Bukkit.getPlayer(target.uuid());
        if (t == null) return CompletableFuture.completedFuture(InventoryGrant.refused(offline(target).message()));
        boolean folia = Sched.isFolia();
        // Editing is refused on Folia and whenever it is disabled in the config.
        if (edit && (folia || !cfg().inspectEdit)) {
            return CompletableFuture.completedFuture(InventoryGrant.refused(m().chat("inspect.edit-unavailable")));
        }
        // Immunity matters only for editing; an immune target's inventory can still be viewed.
        if (edit && immuneBlocked(Actor.of(actor), t)) {
            return CompletableFuture.completedFuture(InventoryGrant.refused(immune(t).message()));
        }
        // The access is audited before the grant is handed out, including on the Folia path, where
        // the grant arrives later.
        audit.log(Actor.of(actor), edit ? "inventory-edit-open" : "inventory-view",
                t.getUniqueId(), t.getName(), ender ? "ender chest" : "inventory");
        if (folia) {
            // On Folia, view a read-only copy taken on the target's own thread.
            CompletableFuture<InventoryGrant> f = new CompletableFuture<>();
            // The returned future completes only when the target's thread runs this task. Editable
            // is forced to false and the copy is fixed at that moment.
            sched.entity(t, () -> f.complete(InventoryGrant.of(new LiveInventory(t, ender, false,
                    actor, copyOf(t, ender)))));
            return f;
        }
        // A null copy binds the view to the live inventory, and editable follows the request.
        return CompletableFuture.completedFuture(InventoryGrant.of(
                new LiveInventory(t, ender, edit, actor, null)));
    }

    /* A fresh copy of the target's current contents, to be viewed without being bound to it. */
    private static ItemStack[] copyOf(Player t, boolean ender) {
        // Each stack is cloned so that changes made to the copy never reach the target's
        // inventory; empty slots stay null.
        ItemStack[] src = ender ? t.getEnderChest().getContents() : t.getInventory().getContents();
        ItemStack[] out = new ItemStack[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = src[i] == null ? null : src[i].clone();
        }
        return out;
    }

    /**
     * One view of a single target's inventory or ender chest for one actor. When a copy is held,
     * reads come from it; otherwise reads and edits go to the live inventory.
     */
    private final class LiveInventory implements InventoryAccess {

        private final Player target;
        private final boolean ender;
        private final boolean editable;
        private final Actor actor;
        /** Null = bound to the live inventory; non-null = a viewing snapshot. */
        private final ItemStack[] copy;

        LiveInventory(Player target, boolean ender, boolean editable, Player actor, ItemStack[] copy) {
            this.target = target;
            this.ender = ender;
            this.editable = editable;
            this.actor = Actor.of(actor);
            this.copy = copy;
        }

        @Override
        public boolean ender() {
            return ender;
        }

        @Override
        public boolean editable() {
            return editable;
        }

        @Override
        public String ownerName() {
            return target.getName();
        }

        @Override
        public ItemStack[] snapshot() {
            // Returns the fixed copy when there is one, otherwise a fresh copy of the live
            // contents on every call.
            return copy != null ? copy : copyOf(target, ender);
        }

        @Override
        public ItemStack swap(int index, ItemStack in) {
            // A refused swap hands back the offered stack, so the caller keeps it. A successful
            // swap returns what was in the slot.
            if (!editable || !target.isOnline()) return in;
            Inventory pv = ender ? target.getEnderChest() : target.getInventory();
            // A player inventory accepts indices up to getSize() + 4, an ender chest only up to
            // getSize() - 1. If getSize() returned 36, indices 0 to 40 would pass for a player
            // inventory.
            if (index < 0 || index >= pv.getSize() + (ender ? 0 : 5)) return in;
            ItemStack old = pv.getItem(index);
            // Null or air empties the slot. Otherwise a clone is stored, so later changes to the
            // caller's stack do not alter the target's item.
            pv.setItem(index, in == null || in.getType().isAir() ? null : in.clone());
            // One audit line per exchange.
            audit.log(actor, "inventory-edit", target.getUniqueId(), target.getName(),
                    (ender ? "ender" : "inv") + " slot " + index + ": took " + describe(old)
                            + ", put " + describe(in));
            return old;
        }

        private String describe(ItemStack it) {
            // Null and air are both written as "nothing"; any other stack as its amount, an x and
            // its lower-case material name.
            return it == null || it.getType().isAir() ? "nothing" : it.getAmount() + "x " + it.getType().name().toLowerCase();
        }
    }
}
