/*
 * Declares every read and write the panel screens and commands need from a data source, without
 * saying where that data lives. Lookups of profiles, history, notes, reports, audit, staff and lag
 * chunks, and all stored writes, return CompletableFuture. The permission check, the summary,
 * monitor and tools snapshots, and actions on a live player return their value directly. Writes
 * answer with a Result, whose message the commands in this code send back to the acting player
 * once the future completes.
 */
package link.systemlukas.staffpanel.backend;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.Punishment;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.logic.Report;
import link.systemlukas.staffpanel.util.Items;

import org.bukkit.entity.Player;

/**
 * Everything the GUI needs, and nothing about where it comes from. Reads go
 * through here as well as writes.
 */
public interface PanelBackend {
    /**
     * True when the data comes from the demo rather than the live server; Summary also has a demo
     * field.
     */
    boolean demo();

    /** Synchronous permission check. */
    boolean can(Player viewer, Action action);

    /**
     * Built for a given viewer and returned directly, so a screen can fill its overview without
     * waiting on a future.
     */
    Summary summary(Player viewer);

    /**
     * Hands back a builder rather than a finished item, so the caller can keep adding to the head
     * before it is built.
     */
    Items.Builder head(UUID uuid, String name);

    // Players
    List<Records.PlayerEntry> onlinePlayers(Player viewer);

    /**
     * Name lookup; the Optional result gives callers a not-found case that is separate from a
     * failed future.
     */
    CompletableFuture<Optional<Records.PlayerRef>> resolve(String name);

    CompletableFuture<Records.ProfileData> profile(Records.PlayerRef target);

    // Punishment history
    CompletableFuture<List<Punishment>> history(UUID uuid);

    /**
     * activeOnly keeps the punishments still in force; otherwise the most recent of any state are
     * returned. limit caps how many are returned.
     */
    CompletableFuture<List<Punishment>> punishments(boolean activeOnly, int limit);

    CompletableFuture<List<Records.Note>> notes(UUID uuid);

    CompletableFuture<List<Records.AltEntry>> alts(UUID uuid);

    /**
     * limit caps how many lines come back, as it does for audit and lagChunks.
     */
    CompletableFuture<List<Records.ChatLine>> chatLog(UUID uuid, int limit);

    // Reports
    CompletableFuture<List<Report>> reports(Report.Status status, int limit);

    CompletableFuture<List<Records.AuditEntry>> audit(int limit);

    // Staff activity
    CompletableFuture<List<Records.StaffEntry>> staff();

    // Server monitor
    Records.MonitorSnapshot monitor();

    CompletableFuture<List<Records.LagChunk>> lagChunks(int limit);

    Records.ToolsState tools();

    // Punishment writes
    CompletableFuture<Result> punish(Player sender, Records.PlayerRef target, PunishmentKind kind, long durationMillis, boolean ipBan, String reason, boolean silent);

    CompletableFuture<Result> revoke(Player sender, Punishment punishment, String note);

    CompletableFuture<Result> appeal(Player sender, Punishment punishment, String message);

    CompletableFuture<Result> addNote(Player sender, Records.PlayerRef target, String body);

    CompletableFuture<Result> deleteNote(Player sender, Records.Note note);

    CompletableFuture<Result> submitReport(Player reporter, Records.PlayerRef target, String category, String details);

    CompletableFuture<Result> claimReport(Player moderator, Report report);

    CompletableFuture<Result> resolveReport(Player moderator, Report report, Report.Outcome outcome, String note);

    // Actions on a live player, answered synchronously.
    Result teleportTo(Player viewer, Records.PlayerRef target);

    Result teleportHere(Player viewer, Records.PlayerRef target);

    Result toggleFreeze(Player viewer, Records.PlayerRef target);

    Result spectate(Player viewer, Records.PlayerRef target);

    Result heal(Player viewer, Records.PlayerRef target);

    Result feed(Player viewer, Records.PlayerRef target);

    Result cycleGameMode(Player viewer, Records.PlayerRef target);

    Result clearInventory(Player viewer, Records.PlayerRef target);

    Result teleportToReport(Player viewer, Report report);

    /**
     * Takes the chunk as the LagChunk record that lagChunks returns, rather than bare coordinates.
     */
    Result teleportToChunk(Player viewer, Records.LagChunk chunk);

    // Staff tools
    Result toggleVanish(Player viewer);

    Result toggleStaffMode(Player viewer);

    Result setSlowmode(Player viewer, int seconds);

    Result clearChat(Player viewer);

    Result setChatMuted(Player viewer, boolean locked);

    Result setMaintenance(Player viewer, boolean on);

    Result broadcast(Player viewer, String text, BroadcastMode mode);

    /** A refused grant carries the reason the screen cannot be opened. */
    CompletableFuture<InventoryGrant> inventory(Player viewer, Records.PlayerRef target, boolean ender, boolean editable);
}
