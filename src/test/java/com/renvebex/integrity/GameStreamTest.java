package com.renvebex.integrity;

import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.util.concurrent.atomic.*;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GameStreamTest {
    static final String STORED = "Ingest stored frame ", VIEWING = "200 {\"viewing\": true}";

    static Host streaming(boolean ingest, String width, String height, String... lines) throws Exception {
        Host host = new Host(ingest, "localhost:25589", width, height);
        host.type(lines);
        host.await("[Разрешить]");
        host.type("yes");
        return host;
    }

    @Test
    void pollsHoldTheLeaseOnlyWhileTheyAnswerThatAViewerWatches() throws Exception {
        try (Host host = streaming(true, "64", "36", "unwatch")) {
            Thread.sleep(2500);
            assertEquals(0, host.count("Game frame"));
            host.type("watch");
            host.await(STORED + "1:");
        }
        // A stand-in for the ingest server answers polls as told, counts frames, and notes the count at a failed poll.
        AtomicReference<String> answer = new AtomicReference<>(VIEWING);
        AtomicInteger frames = new AtomicInteger(), atFailure = new AtomicInteger();
        HttpServer ingest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(System.getProperty("integrity.ingest")).getPort()), 0);
        ingest.createContext("/", exchange -> {
            boolean poll = exchange.getRequestURI().getPath().endsWith("/poll");
            String[] reply = poll ? answer.get().split(" ", 2) : new String[] {"200", "" + frames.incrementAndGet()};
            if (poll && !answer.get().equals(VIEWING)) atFailure.compareAndSet(-1, frames.get());
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), reply[1].length());
            exchange.getResponseBody().write(reply[1].getBytes());
            exchange.close();
        });
        ingest.start();
        try (Host host = streaming(false, "64", "36")) {
            for (String failure : new String[] {"503 {\"viewing\": true}", "200 {}"}) {
                answer.set(VIEWING);
                for (int seen = frames.get(); frames.get() < seen + 2; ) Thread.sleep(20);
                atFailure.set(-1);
                answer.set(failure);
                while (atFailure.get() < 0) Thread.sleep(20);
                Thread.sleep(700);
                assertEquals(atFailure.get(), frames.get(), failure);
            }
        } finally {
            ingest.stop(0);
        }
    }

    @Test
    void sendsFramesAtMostTenASecondFromOneEachSessionWhileNoScreenIsOpenAndLogsARejectionOnce() throws Exception {
        try (Host host = streaming(true, "1920", "1080")) {
            host.await(STORED + "2: 640x360");
            Thread.sleep(2000);
            assertTrue(host.count(STORED) <= 25);
            assertEquals(1, host.count("First game frame delivered over HTTPS: 640x360"));
            host.type("unwatch");
            host.await("Game frame rejected: HTTP 409");
            host.type("watch");
            host.await(STORED);
            host.type("unwatch");
            Thread.sleep(1500);
            assertEquals(1, host.count("Game frame rejected"));
            host.type("watch", "disconnect", "connect localhost:25589");
            host.await("[Разрешить]");
            host.type("yes");
            host.await(STORED + "1:");
            host.type("menu");
            Thread.sleep(300);
            long frames = host.count(STORED);
            Thread.sleep(1000);
            assertEquals(frames, host.count(STORED));
        }
    }

    @Test
    void keepsSmallWindowsAndAtLeastOnePixelASide() throws Exception {
        try (Host host = streaming(true, "320", "200")) {
            host.await(STORED + "1: 320x200");
        }
        try (Host host = streaming(true, "6400", "9")) {
            host.await(STORED + "1: 640x1");
        }
    }
}
