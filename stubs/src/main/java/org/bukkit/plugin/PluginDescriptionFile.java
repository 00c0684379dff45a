// Stand-in for Paper's API: org.bukkit.plugin.PluginDescriptionFile, parsed from plugin.yml with SnakeYAML.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();

    public PluginDescriptionFile(@NotNull String name, @NotNull String version, @NotNull String mainClass) {
        this.name = name;
        this.version = version;
        this.main = mainClass;
    }

    /**
     * Bukkit throws InvalidDescriptionException when the version is missing. Here a missing
     * version becomes the text "null", and the name is not checked against Bukkit's allowed
     * characters, nor are its spaces turned into underscores.
     */
    public PluginDescriptionFile(@NotNull InputStream yaml) {
        Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        if (!(o instanceof Map<?, ?> m) || m.get("name") == null || m.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a map with name and main");
        }
        name = String.valueOf(m.get("name"));
        version = String.valueOf(m.get("version"));
        main = String.valueOf(m.get("main"));
        if (m.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> vm) {
                    vm.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
                }
                commands.put(String.valueOf(k), props);
            });
        }
        if (m.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> permissions.add(permission(String.valueOf(k), v instanceof Map<?, ?> vm ? vm : Map.of())));
        }
        if (m.get("softdepend") instanceof List<?> l) {
            l.forEach(x -> softDepend.add(String.valueOf(x)));
        }
    }

    private static Permission permission(String name, Map<?, ?> def) {
        Object d = def.get("default");
        PermissionDefault pd = d == null ? null : PermissionDefault.getByName(String.valueOf(d));
        if (d != null && pd == null) {
            throw new IllegalArgumentException("'default' of " + name + " is not a valid value: " + d);
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (def.get("children") instanceof Map<?, ?> c) {
            // A child whose value is not a Boolean counts as true here. Bukkit rejects such a
            // value, or, when it is a map, loads it as a child permission.
            c.forEach((ck, cv) -> children.put(String.valueOf(ck), !(cv instanceof Boolean b) || b));
        } else if (def.get("children") instanceof List<?> c) {
            c.forEach(ck -> children.put(String.valueOf(ck), true));
        }
        Object desc = def.get("description");
        return new Permission(name, desc == null ? null : String.valueOf(desc), pd, children);
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public @NotNull String getMain() {
        return main;
    }

    @Override
    public @NotNull String getMainClass() {
        return main;
    }

    public @NotNull String getFullName() {
        return name + " v" + version;
    }

    public @NotNull Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public @NotNull List<Permission> getPermissions() {
        return permissions;
    }

    public @NotNull List<String> getSoftDepend() {
        return softDepend;
    }
}
