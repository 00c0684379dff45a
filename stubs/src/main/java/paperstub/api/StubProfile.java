// Stand-in for the Paper server: the PlayerProfile implementation of the stand-in.
package paperstub.api;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a fixed id and name plus ordered properties; setProperty replaces a same-named entry, copy
 * duplicates the set, and equality compares all three.
 */
public final class StubProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public StubProfile(@Nullable UUID id, @Nullable String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public @Nullable UUID getId() {
        return id;
    }

    @Override
    public @Nullable String getName() {
        return name;
    }

    @Override
    public @NotNull Set<ProfileProperty> getProperties() {
        return properties;
    }

    @Override
    public void setProperty(@NotNull ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    StubProfile copy() {
        StubProfile p = new StubProfile(id, name);
        p.properties.addAll(properties);
        return p;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name)
                && p.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, properties);
    }
}
