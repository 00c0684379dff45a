/*
 * Builds a six-row punishment wizard whose choices are kept in mutable fields (kind, reason,
 * reasonId, duration, ipBan, silent), so they survive each rebuild of the same instance. Most
 * clicks change one field and call refresh, which runs build again so the glow, the texts and the
 * confirm tile show the new state. The chat prompts close the menu and call open again once they
 * are answered or cancelled. Confirm passes the collected values to backend.punish and runs back
 * after the result is reported, if the clicker is still online.
 */
package link.systemlukas.staffpanel.gui;

import java.util.List;
import java.util.OptionalLong;

import link.systemlukas.staffpanel.backend.PanelBackend;
import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.logic.Action;
import link.systemlukas.staffpanel.logic.DurationParser;
import link.systemlukas.staffpanel.logic.PunishmentKind;
import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Items;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sounds;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Punishment editor with a click-to-configure wizard layout: pick a type, pick a
 * reason (preset or custom), then a duration for lasting types, then confirm.
 * Presets prefill what they define; the confirm button stays inert until lasting
 * types have a duration and, if the require-reason setting is on, a reason is set.
 */
public final class PunishMenu extends Menu {

    /**
     * Parallel to KINDS and KIND_ICONS, all indexed by the same loop counter, so the three arrays
     * must stay the same length and order.
     */
    private static final int[] KIND_SLOTS = {10, 12, 14, 16};
    private static final PunishmentKind[] KINDS = {
            PunishmentKind.WARN, PunishmentKind.KICK, PunishmentKind.MUTE, PunishmentKind.BAN};
    private static final Material[] KIND_ICONS = {
            Material.GOLD_NUGGET, Material.LEATHER_BOOTS,
            Material.NOTE_BLOCK, Material.BARRIER};
    /**
     * Two rows of seven slots, so only the first fourteen configured reasons get a tile.
     */
    private static final int[] REASON_SLOTS = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

    private final Records.PlayerRef ref;

    private PunishmentKind kind = PunishmentKind.WARN;
    private String reason;
    /**
     * Marks which preset is selected so its tile glows; it is null when no preset is chosen or a
     * custom reason was typed.
     */
    private String reasonId;
    /**
     * Positive values are milliseconds, set from a preset reason, a duration tile or the chat
     * prompt.
     */
    private long duration = -1; // -1 = unset, 0 = permanent
    private boolean ipBan;
    private boolean silent;

    public PunishMenu(Panel panel, PanelBackend backend, Player viewer, Records.PlayerRef ref, Runnable back) {
        super(panel, backend, viewer, back);
        this.ref = ref;
    }

    @Override protected int rows() { return 6; }
    @Override protected String titleKey() { return "gui.punish.title"; }

    private boolean temporary() { return duration > 0; }

    /**
     * For example, MUTE with duration still unset gives "MUTE (?)", and BAN with ipBan on gives
     * "IPBAN" whatever the duration.
     */
    private String label() {
        return switch (kind) {
            case WARN -> "WARN";
            case KICK -> "KICK";
            case MUTE -> duration == DurationParser.PERMANENT ? "MUTE" : duration > 0 ? "TEMPMUTE" : "MUTE (?)";
            case BAN -> ipBan ? "IPBAN" : duration == DurationParser.PERMANENT ? "BAN" : duration > 0 ? "TEMPBAN" : "BAN (?)";
        };
    }

