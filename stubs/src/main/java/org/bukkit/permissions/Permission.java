// Stand-in for Paper's API: org.bukkit.permissions.Permission.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue;
    private String description;

    public Permission(@NotNull String name) {
        this(name, null, null, null);
    }

    public Permission(@NotNull String name, @Nullable String description) {
        this(name, description, null, null);
    }

    public Permission(@NotNull String name, @Nullable PermissionDefault defaultValue) {
        this(name, null, defaultValue, null);
    }

    public Permission(@NotNull String name, @Nullable String description, @Nullable PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(@NotNull String name, @Nullable String description, @Nullable PermissionDefault defaultValue,
            @Nullable Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) {
            this.children.putAll(children);
        }
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull Map<String, Boolean> getChildren() {
        return children;
    }

    public @NotNull PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(@NotNull PermissionDefault value) {
        defaultValue = value;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String value) {
        description = value == null ? "" : value;
    }

    /** The stand-in checks permissions on demand, so there is nothing to recalculate. */
    public void recalculatePermissibles() {
    }

    @Override
    public String toString() {
        return "Permission{" + name + ", default=" + defaultValue + ", children=" + children + "}";
    }
}
