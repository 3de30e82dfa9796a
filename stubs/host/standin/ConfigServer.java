/*
 * Stand-in for the app's remote config server (a server, not app): registered on StubWebServer
 * under config.example, it answers each path with its config file in stubs/config (app.json for
 * the splash screen, music.json for the music part), read anew on every request so that a run
 * sees the file as it is edited; a test can point a path at a file of its own. The music part's
 * info path takes a POST form that names the package, else 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigServer {
    private static final Map<String, File> FILES = new ConcurrentHashMap<>();
    /** The form of the last POST, as the server read it. */
    public static volatile Map<String, String> lastForm;

    private ConfigServer() {
    }

    /** Starts the web server with every path answered from its file in stubs/config. */
    public static void start() throws Exception {
        FILES.clear();
        FILES.put("/JsonFile/app.json", new File("stubs/config/app.json"));
        FILES.put("/music/info", new File("stubs/config/music.json"));
        lastForm = null;
        StubWebServer.start();
        StubWebServer.register("config.example", ConfigServer::answer);
    }

    /** Answers a path from another file. */
    public static void use(String path, File file) {
        FILES.put(path, file);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        File file = FILES.get(exchange.getRequestURI().getPath());
        if ("POST".equals(exchange.getRequestMethod())) {
            lastForm = MusicSites.parameters(exchange);
            if (!lastForm.containsKey("p")) {
                StubWebServer.send(exchange, 400, "text/plain", "no package");
                return;
            }
        }
        if (file == null || !file.isFile()) {
            StubWebServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StubWebServer.send(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
    }
}
