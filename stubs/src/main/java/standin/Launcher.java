// Stand-in server start (not the real server): run in a server folder. Starts the stand-in server, loads the stand-in
// plug-ins and every plugins/*.jar, enables them, then runs console lines from stdin until `stop`.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import standin.server.StandInServer;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws InterruptedException {
        long start = System.nanoTime();
        StandInServer server = new StandInServer(Path.of("."));
        server.loadStandInPlugins(name -> true);
        File[] jars = server.getRoot().resolve("plugins").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars, Comparator.comparing(File::getName));
            for (File jar : jars) server.loadPlugin(jar);
        }
        server.enablePlugins();
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown, "Server shutdown hook"));
        server.getLogger().info(String.format("Stand-in server ready after %.3fs; type help for its console commands", (System.nanoTime() - start) / 1e9));

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
                    try {
                        server.runConsoleLine(line);
                    } catch (RuntimeException e) {
                        server.getLogger().log(java.util.logging.Level.SEVERE, "Console command failed: " + line, e);
                    }
                }
            } catch (IOException ignored) {
            }
        }, "Stand-in console reader");
        console.setDaemon(true);
        console.start();
        server.awaitShutdown();
        System.exit(0);
    }
}
