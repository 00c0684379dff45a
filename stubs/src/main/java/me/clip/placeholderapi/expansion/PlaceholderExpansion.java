// Stand-in for PlaceholderAPI 2.11: me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;
import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    public boolean persist() {
        return false;
    }

    /**
     * Always true in this stub, while PlaceholderAPI by default checks that the expansion's
     * required plugin is loaded.
     */
    public boolean canRegister() {
        return true;
    }

    /** Adds this expansion to the PlaceholderAPI stand-in; false when that plugin is absent or the id is taken. */
    public boolean register() {
        if (Bukkit.getServer() == null || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null || !canRegister()) {
            return false;
        }
        return PlaceholderAPI.registerExpansion(this);
    }

    public final boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    public final boolean isRegistered() {
        return PlaceholderAPI.isRegistered(getIdentifier());
    }
}
