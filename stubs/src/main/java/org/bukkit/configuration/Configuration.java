// Stand-in for Paper's API: org.bukkit.configuration.Configuration.
package org.bukkit.configuration;

import org.jetbrains.annotations.Nullable;

public interface Configuration extends ConfigurationSection {
    void setDefaults(@Nullable Configuration defaults);

    @Nullable Configuration getDefaults();
}
