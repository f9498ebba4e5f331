// Stand-in for the ingest server: on loopback, it answers polls while a viewer watches and stores the
// JPEG frames it accepts, for the stream keys that the game server hands on.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public final class IngestServer {
    /** The hex SHA-256 of each valid bearer token. */
    final Set<String> keys = ConcurrentHashMap.newKeySet();
    public volatile boolean watching = true;
    private final HttpServer http;
    private final Path folder;
    private final Consumer<String> output;

    public IngestServer(int port, Path folder, Consumer<String> output) throws IOException {
        this.folder = Files.createDirectories(folder);
        this.output = output;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ingest/camera/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes(), answer = ("{\"viewing\": " + watching + "}").getBytes(StandardCharsets.UTF_8);
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            BufferedImage image;
            int status = !keys.contains(HexFormat.of().formatHex(sha256(token))) ? 401
                    : exchange.getRequestURI().getPath().equals("/ingest/camera/poll") ? 200
                    : !watching ? 409
                    : !"image/jpeg".equals(exchange.getRequestHeaders().getFirst("Content-Type"))
                    || (image = ImageIO.read(new ByteArrayInputStream(body))) == null ? 415 : store(exchange, body, image);
            exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
            if (status == 200) exchange.getResponseBody().write(answer);
        }
    }

    private int store(HttpExchange exchange, byte[] body, BufferedImage image) throws IOException {
        long sequence = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Frame-Sequence"));
        Files.write(folder.resolve(sequence + ".jpg"), body);
        output.accept("Ingest stored frame " + sequence + ": " + image.getWidth() + "x" + image.getHeight());
        return 200;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
