/*
 * Loads language YAML files and turns their entries into Adventure components through MiniMessage.
 * load() first copies the bundled en and de files into the data folder if absent, then reads the
 * requested language from disk and English from the plugin jar. Every lookup tries the active file
 * first and then English, so an untranslated entry still renders. Placeholders come in as
 * TagResolvers built by text, component and markup.
 */
package link.systemlukas.staffpanel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The {@code lang} files, rendered with MiniMessage. After load() the active file is compared with English:
 * each leaf it lacks is logged with its dot-path, so a half-finished translation tells you exactly what is
 * missing; the English text is used for it.
 */
public final class Messages {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration active;
    private final YamlConfiguration fallback;

    private Messages(YamlConfiguration active, YamlConfiguration fallback) {
        this.active = active;
        this.fallback = fallback;
    }

    /** Loads {@code lang/messages_<language>.yml}, copying the bundled files to disk if they are missing. */
    public static Messages load(JavaPlugin plugin, String language, Logger log) {
        // saveResource with false never overwrites, so edited files on disk survive restarts.
        for (String bundled : new String[]{"en", "de"}) {
            File target = new File(plugin.getDataFolder(), "lang/messages_" + bundled + ".yml");
            if (!target.exists()) {
                plugin.saveResource("lang/messages_" + bundled + ".yml", false);
            }
        }
        // The fallback is read from the jar, not the disk copy, so it holds the shipped English
        // text even if messages_en.yml on disk was edited.
        YamlConfiguration fallback = bundled(plugin, "en");
        File file = new File(plugin.getDataFolder(), "lang/messages_" + language + ".yml");
        YamlConfiguration active;
        if (file.exists()) {
            active = YamlConfiguration.loadConfiguration(file);
            // Only leaves are reported; section keys are skipped because their children are
            // checked on their own. Nothing is copied here, raw() supplies the English text at
            // lookup time.
            for (String key : fallback.getKeys(true)) {
                if (!fallback.isConfigurationSection(key) && !active.contains(key)) {
                    log.warning("lang/messages_" + language + ".yml: missing key '" + key
                            + "', using English text");
                }
            }
        } else {
            log.warning("Language file lang/messages_" + language + ".yml not found, using English");
            // Active and fallback then share one object, so every lookup resolves from English.
            active = fallback;
        }
        return new Messages(active, fallback);
    }

    private static YamlConfiguration bundled(JavaPlugin plugin, String language) {
        try (Reader r = new InputStreamReader(plugin.getResource("lang/messages_" + language + ".yml"),
                StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(r);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("bundled language file missing: " + language, e);
        }
    }

    public boolean has(String key) {
        return active.contains(key) || fallback.contains(key);
    }

    public String raw(String key) {
        String value = active.getString(key);
        if (value == null) {
            value = fallback.getString(key);
        }
        // A key absent from both files renders as a red marker naming the key instead of failing.
        return value == null ? "<red>[missing: " + key + "]</red>" : value;
    }

    public List<String> rawList(String key) {
        // A list present in the active file wins whole; its lines are not merged with the English
        // list.
        List<String> list = active.contains(key) ? active.getStringList(key) : fallback.getStringList(key);
        return list == null ? List.of() : list;
    }

    /** Prefixed chat line, e.g. {@code chat("broadcast.denied", text("player", name))}. */
    public Component chat(String key, TagResolver... resolvers) {
        // Prefix and message are joined as raw text before parsing, so a tag left open in the
        // prefix carries into the message.
        return MM.deserialize(raw("prefix") + raw(key), TagResolver.resolver(resolvers));
    }

    /** Unprefixed line. */
    public Component bare(String key, TagResolver... resolvers) {
        return MM.deserialize(raw(key), TagResolver.resolver(resolvers));
    }

    /** Italic-stripped single line for item names. */
    public Component plain(String key, TagResolver... resolvers) {
        return noItalic(MM.deserialize(raw(key), resolvers));
    }

    /** Italic-stripped lore block. */
    public List<Component> plainList(String key, TagResolver... resolvers) {
        List<Component> out = new ArrayList<>();
        for (String line : rawList(key)) {
            out.add(noItalic(MM.deserialize(line, resolvers)));
        }
        return out;
    }

    /** Parses arbitrary MiniMessage text with placeholders, italic-stripped. */
    public static Component parse(String text, TagResolver... resolvers) {
        return noItalic(MM.deserialize(text, resolvers));
    }

    public static Component noItalic(Component c) {
        // Only an unset italic state becomes FALSE, e.g. plain text loses the default lore italics
        // while text explicitly marked italic keeps it.
        return c.decoration(TextDecoration.ITALIC, c.decoration(TextDecoration.ITALIC)
                == TextDecoration.State.NOT_SET ? TextDecoration.State.FALSE
                : c.decoration(TextDecoration.ITALIC));
    }

    public static TagResolver text(String name, Object value) {
        // Unparsed: the value is inserted as literal text, so tags inside a player name are not
        // interpreted.
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    public static TagResolver component(String name, Component value) {
        return Placeholder.component(name, value);
    }

    public static TagResolver markup(String name, String miniMessage) {
        // Unlike text(), the value is parsed as MiniMessage, so its tags take effect.
        return Placeholder.parsed(name, miniMessage);
    }
}
