/*
 * Records each staff action in up to three steps. The entry is first written through the database
 * runner together with the configured server name. A StaffActionEvent is then fired on the async
 * scheduler, but only while the plugin is enabled. Finally, actions listed in the webhook settings
 * are posted as a Discord embed. Settings are fetched once per call, so all three steps see the
 * same configuration.
 */
package link.systemlukas.staffpanel.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

import link.systemlukas.staffpanel.api.StaffActionEvent;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.storage.Database;
import link.systemlukas.staffpanel.util.Json;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Audit log: persistence + StaffActionEvent dispatch + optional off-thread Discord webhook. */
public final class Audit {

    private final Plugin plugin;
    private final Database db;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Logger log;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Time of the last logged webhook failure; it is volatile because HTTP completion threads read
     * and write it.
     */
    private volatile long lastWebhookWarning;

    public Audit(Plugin plugin, Database db, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime) {
        this.plugin = plugin;
        this.db = db;
        this.runtime = runtime;
        this.log = plugin.getLogger();
    }

    /** Record an action, fire StaffActionEvent on the async scheduler and post configured events to the webhook. */
    public void log(Actor actor, String action, UUID target, String targetName, String detail) {
        long now = System.currentTimeMillis();
        Settings cfg = runtime.get().settings();
        // 0 is passed as the entry id. The actor id is null when a non-player sender acted.
        Records.AuditEntry e = new Records.AuditEntry(0, now, actor.id(), actor.name(), action, target, targetName, detail);
        db.run(s -> s.addAudit(e, cfg.serverName));
        // Bukkit refuses tasks for a disabled plugin, so during shutdown the event is skipped
        // while the database write above still happens.
        if (plugin.isEnabled()) {
            Bukkit.getAsyncScheduler().runNow(plugin, t -> Bukkit.getPluginManager().callEvent(
                    new StaffActionEvent(action, actor.id(), actor.name(), target, targetName, detail, now)));
        }
        // Configured event names are compared against the lowercased action, so they only match
        // when written in lowercase. An empty URL switches the webhook off.
        if (!cfg.webhookUrl.isEmpty() && cfg.webhookEvents.contains(action.toLowerCase())) {
            webhook(cfg, e);
        }
    }

    private void webhook(Settings cfg, Records.AuditEntry e) {
        String desc = "**" + e.actorName() + "** "
                + (e.targetName() == null ? "" : "→ **" + e.targetName() + "**")
                + (e.detail() == null ? "" : "\n" + e.detail());
        // The JSON is built by hand, with every dynamic value passed through Json.quote. The empty
        // parse list in allowed_mentions stops names or detail from pinging anyone. The
        // description is cut to 1800 characters.
        String body = "{\"username\":" + Json.quote(cfg.webhookName)
                + ",\"allowed_mentions\":{\"parse\":[]},\"embeds\":[{\"title\":" + Json.quote(e.action())
                + ",\"description\":" + Json.quote(desc.length() > 1800 ? desc.substring(0, 1800) : desc)
                + ",\"color\":16098596,\"footer\":{\"text\":" + Json.quote(cfg.serverName) + "},\"timestamp\":\""
                + Instant.ofEpochMilli(e.ts()) + "\"}]}";
        HttpRequest req = HttpRequest.newBuilder(URI.create(cfg.webhookUrl))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        http.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .whenComplete((resp, err) -> {
                    // err is tested first because resp is null when the request itself failed; any
                    // status of 300 or above also counts as a failure.
                    boolean failed = err != null || resp.statusCode() >= 300;
                    // Rate-limited: a dead webhook must not spam the console.
                    if (failed && System.currentTimeMillis() - lastWebhookWarning > 60_000) {
                        lastWebhookWarning = System.currentTimeMillis();
                        log.warning("Discord webhook failed: " + (err != null ? err.getMessage() : "HTTP " + resp.statusCode()));
                    }
                });
    }
}
