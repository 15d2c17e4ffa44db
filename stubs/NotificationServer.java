// Stand-in for the app's own server (the "ktb-server" that PollerService polls), which can't be had here: an HTTP
// server on this machine that answers GET /api/notifications with {"unread": [...]}, the items being the JSON array
// in the file that a run gives it (read at each request, so a run may change it), and only for the bearer token
// that it is given: 401 otherwise. It prints one line once it listens.
// Run: java stubs/NotificationServer.java <token> <items.json> [port, 8080 by default]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class NotificationServer {
    private NotificationServer() {}

    public static void main(String[] args) throws Exception {
        String bearer = "Bearer " + args[0];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/notifications", ex -> {
            boolean ok = "GET".equals(ex.getRequestMethod())
                && bearer.equals(ex.getRequestHeaders().getFirst("Authorization"));
            String json = ok ? "{\"unread\":" + new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) + "}"
                : "{\"error\":\"unauthorized\"}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(ok ? 200 : 401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("listening on " + port);
    }
}
