// Stand-in for Paper's API: com.destroystokyo.paper.profile.PlayerProfile.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    @Nullable UUID getId();

    @Nullable String getName();

    @NotNull Set<ProfileProperty> getProperties();

    void setProperty(@NotNull ProfileProperty property);
}
