/*
 * Drives the mod end to end: it starts the stubbed client through Knot on its own thread, types
 * player lines into a piped System.in and reads what the client prints from a captured System.out.
 * Most tests build a Host through asked, which connects to localhost:25589, waits for the consent
 * prompt's button row and then types the given lines. await walks the output forward one line at a
 * time, while count and stays look at all of it. System.in and System.out are swapped for the
 * whole process, so only one Host may run at a time, and close must run to put System.out back.
 * One test raises its own HTTP server on the integrity.ingest port in place of the built-in
 * ingest, and one checks the payload codec directly with no client.
 */
package com.renvebex.integrity;

import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.impl.Knot;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** One test per feature of the mod, in order, each with the rules it rests on. */
class IntegrityTest {
    /**
     * POLICY is the button row that the stub ConfirmScreen prints as its last line, so it marks a
     * printed prompt; the other constants are substrings that await and count look for in printed
     * lines. VIEWING is written as status, space, body, which is the form the ingest handler below
     * splits on its first space.
     */
    static final String POLICY = "[Разрешить] [Отключиться]", HELLO = "\"hello\"", CAMERA = "\"camera\",", STORED = "Ingest stored frame ",
            VIEWING = "200 {\"viewing\": true}";

    /**
     * The ingest flag chooses whether the client starts its built-in ingest server, and width and
     * height set the size of the render target the client draws into. Waiting for the prompt
     * before typing means the lines reach a connected client with the consent screen open.
     */
    static Host asked(boolean ingest, String width, String height, String... lines) throws Exception {
        Host host = new Host(ingest, "localhost:25589", width, height);
        host.await(POLICY);
        host.type(lines);
        return host;
    }

    static Host asked(String... lines) throws Exception {
        // Defaults to a 64 by 36 window with the built-in ingest.
        return asked(true, "64", "36", lines);
    }

    @Test
    void loadsTheModAndWeavesPacketMixin() throws Exception {
        Host host = asked();
        host.close();
        // Closing first ends the client thread. Its context loader is still the Knot loader that
        // Knot.main set, so loading through it returns the class as Mixin rewrote it, with the
        // mod's added method.
        Class<?> listener = host.client.getContextClassLoader().loadClass("net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl");
        assertTrue(Arrays.toString(listener.getDeclaredMethods()).contains("integrity$observe"));
    }

    @Test
    void asksOnceOnlyOnAListedServerThatAcceptsTheChannel() throws Exception {
        try (Host host = asked()) {
            // The pause gives a second prompt time to show up; the title must still appear only
            // once.
            Thread.sleep(500);
            assertEquals(1, host.count("Мониторинг обязателен"));
        }
        // Starting at port 25565 and then switching to a singleplayer world covers a connection
        // with no server entry, since the stub Minecraft.isSingleplayer is true when there is a
        // connection but no ServerData.
        try (Host host = new Host(true, "localhost:25565", "64", "36")) {
            host.type("singleplayer");
            Thread.sleep(300);
            // Set only after the singleplayer world is open, so only the following connection is
            // made with this property empty; the finally clears it so later tests start without
            // it.
            System.setProperty("standin.channels", "");
            host.type("connect localhost:25589");
            Thread.sleep(500);
            // No prompt may appear on any of the three connections this host made.
            assertEquals(0, host.count(POLICY));
        } finally {
            System.clearProperty("standin.channels");
        }
    }

    @Test
    void allowSendsTheModsThenTheStreamKey() throws Exception {
        try (Host host = asked("yes")) {
            // The ids must come in alphabetical order. FabricLoader.getAllMods in the stubs lists
            // minecraft, fabricloader and java before the class-path mods, so the test expects the
            // hello to sort them.
            assertTrue(host.await(HELLO).matches(".*\\[.*fabricloader.*integrity.*java.*minecraft.*],\"truncated\":false.*"));
            // The key hash must be exactly 64 lowercase hex digits.
            assertTrue(host.await(CAMERA).matches(".*\"camera\":true,\"keyHash\":\"[0-9a-f]{64}\".*"));
            host.await(STORED + "1:");
        }
    }

