// Stand-in for Paper's API: org.bukkit.command.PluginCommand (one per plugin.yml command).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * Public in this stub, while Bukkit's PluginCommand constructor is protected.
     */
    public PluginCommand(@NotNull String name, @NotNull Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(@Nullable CommandExecutor executor) {
        this.executor = executor;
    }

    /** The executor set, or the owning plugin when none is. */
    public @NotNull CommandExecutor getExecutor() {
        return executor != null ? executor : owner;
    }

    public void setTabCompleter(@Nullable TabCompleter completer) {
        this.completer = completer;
    }

    public @Nullable TabCompleter getTabCompleter() {
        return completer;
    }

    @Override
    public @NotNull Plugin getPlugin() {
        return owner;
    }
}
