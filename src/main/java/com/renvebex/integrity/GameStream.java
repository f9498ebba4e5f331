package com.renvebex.integrity;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams downscaled JPEG frames of the game view to the ingest server for one session at a time,
 * and only while the poll reports a viewer.
 */
public final class GameStream {
    private static final Logger LOG = LoggerFactory.getLogger("NORTHWIND GameStream");
    private static final String ORIGIN = System.getProperty("integrity.ingest", "https://203.0.113.10");
    /**
     * A single daemon thread runs both the poll and the frame upload, so they never overlap and
     * the thread never keeps the JVM alive.
     */
    private static final ScheduledExecutorService WORK = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NORTHWIND-game-stream");
        thread.setDaemon(true);
        return thread;
    });
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Null means no session. Replacing the session makes pending work for the old one drop out
     * through the identity checks.
     */
    private static volatile Session current;

    private static final class Session {
        final String token;
        /**
         * At most one frame is in flight from capture through upload, and every exit path clears
         * this flag.
         */
        final AtomicBoolean busy = new AtomicBoolean();
        volatile long viewingUntil;
        volatile long nextFrame;
        /**
         * sequence, lastError and firstFrame are only touched on the WORK thread.
         */
        long sequence;
        int lastError;
        boolean firstFrame;
        volatile boolean reviewConsent;

        Session(String token) {
            this.token = token;
        }
    }

    static {
        // The first poll runs at class load, then one second after each poll finishes.
        WORK.scheduleWithFixedDelay(GameStream::poll, 0, 1, TimeUnit.SECONDS);
    }

    // Creates a fresh session token and returns its SHA-256 hash for the server.
    public static String start() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String secret = HexFormat.of().formatHex(bytes);
        current = new Session(secret);
        try {
            // This hashes the 64-character hex text as ASCII, not the 32 raw bytes. The raw token
            // stays here as the bearer credential.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static void stop() {
        current = null;
    }

    public static void setReviewConsent(boolean consent) {
        Session session = current;
        if (session != null) session.reviewConsent = consent;
    }

    private static HttpRequest.Builder request(Session session, String path) {
        return HttpRequest.newBuilder(URI.create(ORIGIN + path))
                .timeout(Duration.ofSeconds(3))
                .header("Authorization", "Bearer " + session.token);
    }

    // Asks the server whether someone is watching; frames are only sent while this holds.
    private static void poll() {
        Session session = current;
        if (session == null) return;
        try {
            HttpResponse<String> response = HTTP.send(
                    request(session, "/ingest/camera/poll")
                            .header("X-AI-Consent", session.reviewConsent ? "logo-review-v1" : "none")
                            .POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString());
            // A non-200 status counts as not viewing. A body without a boolean "viewing" ends up
            // in the catch.
            boolean viewing = response.statusCode() == 200
                    && JsonParser.parseString(response.body()).getAsJsonObject().get("viewing").getAsBoolean();
            // The 1.5 s lease outlasts the 1 s poll delay. A response for a session that has since
            // been replaced is ignored.
            if (current == session) session.viewingUntil = viewing ? System.nanoTime() + 1_500_000_000L : 0L;
        } catch (Exception ignored) {
            // Any failure ends the lease at once.
            session.viewingUntil = 0L;
        }
    }

    /**
     * Runs every client tick. It captures at most one frame per 100 ms, and only in-world, with no
     * screen open and the window focused.
     */
    public static void tick(Minecraft minecraft) {
        Session session = current;
        long now = System.nanoTime();
        if (session == null || minecraft.player == null || minecraft.level == null || minecraft.screen != null
                || !minecraft.isWindowActive() || now > session.viewingUntil || now < session.nextFrame || !session.busy.compareAndSet(false, true)) return;
        // The next frame is scheduled before capture, so a failed capture still waits 100 ms.
        session.nextFrame = now + 100_000_000L;
        try {
            Screenshot.takeScreenshot(minecraft.getMainRenderTarget(), image -> {
                // The session was replaced before the callback ran, so the image and the busy flag
                // are released.
                if (current != session) {
                    image.close();
                    session.busy.set(false);
                    return;
                }
                WORK.execute(() -> {
                    try (NativeImage source = image) {
                        // The lease is rechecked because the frame may have queued behind a poll.
                        if (current != session || System.nanoTime() > session.viewingUntil) return;
                        // Downscale to at most 640x360 by nearest-neighbour sampling.
                        int width = source.getWidth(), height = source.getHeight();
                        // For example, 1920x1080 gives a scale of 1/3 and 640x360. Smaller images
                        // keep a scale of 1 and are never upscaled.
                        double scale = Math.min(1.0, Math.min(640.0 / width, 360.0 / height));
                        // Each side is at least 1 pixel, so an extreme aspect ratio never yields a
                        // zero dimension.
                        int outputWidth = Math.max(1, (int) (width * scale)), outputHeight = Math.max(1, (int) (height * scale));
                        BufferedImage frame = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_RGB);
                        for (int y = 0; y < outputHeight; y++)
                            for (int x = 0; x < outputWidth; x++)
                                frame.setRGB(x, y, source.getPixel(x * width / outputWidth, y * height / outputHeight));
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
                        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(jpeg)) {
                            writer.setOutput(stream);
                            ImageWriteParam parameter = writer.getDefaultWriteParam();
                            parameter.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                            parameter.setCompressionQuality(0.65f);
                            writer.write(null, new IIOImage(frame, null, null), parameter);
                        } finally {
                            writer.dispose();
                            frame.flush();
                        }
                        byte[] body = jpeg.toByteArray();
                        // Frames over 196,608 bytes are dropped. The lease is checked again after
                        // encoding.
                        if (current != session || System.nanoTime() > session.viewingUntil || body.length > 196_608) return;
                        // The sequence starts at 1 per session and only advances for frames
                        // actually sent.
                        HttpResponse<Void> ingest = HTTP.send(
                                request(session, "/ingest/camera/frame").header("Content-Type", "image/jpeg")
                                        .header("X-Frame-Sequence", Long.toString(++session.sequence))
                                        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                                HttpResponse.BodyHandlers.discarding());
                        if (ingest.statusCode() != 200) {
                            // A rejection ends the lease until the next successful poll. A status
                            // is logged only when it differs from the last one.
                            session.viewingUntil = 0L;
                            if (session.lastError != ingest.statusCode()) {
                                session.lastError = ingest.statusCode();
                                LOG.warn("Game frame rejected: HTTP {}", ingest.statusCode());
                            }
                        } else if (!session.firstFrame) {
                            session.firstFrame = true;
                            LOG.info("First game frame delivered over HTTPS: {}x{}", outputWidth, outputHeight);
                        }
                    } catch (Exception ignored) {
                        session.viewingUntil = 0L;
                    } finally {
                        session.busy.set(false);
                    }
                });
            });
        } catch (RuntimeException ignored) {
            session.busy.set(false);
            session.viewingUntil = 0L;
        }
    }
}
