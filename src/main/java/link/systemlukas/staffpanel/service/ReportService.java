/*
 * Handles player reports: filing them under rate and abuse limits, alerting staff, and letting
 * staff claim and resolve them. A report is built from the reporter's input, checked and stored
 * inside one async database task, then announced to online staff who hold the notify node, with
 * clickable claim and open buttons. Claiming records an in-memory assignment per staff member, and
 * resolving clears it and tells the reporter if they are online. Submitting, claiming and
 * resolving each call refresh, which recomputes the open and per-staff claimed counts from recent
 * reports in the background.
 */
package link.systemlukas.staffpanel.service;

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
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.logic.ReportRules;
import link.systemlukas.staffpanel.storage.Database;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;
import link.systemlukas.staffpanel.util.Sounds;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Files, notifies about, claims and resolves reports. */
public final class ReportService {
    private final Database db;
    private final Audit audit;
    private final Sched sched;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    /**
     * Marks reporters whose submission is still being processed; the value is the start time, and
     * the entry is removed once that submission's future completes.
     */
    private final Map<UUID, Long> inFlight = new ConcurrentHashMap<>();
    /**
     * Maps a staff member to the report they last claimed, kept only in memory; a later claim by
     * the same staff member replaces the earlier one.
     */
    private final Map<UUID, Report> assigned = new ConcurrentHashMap<>();
    private volatile int open;
    /**
     * Replaced as a whole map on each refresh, never edited in place, so readers see either the
     * old counts or the new ones.
     */
    private volatile Map<UUID, Integer> claimedBy = Map.of();

    public ReportService(Database db, Audit audit, Sched sched,
                         Supplier<link.systemlukas.staffpanel.config.Runtime> runtime) {
        this.db = db;
        this.audit = audit;
        this.sched = sched;
        this.runtime = runtime;
    }

    private Messages m() {
        return runtime.get().messages();
    }

    private Settings cfg() {
        return runtime.get().settings();
    }

    public int openCount() {
        return open;
    }

    public int claimedCount(UUID staff) {
        return claimedBy.getOrDefault(staff, 0);
    }

    public void refresh() {
        // Counts only come from the 300 most recent reports, so older open or claimed reports are
        // not included.
        db.async(s -> s.reports(300)).thenAccept(list -> {
            open = (int) list.stream().filter(r -> !r.closed()).count();
            Map<UUID, Integer> counts = new ConcurrentHashMap<>();
            for (Report r : list) {
                if (r.status() == Report.Status.CLAIMED && r.claimedBy() != null) {
                    counts.merge(r.claimedBy(), 1, Integer::sum);
                }
            }
            claimedBy = counts;
        });
    }

    public CompletableFuture<List<Report>> list(int limit) {
        return db.async(s -> s.reports(limit));
    }

    // ------------------------------------------------------------------ submit

    public CompletableFuture<Result> submit(Player reporter, Records.PlayerRef target, String category, String text) {
        return Safe.guard(submitUnsafe(reporter, target, category, text), this::m, "report");
    }

