// Stand-in for Paper's API: org.bukkit.configuration.file.YamlConfiguration, backed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
    }

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }

    /**
     * Writes only the values, while Bukkit's version also writes the header and any comments the
     * configuration holds.
     */
    @Override
    public @NotNull String saveToString() {
        Map<String, Object> m = toMap();
        return m.isEmpty() ? "" : yaml().dump(m);
    }

    /**
     * Comments in the text are dropped, while Bukkit keeps them by default so that a later save
     * writes them back.
     */
    @Override
    public void loadFromString(@NotNull String contents) throws InvalidConfigurationException {
        Object o;
        try {
            o = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (o != null && !(o instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        map.clear();
        if (o != null) {
            putAll((Map<?, ?>) o);
        }
    }

    public static @NotNull YamlConfiguration loadConfiguration(@NotNull File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (java.io.FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (Exception e) {
            log("Cannot load " + file, e);
        }
        return c;
    }

    public static @NotNull YamlConfiguration loadConfiguration(@NotNull Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception e) {
            log("Cannot load configuration from stream", e);
        }
        return c;
    }

    private static void log(String msg, Exception e) {
        if (Bukkit.getServer() != null) {
            Bukkit.getLogger().log(Level.SEVERE, msg, e);
        } else {
            System.err.println(msg + ": " + e);
        }
    }
}
