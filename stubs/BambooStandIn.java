// Stand-in for the Bamboo server's import REST API, so that PlanSpec.main can publish on this
// machine. It is not part of the program: it neither parses nor checks what it receives.
// Start: java stubs/BambooStandIn.java PORT DIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class BambooStandIn {

    private static final String IMPORT_PATH = "/rest/api/latest/import/";

    /**
     * Listens on 127.0.0.1:PORT and saves each import request's body in DIR.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Files.createDirectories(Paths.get(args[1]));
        AtomicInteger arrivals = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Paths outside this context get the server's own 404.
        server.createContext(IMPORT_PATH, exchange -> {
            try (HttpExchange ex = exchange) {
                if (ex.getRequestHeaders().getFirst("Authorization") == null) {
                    reply(ex, 401, "{\"message\":\"Authorization required\"}");
                    return;
                }
                String path = ex.getRequestURI().getPath();
                byte[] body;
                try (InputStream in = ex.getRequestBody()) {
                    body = in.readAllBytes();
                }
                String entity = path.substring(IMPORT_PATH.length()).replace('/', '-');
                Files.write(dir.resolve(arrivals.incrementAndGet() + "-" + entity + ".yaml"), body);
                System.out.println(ex.getRequestMethod() + " " + path + " " + body.length);
                reply(ex, 200, "{\"message\":\"Imported " + entity + "\"}");
            }
        });
        server.start();
        System.out.println("Bamboo stand-in listening on 127.0.0.1:" + port + ", saving to " + dir);
    }

    /**
     * Sends a JSON answer with the given status.
     */
    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
