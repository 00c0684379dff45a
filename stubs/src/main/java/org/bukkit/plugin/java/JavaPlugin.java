// Stand-in for Paper's API: org.bukkit.plugin.java.JavaPlugin (initialised and enabled by the stand-in host).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JavaPlugin extends PluginBase {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private FileConfiguration config;
    private Logger logger;
    private volatile boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /**
     * Bukkit's constructor throws unless the class was loaded by its plugin class loader. This one
     * does nothing, and the host must call init before the plugin is used.
     */
    public JavaPlugin() {
    }

    /** Called by the host right after instantiating the plugin. */
    public final void init(@NotNull Server server, @NotNull PluginDescriptionFile description, @NotNull File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                server.getLogger().log(record);
            }
        };
    }

    /** true: sets the flag, then onEnable(); false: onDisable(), then clears it. */
    public final void setEnabled(boolean enabled) {
        // Bukkit clears the flag before calling onDisable, so isEnabled is already false inside
        // it. Here it stays true until onDisable returns or throws.
        if (this.enabled == enabled) {
            return;
        }
        if (enabled) {
            this.enabled = true;
            onEnable();
        } else {
            try {
                onDisable();
            } finally {
                this.enabled = false;
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final @NotNull Server getServer() {
        return server;
    }

    @Override
    public final @NotNull File getDataFolder() {
        return dataFolder;
    }

    @Deprecated
    @Override
    public final @NotNull PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final @NotNull PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public @NotNull Logger getLogger() {
        return logger;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        return false;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        return null;
    }

    /** The command of that name declared in plugin.yml, or null. */
    public @Nullable PluginCommand getCommand(@NotNull String name) {
        // Bukkit looks the name up in the server's command map, so aliases and the plugin-prefixed
        // form also match. Here only a command name declared in plugin.yml matches, ignoring case.
        String key = null;
        for (String k : description.getCommands().keySet()) {
            if (k.equalsIgnoreCase(name)) {
                key = k;
            }
        }
        if (key == null) {
            return null;
        }
        synchronized (commands) {
            return commands.computeIfAbsent(key, k -> new PluginCommand(k, this));
        }
    }

    @Override
    public @Nullable InputStream getResource(@NotNull String filename) {
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(@NotNull String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (out.exists() && !replace) {
                getLogger().log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public @NotNull FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
            // no defaults then
        }
        config = c;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
