// Stand-in for Paper's API: org.bukkit.configuration.MemoryConfiguration (a root section with defaults).
package org.bukkit.configuration;

import org.jetbrains.annotations.Nullable;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    public MemoryConfiguration() {
    }

    /**
     * Accepts null here, unlike Bukkit, which rejects null defaults.
     */
    @Override
    public void setDefaults(@Nullable Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public @Nullable Configuration getDefaults() {
        return defaults;
    }
}
