// Stand-in for Paper's API: io.papermc.paper.plugin.configuration.PluginMeta.
package io.papermc.paper.plugin.configuration;

import org.jetbrains.annotations.NotNull;

public interface PluginMeta {
    @NotNull String getName();

    @NotNull String getMainClass();

    String getVersion();

    default @NotNull String getDisplayName() {
        return getName() + " v" + getVersion();
    }
}
