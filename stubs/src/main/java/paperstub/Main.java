// Stand-in for the Paper server's launcher: loads ./plugins/*.jar and runs console lines from standard input.
package paperstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Level;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(Path.of("").toAbsolutePath(), Arrays.asList(args).contains("--placeholderapi"));
        File[] jars = new File("plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            // Plugins load in file-name order here, while Paper orders them by the depend and
            // softdepend entries of their descriptions.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.loadPlugin(jar);
                } catch (RuntimeException e) {
                    server.getLogger().log(Level.SEVERE, "Could not load " + jar, e);
                }
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) server.run(line);
        server.shutdown();
        System.exit(0);
    }
}
