// Stand-in for Paper's API: org.bukkit.plugin.PluginBase.
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;

public abstract class PluginBase implements Plugin {
    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof Plugin p && getName().equals(p.getName());
    }

    @Override
    public final @NotNull String getName() {
        return getPluginMeta().getName();
    }
}