    @Test
    void declineDisconnectsWithoutACamera() throws Exception {
        try (Host host = asked("no")) {
            host.await("Disconnected: Мониторинг отключён. Соединение с сервером завершено. Это не бан.");
            // Declining must never produce a camera report.
            assertEquals(0, host.count(CAMERA));
        }
    }

    @Test
    void securityCheckEndsTheStreamThenLeaves() throws Exception {
        try (Host host = asked("yes")) {
            host.await(STORED + "1:");
            // A line typed with a slash runs through the client command dispatcher, so this also
            // checks that the mod registered the command.
            host.type("/securitycheck");
            assertTrue(host.await(CAMERA).contains("\"camera\":false"));
            host.await("Disconnected: Мониторинг отключён");
            // After the disconnect, no more frames may be stored.
            host.stays(STORED);
        }
    }

    @Test
    void reportsTheActionsSinceConsentEveryFiveSeconds() throws Exception {
        // One swing is typed before consent, so only two of the three swings count; the expected
        // metrics are 2 swings, 1 use and 1 dig.
        try (Host host = asked("swing", "yes", "swing", "swing", "use", "dig")) {
            assertTrue(host.await("\"metrics\"").contains("\"swings\":2,\"uses\":1,\"digs\":1"));
        }
    }

    @Test
    void asksAgainPerConnectionAndIgnoresAnswersToAnOldOne() throws Exception {
        try (Host host = asked("yes")) {
            String first = host.await(HELLO);
            host.type("disconnect", "connect localhost:25589");
            host.await(POLICY);
            host.type("yes");
            String second = host.await(HELLO);
            // Sequence numbers restart at zero on the new connection, and the text before seq must
            // differ between the two hellos.
            assertTrue(second.contains("\"seq\":0"));
            assertNotEquals(first.split("seq")[0], second.split("seq")[0]);
            // The third connection's prompt stays open over the fourth, whose own prompt waits for it.
            host.type("disconnect", "connect localhost:25589");
            host.await(POLICY);
            // A different host text gives a fourth connection while the third connection's screen
            // is still the one shown.
            host.type("disconnect", "connect 127.0.0.1:25589");
            Thread.sleep(500);
            // This yes presses the stale prompt of the third connection.
            host.type("yes");
            Thread.sleep(500);
            // Three prompts in all and still two hellos: the answer to the old connection sends
            // nothing, and the fourth prompt has not been printed.
            assertEquals(3, host.count(POLICY));
            assertEquals(2, host.count(HELLO));
        }
    }

