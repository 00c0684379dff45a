// Stand-in for PlaceholderAPI 2.11: me.clip.placeholderapi.PlaceholderAPI, replacing %<identifier>_<params>%.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static @NotNull String setPlaceholders(OfflinePlayer player, @NotNull String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static @NotNull String setPlaceholders(Player player, @NotNull String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    public static boolean registerExpansion(@NotNull PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregisterExpansion(@NotNull PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public static boolean isRegistered(@NotNull String identifier) {
        return EXPANSIONS.containsKey(identifier.toLowerCase(Locale.ROOT));
    }

    /** Forgets every expansion (the stand-in host calls it when a server starts). */
    public static void reset() {
        EXPANSIONS.clear();
    }
}
