/*
 * Stand-in for the collector service that the agent and the Uploader send archives to. It listens
 * on 127.0.0.1 only and keeps the archives it is sent in a folder. Run it as a single-file program:
 *
 *     java stubs/collector/Collector.java <port> <folder> [<key>]
 *
 * POST /api/collector/prepare answers {"result":{"url":"..."}} with a fresh upload URL, or 403 when
 * a key was given and the Authorization header differs; PUT /upload/<id> stores the body as
 * <folder>/<id>.arc once for each URL it handed out.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Collector {
    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3) {
            System.err.println("Collector <port> <folder> [<key>]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Path.of(args[1]));
        String key = args.length > 2 ? args[2] : null;
        Set<String> minted = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/collector/prepare", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
            } else if (key != null && !key.equals(auth)) {
                answer(exchange, 403, "{\"error\":\"Invalid upload key\"}");
            } else {
                String id = UUID.randomUUID().toString();
                minted.add(id);
                answer(exchange, 200, "{\"result\":{\"url\":\"http://127.0.0.1:" + port + "/upload/" + id + "\"}}");
            }
        });
        server.createContext("/upload/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/upload/".length());
            if (exchange.getRequestMethod().equals("PUT") && minted.remove(id)) {
                Files.copy(exchange.getRequestBody(), folder.resolve(id + ".arc"));
                answer(exchange, 201, "");
            } else {
                answer(exchange, 404, "");
            }
        });
        server.start();
        System.out.println("Collector listening on http://127.0.0.1:" + port + ", storing archives in " + folder.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
    }
}