    private CompletableFuture<Result> submitUnsafe(Player reporter, Records.PlayerRef target, String category, String text) {
        Settings cfg = cfg();
        long now = System.currentTimeMillis();
        UUID id = reporter.getUniqueId();

        // putIfAbsent makes this a check-and-mark in one step, so a second submission from the
        // same reporter is refused while the first is still running.
        Long busy = inFlight.putIfAbsent(id, now);
        if (busy != null) {
            return CompletableFuture.completedFuture(Result.fail(m().chat("report.busy")));
        }

        String clean = ReportRules.cleanText(text, cfg.reportMaxLength);
        // The location stored is the target's if they are online on this server, otherwise the
        // reporter's own.
        Location at = reporter.getServer().getPlayer(target.uuid()) != null
                ? reporter.getServer().getPlayer(target.uuid()).getLocation() : reporter.getLocation();
        // Config values are given in seconds and minutes and turned into milliseconds, for example
        // a 30-second cooldown becomes 30000 and a 5-minute duplicate window becomes 300000.
        ReportRules.Limits limits = new ReportRules.Limits(cfg.reportCooldownSeconds * 1000L, cfg.reportMaxOpen, cfg.reportMaxPerDay,
                cfg.reportDuplicateMinutes * 60_000L, cfg.reportAbuseStrikes);
        boolean bypass = reporter.hasPermission("staffpanel.report.bypass");

        return db.async(s -> {
            // The self-report flag, the reporter's recent history and the limits are checked
            // inside the database task so the history is read just before the insert.
            ReportRules.Result verdict = ReportRules.check(
                    id.equals(target.uuid()), s.reporterHistory(id, target.uuid(), now, limits.duplicateWindowMillis()),
                    limits, now, bypass);
            if (!verdict.ok()) {
                // Failure keys follow the verdict name, lowercased with hyphens for underscores,
                // and carry the wait time and the target name.
                return Result.fail(m().chat("report.verdict-" + verdict.verdict().name().toLowerCase().replace('_', '-'),
                        Messages.text("wait", DurationParser.format(verdict.waitMillis())),
                        Messages.text("name", target.name())));
            }
            Report draft = new Report(0, id, reporter.getName(), target.uuid(), target.name(), category, clean,
                    now, Report.Status.OPEN, null, null, 0, null, null,
                    at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
            long rid = s.insertReport(draft);
            // The draft is rebuilt with the id returned by the insert so the notice and buttons
            // point at the stored report.
            Report saved = new Report(rid, id, reporter.getName(), target.uuid(), target.name(), category, clean,
                    now, Report.Status.OPEN, null, null, 0, null, null,
                    at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
            notifyStaff(saved);
            refresh();
            return Result.ok(m().chat("report.sent", Messages.text("id", rid), Messages.text("name", target.name())));
        }).whenComplete((r, e) -> inFlight.remove(id));
    }

    /**
     * Builds the messages once and then queues their delivery on each eligible staff member's own
     * scheduler.
     */
    private void notifyStaff(Report r) {
        Settings cfg = cfg();
        // Shows the configured category name, falling back to the raw category id when no category
        // matches.
        String catName = cfg.categories.stream().filter(c -> c.id().equals(r.category())).map(Settings.Category::name)
                .findFirst().orElse(r.category());
        var tags = new TagResolver[]{
                Messages.text("id", r.id()), Messages.text("reporter", r.reporterName()),
                Messages.text("target", r.targetName()), Messages.text("category", catName),
                Messages.text("reason", r.reason().isEmpty() ? "-" : r.reason())};
        Component head = m().chat("report.notify", tags);
        // The literal markers "[claim]" and "[open]" in the actions text are replaced with buttons
        // that run the report claim and report view commands for this id.
        Component actions = m().bare("report.notify-actions", tags)
                .replaceText(b -> b.matchLiteral("[claim]").replacement(
                        m().bare("report.btn-claim").clickEvent(ClickEvent.runCommand("/panel report claim " + r.id()))
                                .hoverEvent(HoverEvent.showText(m().bare("report.btn-claim-hover")))))
                .replaceText(b -> b.matchLiteral("[open]").replacement(
                        m().bare("report.btn-open").clickEvent(ClickEvent.runCommand("/panel report " + r.id()))
                                .hoverEvent(HoverEvent.showText(m().bare("report.btn-open-hover")))));
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (!staff.hasPermission(Action.REPORTS_NOTIFY.node())) {
                continue;
            }
            sched.entity(staff, () -> {
                if (cfg.reportChat) {
                    staff.sendMessage(head);
                    staff.sendMessage(actions);
                }
                if (cfg.reportActionbar) {
                    staff.sendActionBar(m().bare("report.notify-actionbar", tags));
                }
                // The sound plays for every notified staff member, even when both chat and action
                // bar alerts are turned off.
                Sounds.play(staff, cfg.reportSound, 1f, 1.2f);
            });
        }
    }

    // ------------------------------------------------------------------ workflow

    public CompletableFuture<Result> claim(Actor actor, Report r) {
        return Safe.guard(claimUnsafe(actor, r), this::m, "claiming a report");
    }

    private CompletableFuture<Result> claimUnsafe(Actor actor, Report r) {
        if (!actor.can(Action.REPORTS_CLAIM)) {
            return CompletableFuture.completedFuture(Result.fail(
                    m().chat("error.no-permission", Messages.text("node", Action.REPORTS_CLAIM.node()))));
        }
        // A false result from the database claim is reported as already claimed.
        return db.async(s -> s.claimReport(r.id(), actor.id(), actor.name())).thenApply(ok -> {
            if (!ok) {
                return Result.fail(m().chat("report.already-claimed", Messages.text("id", r.id())));
            }
            // An actor with no id is still allowed to claim, but no assignment is recorded for it.
            if (actor.id() != null) {
                // The cached copy is marked CLAIMED by this actor, so assignedTo shows the new
                // owner without re-reading the database.
                assigned.put(actor.id(), new Report(r.id(), r.reporter(), r.reporterName(), r.target(), r.targetName(),
                        r.category(), r.reason(), r.createdAt(), Report.Status.CLAIMED, actor.id(), actor.name(), 0, null,
                        null, r.world(), r.x(), r.y(), r.z()));
            }
            audit.log(actor, "report-claim", r.target(), r.targetName(), "#" + r.id() + " " + r.category());
            refresh();
            return Result.ok(m().chat("report.claimed", Messages.text("id", r.id()), Messages.text("target", r.targetName())));
        });
    }

    public CompletableFuture<Result> resolve(Actor actor, Report r, Report.Outcome outcome, String note) {
        return Safe.guard(resolveUnsafe(actor, r, outcome, note), this::m, "resolving a report");
    }

    private CompletableFuture<Result> resolveUnsafe(Actor actor, Report r, Report.Outcome outcome, String note) {
        if (!actor.can(Action.REPORTS_RESOLVE)) {
            return CompletableFuture.completedFuture(Result.fail(
                    m().chat("error.no-permission", Messages.text("node", Action.REPORTS_RESOLVE.node()))));
        }
        // A blank or missing note is replaced by the outcome's default text, looked up with the
        // same lowercase-and-hyphen naming as the verdict keys.
        String text = note == null || note.isBlank() ? m().raw("report.outcome-" + outcome.name().toLowerCase().replace('_', '-'))
                : note.strip();
        long now = System.currentTimeMillis();
        return db.async(s -> s.resolveReport(r.id(), actor.id(), actor.name(), outcome, text, now)).thenApply(ok -> {
            if (!ok) {
                // A false result from the database update is reported as already resolved.
                return Result.fail(m().chat("report.already-resolved", Messages.text("id", r.id())));
            }
            // Whoever claimed this report loses it as their assignment, not the resolving actor.
            assigned.values().removeIf(a -> a.id() == r.id());
            audit.log(actor, "report-resolve", r.target(), r.targetName(), "#" + r.id() + " " + outcome.name().toLowerCase() + ": " + text);
            // Only a reporter who is online right now hears about the outcome.
            Player reporter = Bukkit.getPlayer(r.reporter());
            if (reporter != null) {
                sched.entity(reporter, () -> {
                    reporter.sendMessage(m().chat("report.reporter-notice", Messages.text("id", r.id()),
                            Messages.text("target", r.targetName()), Messages.text("note", text)));
                    Sounds.ok(reporter);
                });
            }
            refresh();
            return Result.ok(m().chat("report.resolved", Messages.text("id", r.id())));
        });
    }

    public Optional<Report> assignedTo(UUID staff) {
        return Optional.ofNullable(assigned.get(staff));
    }

    /** Looks a report up by id. */
    public CompletableFuture<Optional<Report>> byId(long id) {
        return db.async(s -> s.report(id));
    }

    public void forget(UUID staff) {
        // Only the in-memory assignment is dropped; the claim stored in the database stays.
        assigned.remove(staff);
    }
}
