package link.systemlukas.staffpanel.gui;

import java.util.function.Supplier;

import link.systemlukas.staffpanel.config.Settings;
import link.systemlukas.staffpanel.util.Messages;
import link.systemlukas.staffpanel.util.Sched;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared, long-lived state a panel's menus share: the plugin, the live
 * {@link Settings} and {@link Messages}, the chat {@link Prompts}, and
 * the {@link MenuManager}.
 *
 * Settings and messages are read through the runtime supplier on every call, so a
 * replaced runtime is picked up by menus that are already open.
 */
public final class Panel {

    private final JavaPlugin plugin;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    private final Sched sched;
    private final Prompts prompts;
    private final MenuManager menus;

    public Panel(JavaPlugin plugin, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime, Sched sched) {
        this.plugin = plugin;
        this.runtime = runtime;
        this.sched = sched;
        // Prompts get a method reference rather than a Messages instance, so they also follow a
        // replaced runtime.
        this.prompts = new Prompts(plugin, sched, this::msg);
        this.menus = new MenuManager(plugin, sched);
    }

    public JavaPlugin plugin() { return plugin; }

    /**
     * Resolved on every call. Holding the returned object would miss a later runtime swap.
     */
    public Messages msg() { return runtime.get().messages(); }

    /**
     * Same as msg(): callers should not keep the returned Settings.
     */
    public Settings cfg() { return runtime.get().settings(); }

    public Sched sched() { return sched; }

    public Prompts prompts() { return prompts; }

    public MenuManager menus() { return menus; }
}
