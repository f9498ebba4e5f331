// Stand-in for the ingest server: answers polls while a viewer watches and stores the frames it accepts.
package standin;

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class IngestServer {
    /** The hex SHA-256 of each valid bearer token. */
    final Set<String> keys = ConcurrentHashMap.newKeySet();
    public volatile boolean watching = true;
    private final HttpServer http;
    private final Path folder;
    /** Used on the server's one thread only. */
    private final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

    public IngestServer(int port, Path folder) throws Exception {
        this.folder = Files.createDirectories(folder);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ingest/camera/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes(), answer = ("{\"viewing\": " + watching + "}").getBytes(StandardCharsets.UTF_8);
        String sequence = exchange.getRequestHeaders().getFirst("X-Frame-Sequence");
        BufferedImage image = null;
        int status = !keys.contains(HexFormat.of().formatHex(sha256.digest(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .replaceFirst("^Bearer ", "").getBytes(StandardCharsets.UTF_8)))) ? 401
                : exchange.getRequestURI().getPath().endsWith("/poll") ? 200 : !watching ? 409
                : !"image/jpeg".equals(exchange.getRequestHeaders().getFirst("Content-Type")) || (image = ImageIO.read(new ByteArrayInputStream(body))) == null ? 415 : 200;
        if (image != null) {
            Files.write(folder.resolve(Long.parseLong(sequence) + ".jpg"), body);
            System.out.println("Ingest stored frame " + sequence + ": " + image.getWidth() + "x" + image.getHeight());
        }
        exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
        exchange.getResponseBody().write(status == 200 ? answer : new byte[0]);
        exchange.close();
    }
}