    @Override
    protected void build() {
        Settings cfg = panel.cfg();
        set(4, backend.head(ref.uuid(), ref.name())
                .name(panel.msg().plain("gui.punish.plate.name", t("name", ref.name())))
                .lore(panel.msg().plainList("gui.punish.plate.lore")).build());

        // Type selector.
        for (int i = 0; i < KINDS.length; i++) {
            PunishmentKind k = KINDS[i];
            boolean selected = k == kind;
            // The message key is built from the lowercased kind name, so BAN uses
            // "gui.punish.kind-ban".
            Items.Builder b = builder(KIND_ICONS[i], "gui.punish.kind-" + k.name().toLowerCase(),
                    t("state", selected ? "✔" : "")).glow(selected);
            // Mute and ban are selectable when the viewer holds either the permanent or the
            // temporary permission.
            boolean allowed = switch (k) {
                case WARN -> backend.can(viewer, Action.PUNISH_WARN);
                case KICK -> backend.can(viewer, Action.PUNISH_KICK);
                case MUTE -> backend.can(viewer, Action.PUNISH_MUTE) || backend.can(viewer, Action.PUNISH_TEMPMUTE);
                case BAN -> backend.can(viewer, Action.PUNISH_BAN) || backend.can(viewer, Action.PUNISH_TEMPBAN);
            };
            if (!allowed) {
                // A disallowed kind goes to tile with its temporary-variant action and no click
                // handler, instead of being set as clickable.
                tile(KIND_SLOTS[i], switch (k) {
                    case WARN -> Action.PUNISH_WARN;
                    case KICK -> Action.PUNISH_KICK;
                    case MUTE -> Action.PUNISH_TEMPMUTE;
                    case BAN -> Action.PUNISH_TEMPBAN;
                }, b.build(), null);
            } else {
                set(KIND_SLOTS[i], b.build(), (p, c) -> {
                    kind = k;
                    // Moving to a kind that does not last clears duration and the IP flag, so
                    // values from a mute or ban do not remain on a warn or kick.
                    if (!k.lasting()) { duration = -1; ipBan = false; }
                    Sounds.click(p);
                    refresh();
                });
            }
        }

        // Reason presets.
        List<Settings.Reason> reasons = cfg.reasons;
        for (int i = 0; i < reasons.size() && i < REASON_SLOTS.length; i++) {
            Settings.Reason r = reasons.get(i);
            boolean sel = r.id().equals(reasonId);
            Items.Builder b = builder(Settings.iconOr(r.icon(), Material.PAPER),
                    "gui.punish.reason", t("name", r.name()), t("reason", r.reason()),
                    t("suggest", suggestion(r))).glow(sel);
            set(REASON_SLOTS[i], b.build(), (p, c) -> {
                reasonId = r.id();
                reason = r.reason();
                // A preset may switch the kind. Its duration is copied only if it defines one
                // (zero or more) and the resulting kind lasts; a preset with KICK resets duration
                // to -1, while a lasting preset without a duration keeps the current duration.
                if (r.kind() != null) kind = r.kind();
                if (r.durationMillis() >= 0 && kind.lasting()) duration = r.durationMillis();
                else if (!kind.lasting()) duration = -1;
                Sounds.click(p);
                refresh();
            });
        }

        // Duration row (lasting types only).
        if (kind.lasting()) {
            List<String> presets = cfg.durations;
            // Up to five presets fill slots 37–41; a preset that fails to parse becomes -1, so
            // clicking it leaves the duration unset.
            for (int i = 0; i < presets.size() && i < 5; i++) {
                String d = presets.get(i);
                long ms = DurationParser.parse(d).orElse(-1);
                set(37 + i, builder(Material.CLOCK, "gui.punish.duration",
                        t("duration", d)).glow(ms == duration && duration > 0).build(), (p, c) -> {
                    duration = ms;
                    Sounds.click(p);
                    refresh();
                });
            }
            set(42, builder(Material.NETHER_STAR, "gui.punish.permanent")
                    .glow(duration == DurationParser.PERMANENT).build(), (p, c) -> {
                duration = DurationParser.PERMANENT;
                Sounds.click(p);
                refresh();
            });
            set(43, builder(Material.NAME_TAG, "gui.punish.custom-duration",
                    t("current", duration > 0 ? DurationParser.format(duration) : "-")).build(),
                    (p, c) -> panel.prompts().ask(p, "prompt.duration", text -> {
                        // Bad input keeps the previous duration; either way open is needed because
                        // ask closed the inventory.
                        OptionalLong parsed = DurationParser.parse(text);
                        if (parsed.isEmpty()) {
                            p.sendMessage(panel.msg().chat("error.bad-duration"));
                            Sounds.denied(p);
                        } else {
                            duration = parsed.getAsLong();
                        }
                        open();
                    }, this::open));
        } else {
            set(40, builder(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "gui.punish.no-duration").build());
        }

        // Footer row.
        footer();
        // The IP-ban toggle is shown only for BAN, with the config switch and the permission;
        // ipBan can still be true after moving to MUTE, which is why the punish call checks the
        // kind again.
        if (kind == PunishmentKind.BAN && cfg.allowIpBans && backend.can(viewer, Action.PUNISH_IPBAN)) {
            set(47, builder(ipBan ? Material.REDSTONE_TORCH : Material.LEVER,
                    "gui.punish.ipban").glow(ipBan).build(), (p, c) -> { ipBan = !ipBan; Sounds.click(p); refresh(); });
        }
        set(48, builder(silent ? Material.SCULK_SENSOR : Material.BELL,
                "gui.punish.silent").glow(silent).build(), (p, c) -> { silent = !silent; Sounds.click(p); refresh(); });
        set(51, builder(Material.WRITABLE_BOOK, "gui.punish.custom-reason",
                t("current", reason == null ? "-" : reason)).build(),
                (p, c) -> panel.prompts().ask(p, "prompt.reason", text -> {
                    // Typed reasons are cut to 200 characters, and reasonId is cleared so no
                    // preset tile glows.
                    reason = text.length() > 200 ? text.substring(0, 200) : text;
                    reasonId = null;
                    open();
                }, this::open));

        // For example, MUTE with duration -1 is not ready, while KICK with no reason is ready only
        // when requireReason is off.
        boolean ready = (!kind.lasting() || duration >= 0) && (reason != null || !cfg.requireReason);
        String confirmKey = ready ? "gui.punish.confirm" : "gui.punish.incomplete";
        set(49, builder(ready ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                confirmKey,
                t("label", label()), t("name", ref.name()),
                t("reason", reason == null ? "-" : reason),
                t("duration", duration < 0 ? "-" : duration == DurationParser.PERMANENT ? "permanent" : DurationParser.format(duration)),
                Messages.markup("hint", ready ? "<#34D399>Click to apply" : "<#F43F5E>Pick a reason"
                        + (kind.lasting() ? " and a duration" : "")))
                .glow(ready).build(), (p, c) -> {
            // The handler checks the ready value captured when this tile was built.
            if (!ready) { Sounds.denied(p); return; }
            // With no reason picked, which is possible only when requireReason is off, the
            // configured default is sent.
            String why = reason == null ? cfg.defaultReason : reason;
            // Kinds that do not last always send -1, and the IP flag counts only for BAN.
            sayLater(backend.punish(p, ref, kind, kind.lasting() ? duration : -1,
                    ipBan && kind == PunishmentKind.BAN, why, silent), () -> {
                if (p.isOnline()) back.run();
            });
        });
    }

    /**
     * For example, a preset with kind BAN and a positive duration gives "ban" followed by the
     * formatted duration; a preset without a kind gives "-".
     */
    private String suggestion(Settings.Reason r) {
        if (r.kind() == null) return "-";
        return r.kind().name().toLowerCase()
                + (r.durationMillis() > 0 ? " " + DurationParser.format(r.durationMillis()) : "");
    }
}
