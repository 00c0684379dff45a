/*
 * Checks Settings, which reads a YamlConfiguration in its constructor and checks item icons in
 * validateIcons. One parameterized test sets a single bad value on a minimal valid config and
 * expects an IllegalArgumentException whose message names the offending path. The other shows
 * which out-of-range values are clamped, dropped or replaced by a default instead of rejected.
 */
package link.systemlukas.staffpanel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class SettingsTest {

    /**
     * Parses YAML text from memory, so no config file is needed.
     */
    private static YamlConfiguration yaml(String text) {
        return YamlConfiguration.loadConfiguration(new StringReader(text));
    }

    /**
     * The smallest config that passes: one report category and the vanish tool on hotbar slot 1;
     * every bad case changes just one value on top of it.
     */
    private static YamlConfiguration base() {
        return yaml("""
                reports:
                  categories:
                  - {id: other, name: Other, icon: PAPER}
                staff-mode:
                  hotbar:
                    vanish: 1
                """);
    }

    static Stream<Arguments> badValues() {
        // Fourteen repeats plus one closing entry make a list of 15, longer than either list
        // accepts.
        String fifteen = "[" + "{id: x, name: X, icon: PAPER}, ".repeat(14) + "{id: x, name: X, icon: PAPER}]";
        return Stream.of(
                Arguments.of("storage.type", "postgres", "storage.type"),
                Arguments.of("storage.table-prefix", "'sp-'", "storage.table-prefix"),
                Arguments.of("punishments.durations", "[1h, soon]", "punishments.durations"),
                Arguments.of("punishments.reasons", "[{id: r, kind: jail}]", "punishments.reasons 'r'"),
                Arguments.of("punishments.reasons", "[{id: r, duration: soon}]", "punishments.reasons 'r'"),
                Arguments.of("punishments.reasons", fifteen, "punishments.reasons"),
                Arguments.of("reports.categories", "[]", "reports.categories"),
                Arguments.of("reports.categories", fifteen, "reports.categories"),
                Arguments.of("reports.categories", "[{id: c, name: C, icon: NOPE}]", "reports.categories 'c'"),
                Arguments.of("staff-mode.hotbar.freeze", "9", "staff-mode.hotbar.freeze"),
                Arguments.of("staff-mode.hotbar.freeze", "1", "staff-mode.hotbar"),
                Arguments.of("freeze.logout-punishment.duration", "soon", "freeze.logout-punishment.duration"),
                Arguments.of("discord-webhook.url", "http://localhost/hook", "discord-webhook.url"));
    }

    @ParameterizedTest
    @MethodSource("badValues")
    void eachValidationErrorNamesItsPath(String path, String value, String named) {
        YamlConfiguration c = base();
        // The value goes through the YAML parser, so "[1h, soon]" becomes a list and "9" a number,
        // just as in a real config file.
        c.set(path, yaml("v: " + value).get("v"));
        // validateIcons is called as well because some errors, such as the unknown icon name, may
        // only be raised there.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new Settings(c).validateIcons());
        assertTrue(e.getMessage().contains(named), e.getMessage());
    }

    @Test
    void outOfRangeValuesAreClampedAndEmptyListsFallBack() {
        YamlConfiguration c = base();
        // Mixed case is accepted, and it selects mysql, not sqlite.
        c.set("storage.type", "MySQL");
        c.set("privacy.chat-log.keep-per-player", 1000);
        // The maximum is given in days: 30 days times 86,400,000 ms gives 2,592,000,000.
        c.set("punishments.max-temp-duration", 30);
        // 0 and 4000 are outside the accepted range and are dropped, leaving only 5.
        c.set("chat.slowmode-presets", List.of(0, 5, 4000));
        c.set("discord-webhook.url", "http://localhost/hook");
        c.set("discord-webhook.allow-insecure", true);
        c.set("demo.only", true);
        Settings s = new Settings(c);
        s.validateIcons();
        assertFalse(s.storage.sqlite());
        assertEquals(500, s.chatLogKeep);
        assertEquals(2_592_000_000L, s.maxTempMillis);
        assertEquals(List.of(5), s.slowmodePresets);
        // durations is never set, so the default list is used.
        assertEquals(List.of("1h", "1d", "7d"), s.durations);
        assertEquals(Map.of("vanish", 1), s.hotbar);
        assertTrue(s.demoEnabled, "demo.only forces the demo on");
    }
}
