package link.systemlukas.staffpanel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

import paperstub.StubServer;

/**
 * The plugin as a server owner runs it: the bundled config.yml (with the given edits) in a fresh
 * server folder, the stand-in server started, StaffPanel loaded from the test classpath and
 * enabled, then driven by console lines.
 */
final class Harness implements AutoCloseable {

    final Path dir;
    final StubServer server;
    final Plugin plugin;
    /** Index of the first output line that {@link #expect} still looks at. */
    private int cursor;

    private Harness(Path dir, StubServer server, Plugin plugin) {
        this.dir = dir;
        this.server = server;
        this.plugin = plugin;
    }

    /** Starts with config.yml edits such as {@code "language=de"} or {@code "demo.enabled=true"}. */
    static Harness start(String... edits) {
        try {
            Path dir = Files.createTempDirectory("staffpanel");
            Path data = Files.createDirectories(dir.resolve("plugins/StaffPanel"));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    Harness.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            for (String edit : edits) {
                int eq = edit.indexOf('=');
                config.set(edit.substring(0, eq), new Yaml().load(edit.substring(eq + 1)));
            }
            config.save(data.resolve("config.yml").toFile());
            StubServer server = StubServer.start(dir, true);
            return new Harness(dir, server, server.loadPlugin(Harness.class.getClassLoader()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Harness run(String... lines) {
        for (String line : lines) server.run(line);
        return this;
    }

    /** Waits for the next output line after the cursor that contains the text, and moves past it. */
    String expect(String fragment) {
        String[] hit = new String[1];
        boolean found = server.await(() -> {
            List<String> lines = server.lines();
            for (int i = cursor; i < lines.size(); i++) {
                if (lines.get(i).contains(fragment)) {
                    hit[0] = lines.get(i);
                    cursor = i + 1;
                    return true;
                }
            }
            return false;
        }, 10_000);
        if (!found) fail("no line with '" + fragment + "' after line " + cursor + "; output ends:\n"
                + String.join("\n", tail(40)));
        return hit[0];
    }

    /** Lets the server run a moment, then checks that no line since the cursor contains the text. */
    void absent(String fragment) {
        server.run("wait 10");
        List<String> lines = server.lines();
        for (String line : lines.subList(Math.min(cursor, lines.size()), lines.size())) {
            assertFalse(line.contains(fragment), "unexpected line: " + line);
        }
    }

    /** Moves the cursor to the end of the output, so later expectations only see new lines. */
    Harness skip() {
        cursor = server.lines().size();
        return this;
    }

    /** The lines printed since the cursor (the screen shown by {@code show}, say). */
    List<String> since() {
        List<String> lines = server.lines();
        return lines.subList(Math.min(cursor, lines.size()), lines.size());
    }

    /**
     * Runs the line (say {@code show Alice}) again until one run prints all the texts: menus fill
     * in a tick or more later. The cursor stays where it is.
     */
    void until(String line, String... fragments) {
        List<String> out = List.of();
        for (int i = 0; i < 100; i++) {
            int from = server.lines().size();
            run(line);
            List<String> lines = server.lines();
            out = lines.subList(from, lines.size());
            String all = String.join("\n", out);
            if (Arrays.stream(fragments).allMatch(all::contains)) return;
            run("wait 2");
        }
        fail("'" + line + "' never printed all of " + List.of(fragments) + ":\n" + String.join("\n", out));
    }

    Player player(String name) {
        return server.player(name);
    }

    private List<String> tail(int n) {
        List<String> lines = server.lines();
        return lines.subList(Math.max(0, lines.size() - n), lines.size());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
