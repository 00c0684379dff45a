// Stand-in for Paper's API: com.destroystokyo.paper.profile.ProfileProperty.
package com.destroystokyo.paper.profile;

import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(@NotNull String name, @NotNull String value) {
        this(name, value, null);
    }

    /**
     * Only null name and value are rejected here; Paper's constructor also rejects over-long
     * names, values and signatures.
     */
    public ProfileProperty(@NotNull String name, @NotNull String value, @Nullable String signature) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
        this.signature = signature;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getValue() {
        return value;
    }

    public @Nullable String getSignature() {
        return signature;
    }

    public boolean isSigned() {
        return signature != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && p.name.equals(name) && p.value.equals(value)
                && Objects.equals(p.signature, signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }
}