    @Test
    void theJsonIsTheWholeBodyInUtf8UpTo16384Bytes() {
        // Each ж takes two bytes in UTF-8, so 8192 of them make exactly 16384 bytes, the limit. A
        // readableBytes equal to that shows that no length prefix is written.
        String json = "ж".repeat(8192);
        ByteBuf body = Unpooled.buffer();
        IntegrityPayload.CODEC.encode(new RegistryFriendlyByteBuf(body), new IntegrityPayload(json));
        assertEquals(16_384, body.readableBytes());
        // Decoding reads the same buffer back to the original string.
        assertEquals(json, IntegrityPayload.CODEC.decode(new RegistryFriendlyByteBuf(body)).json());
        // One byte more, 16385 in all, must fail to encode, and 16385 zero bytes must fail to
        // decode.
        assertThrows(IllegalArgumentException.class, () -> IntegrityPayload.CODEC.encode(new RegistryFriendlyByteBuf(body), new IntegrityPayload(json + "a")));
        assertThrows(IllegalArgumentException.class, () -> IntegrityPayload.CODEC.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(new byte[16_385]))));
    }

    @Test
    void pollsHoldTheLeaseOnlyWhileTheyAnswerThatAViewerWatches() throws Exception {
        // Unwatch sets the built-in ingest's watching flag to false before consent, and for 2.5
        // seconds no game frame may be reported.
        try (Host host = asked("unwatch", "yes")) {
            Thread.sleep(2500);
            assertEquals(0, host.count("Game frame"));
            host.type("watch");
            host.await(STORED + "1:");
        }
        // Every other poll fails, by its status or its body; no frame may follow one.
        String[] answers = {VIEWING, "503 {\"viewing\": true}", VIEWING, "200 {}"};
        AtomicInteger polls = new AtomicInteger(), frames = new AtomicInteger(), framesAfterFailure = new AtomicInteger();
        // Binds the port named by integrity.ingest, which Minecraft.run also reads. The host below
        // starts without the built-in ingest, so this server answers instead.
        HttpServer ingest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(System.getProperty("integrity.ingest")).getPort()), 0);
        ingest.createContext("/", exchange -> {
            boolean poll = exchange.getRequestURI().getPath().endsWith("/poll");
            // Poll answers cycle through the four entries: indices 0 and 2 succeed, 1 fails by
            // status 503 and 3 by a body without viewing. Frame uploads get 200 with their running
            // count.
            String[] reply = (poll ? answers[polls.getAndIncrement() % 4] : "200 " + frames.incrementAndGet()).split(" ", 2);
            // polls.get() counts the answered polls, so it is even exactly when the last answered
            // poll failed or when none has been answered yet. After poll 1 (503) it is 2, so a
            // frame then counts as following a failure, and so does any frame sent before the
            // first poll.
            if (!poll && polls.get() % 2 == 0) framesAfterFailure.incrementAndGet();
            // The bodies are ASCII, so their char length equals the number of bytes sent.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), reply[1].length());
            exchange.getResponseBody().write(reply[1].getBytes());
            exchange.close();
        });
        ingest.start();
        try (Host host = asked(false, "64", "36", "yes")) {
            while (polls.get() < 6) Thread.sleep(50);
            // By now six polls have been answered, three of them failures at indices 1, 3 and 5,
            // and frames must still have arrived.
            assertTrue(frames.get() > 0);
            assertEquals(0, framesAfterFailure.get());
        } finally {
            ingest.stop(0);
        }
    }

    @Test
    void sendsFramesAtMostTenASecondFromOneEachSessionWhileNoScreenIsOpenAndLogsARejectionOnce() throws Exception {
        try (Host host = asked(true, "1920", "1080", "yes")) {
            // A 1920 by 1080 window must be sent as 640 by 360, keeping the aspect: 1080 × 640 /
            // 1920 = 360.
            host.await(STORED + "2: 640x360");
            Thread.sleep(2000);
            // At most ten a second allows about 20 frames in two seconds; count covers all output,
            // so the 25 also leaves room for the frames stored before the sleep.
            assertTrue(host.count(STORED) <= 25);
            // The delivery message must appear once, however many frames follow.
            assertEquals(1, host.count("First game frame delivered over HTTPS: 640x360"));
            host.type("unwatch");
            // With the viewer gone, the test expects the mod to log a rejection with HTTP 409.
            host.await("Game frame rejected: HTTP 409");
            host.type("watch");
            host.await(STORED);
            host.type("unwatch");
            Thread.sleep(1500);
            // The second unwatch must not log another rejection.
            assertEquals(1, host.count("Game frame rejected"));
            host.type("watch", "disconnect", "connect localhost:25589");
            host.await(POLICY);
            host.type("yes");
            // A fresh consent on a new connection must make frames flow again.
            host.await(STORED + "1:");
            host.type("menu");
            // The menu screen stays open, so no frame may be stored while it is.
            host.stays(STORED);
        }
    }

    @Test
    void keepsSmallWindowsAndAtLeastOnePixelASide() throws Exception {
        try (Host host = asked(true, "320", "200", "yes")) {
            // A window already under 640 wide is sent at its own size.
            host.await(STORED + "1: 320x200");
        }
        try (Host host = asked(true, "6400", "9", "yes")) {
            // 9 × 640 / 6400 is 0.9 of a pixel, yet the height sent must still be 1.
            host.await(STORED + "1: 640x1");
        }
    }

    /** Runs Knot's start with the player's lines typed in and what it prints kept, with the ingest stand-in if asked. */
    static final class Host implements AutoCloseable {
        /**
         * The thread that runs Knot.main; Knot.main makes the Knot loader this thread's context
         * loader.
         */
        final Thread client;
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        /**
         * out keeps the System.out that was in place before this host, so close can put it back.
         */
        private final PrintStream out = System.out, input;
        /**
         * Offset in the printed text at the newline that ended the last line await returned; later
         * awaits search only from there.
         */
        private int read;

        Host(boolean ingest, String... args) throws Exception {
            // The property names a fresh directory for the built-in ingest's frames. Without it
            // Minecraft.run builds no ingest server, which is why it is cleared when ingest is
            // false.
            System.setProperty("standin.frames", Files.createTempDirectory("frames").toString());
            if (!ingest) System.clearProperty("standin.frames");
            PipedInputStream stdin = new PipedInputStream();
            input = new PrintStream(new PipedOutputStream(stdin), true, StandardCharsets.UTF_8);
            // System.in is swapped before the client thread starts, because Minecraft builds its
            // reader from System.in when it is constructed on that thread.
            System.setIn(stdin);
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            client = new Thread(() -> {
                try {
                    // Each call defines Minecraft, the mod and the event classes anew in a new
                    // Knot loader. A host therefore starts with no state from earlier hosts,
                    // except what lives under Knot's shared prefixes, such as Knot.MODS.
                    Knot.main(args);
                } catch (Exception e) {
                    // The stack trace goes to System.err, which is not captured, so a test sees a
                    // failed start as missing output.
                    e.printStackTrace();
                }
            });
            client.start();
        }

        void type(String... lines) {
            // The stream was built with autoflush, so each println reaches the pipe at once, and
            // the client reads it on its next tick.
            for (String line : lines) input.println(line);
        }

        /** Waits for the next printed line that holds the text, and returns it. */
        String await(String text) throws InterruptedException {
            // Tries 500 times with 20 ms sleeps, about ten seconds in all, rereading the whole
            // captured output each time.
            for (int i = 0; i < 500; i++, Thread.sleep(20)) {
                String all = printed.toString(StandardCharsets.UTF_8);
                // A match counts only once its line has ended with a newline, so a partly printed
                // line is never returned.
                int at = all.indexOf(text, read), end = at < 0 ? -1 : all.indexOf('\n', at);
                // Returns the text from the start of the matching line up to its newline and moves
                // read to that newline, so the same line cannot satisfy a later await.
                if (end >= 0) return all.substring(all.lastIndexOf('\n', at) + 1, read = end);
            }
            // The message carries all output so far; fail always throws, and its generic return
            // type only lets the method end here.
            return fail("Not printed: " + text + "\n" + printed);
        }

        /** Checks that, once in-flight work is done, no more lines hold the text for a second. */
        void stays(String text) throws InterruptedException {
            // The first pause lets work that has already started finish printing before the
            // baseline is taken.
            Thread.sleep(300);
            long before = count(text);
            Thread.sleep(1000);
            assertEquals(before, count(text));
        }

        long count(String text) {
            // Counts over all output since the host started, whatever await has already passed.
            return printed.toString(StandardCharsets.UTF_8).lines().filter(line -> line.contains(text)).count();
        }

        @Override
        public void close() throws InterruptedException {
            // quit disconnects and ends the client loop, after which Minecraft.run stops the
            // built-in ingest.
            type("quit");
            // Waits at most ten seconds; System.out is restored even if the thread is still
            // running.
            client.join(10_000);
            System.setOut(out);
        }
    }
}
