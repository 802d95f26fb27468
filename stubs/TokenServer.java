/*
 * Stand-in for the token server that SendAppToken posts to (Globals.url_gcm). The real server
 * belongs to the ad and messaging service of the splash screens and is not rebuilt.
 * It takes the URL-encoded form fields app_id and device_token, keeps them, and answers
 * {"status":true} when both are present and {"status":false} otherwise.
 * Start: java stubs/TokenServer.java [port]   (port 8089 by default, as in Globals.url_gcm)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenServer {
    /** device_token by app_id, as registered. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TokenServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String appId = form.get("app_id");
        String deviceToken = form.get("device_token");
        boolean ok = appId != null && !appId.isEmpty() && deviceToken != null && !deviceToken.isEmpty();
        if (ok) tokens.put(appId, deviceToken);
        byte[] answer = ("{\"status\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        TokenServer server = new TokenServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("token stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
