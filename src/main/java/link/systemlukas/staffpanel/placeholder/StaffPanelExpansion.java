/*
 * Serves PlaceholderAPI placeholders under the staffpanel identifier by mapping each lowercased
 * parameter to a read of one injected service or of the online player list. Global values such as
 * open reports, bans, mutes, TPS, MSPT and the server toggles ignore the requesting player.
 * Per-player flags answer "no" or "0" when no player is given. Every value is read again on each
 * request, with nothing cached here.
 */
package link.systemlukas.staffpanel.placeholder;

import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.service.FreezeService;
import link.systemlukas.staffpanel.service.MonitorService;
import link.systemlukas.staffpanel.service.PunishmentService;
import link.systemlukas.staffpanel.service.ReportService;
import link.systemlukas.staffpanel.service.ServerState;
import link.systemlukas.staffpanel.service.StaffModeService;
import link.systemlukas.staffpanel.service.VanishService;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI bridge exposing report, punishment, server and per-player staff state.
 */
public final class StaffPanelExpansion extends PlaceholderExpansion {

    /**
     * Returned unchanged by getVersion; the service fields below are only queried by onRequest.
     */
    private final String version;
    private final ReportService reports;
    private final PunishmentService punishments;
    private final ServerState state;
    private final MonitorService monitor;
    private final FreezeService freeze;
    private final VanishService vanish;
    private final StaffModeService staffMode;

    public StaffPanelExpansion(String version, ReportService reports, PunishmentService punishments,
                               ServerState state, MonitorService monitor, FreezeService freeze,
                               VanishService vanish, StaffModeService staffMode) {
        this.version = version;
        this.reports = reports;
        this.punishments = punishments;
        this.state = state;
        this.monitor = monitor;
        this.freeze = freeze;
        this.vanish = vanish;
        this.staffMode = staffMode;
    }

    @Override public @NotNull String getIdentifier() {
        return "staffpanel";
    }

    @Override public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override public @NotNull String getVersion() {
        return version;
    }

    /**
     * Returning true keeps PlaceholderAPI from unregistering this expansion when PlaceholderAPI
     * itself reloads.
     */
    @Override public boolean persist() {
        return true;
    }

    @Override public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Parameters are lowercased first, so %staffpanel_TPS% and %staffpanel_tps% reach the same
        // case. An unmatched parameter falls to the default null, which PlaceholderAPI treats as
        // an unknown placeholder and leaves in the text.
        return switch (params.toLowerCase()) {
            case "reports_open" -> String.valueOf(reports.openCount());
            case "reports_claimed" -> player == null ? "0"
                    : String.valueOf(reports.claimedCount(player.getUniqueId()));
            // Counts online players holding the panel-use permission, minus those the vanish
            // service reports as vanished, so hidden staff do not show up in the count.
            case "staff_online" -> String.valueOf(Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission(Action.PANEL_USE.node())
                            && !vanish.vanished(p.getUniqueId())).count());
            case "bans_active" -> String.valueOf(punishments.activeBans());
            case "mutes_active" -> String.valueOf(punishments.activeMutes());
            // Rounded to one decimal place, so an average of 19.96 renders as "20.0" and an MSPT
            // of 12.345 renders as "12.3".
            case "tps" -> String.format("%.1f", monitor.tps());
            case "mspt" -> String.format("%.1f", monitor.mspt());
            case "maintenance" -> state.maintenance() ? "on" : "off";
            case "slowmode" -> String.valueOf(state.slowmode());
            case "chat_muted" -> state.chatMuted() ? "yes" : "no";
            case "frozen" -> player == null ? "no" : (freeze.frozen(player.getUniqueId()) ? "yes" : "no");
            case "vanished" -> player == null ? "no" : (vanish.vanished(player.getUniqueId()) ? "yes" : "no");
            case "staffmode" -> player == null ? "no" : (staffMode.active(player.getUniqueId()) ? "yes" : "no");
            // A player counts as muted when the mute lookup for their UUID returns a present
            // Optional; an empty Optional yields "no".
            case "muted" -> player == null ? "no" : (punishments.mute(player.getUniqueId()).isPresent() ? "yes" : "no");
            default -> null;
        };
    }
}
