package com.renvebex.integrity;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IntegrityClientTest {
    static final String POLICY = "[Разрешить] [Отключиться]", HELLO = "\"hello\"", CAMERA = "\"camera\",";

    static Host asked(String... lines) throws Exception {
        Host host = new Host(true, "localhost:25589", "64", "36");
        host.await(POLICY);
        host.type(lines);
        return host;
    }

    @Test
    void loadsTheModAndWeavesPacketMixin() throws Exception {
        Host host = asked("/securitychek");
        host.await("Unknown or incomplete command");
        host.close();
        Class<?> listener = host.client.getContextClassLoader().loadClass("net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl");
        assertTrue(Arrays.stream(listener.getDeclaredMethods()).anyMatch(method -> method.getName().endsWith("integrity$observe")));
    }

    @Test
    void asksOnceOnlyOnAListedServerThatAcceptsTheChannel() throws Exception {
        try (Host host = asked()) {
            Thread.sleep(500);
            assertEquals(1, host.count("Мониторинг обязателен для игры на этом сервере"));
        }
        try (Host host = new Host(true, "localhost:25565", "64", "36")) {
            host.type("singleplayer");
            Thread.sleep(300);
            System.setProperty("standin.channels", "");
            host.type("connect localhost:25589");
            Thread.sleep(500);
            assertEquals(0, host.count(POLICY));
        } finally {
            System.clearProperty("standin.channels");
        }
    }

    @Test
    void allowSendsTheModsThenTheStreamKey() throws Exception {
        try (Host host = asked("yes")) {
            assertTrue(host.await(HELLO).matches(".*\\[.*fabricloader.*integrity.*java.*minecraft.*],\"truncated\":false.*"));
            assertTrue(host.await(CAMERA).matches(".*\"camera\":true,\"keyHash\":\"[0-9a-f]{64}\".*"));
            host.await("Ingest stored frame 1:");
        }
    }

    @Test
    void declineDisconnectsWithoutACamera() throws Exception {
        try (Host host = asked("no")) {
            host.await("Disconnected: Мониторинг отключён. Соединение с сервером завершено. Это не бан.");
            assertEquals(0, host.count(CAMERA));
        }
    }

    @Test
    void securityCheckEndsTheStreamThenLeaves() throws Exception {
        try (Host host = asked("yes")) {
            host.await("Ingest stored frame 1:");
            host.type("/securitycheck");
            assertTrue(host.await(CAMERA).contains("\"camera\":false"));
            host.await("Disconnected: Мониторинг отключён");
            Thread.sleep(300);
            long frames = host.count("Ingest");
            Thread.sleep(1500);
            assertEquals(frames, host.count("Ingest"));
        }
    }

    @Test
    void reportsTheActionsSinceConsentEveryFiveSeconds() throws Exception {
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
            assertTrue(second.contains("\"seq\":0"));
            assertNotEquals(first.substring(0, first.indexOf("\"seq\"")), second.substring(0, second.indexOf("\"seq\"")));
            // The third connection's prompt stays open over the fourth, whose own prompt waits for it.
            host.type("disconnect", "connect localhost:25589");
            host.await(POLICY);
            host.type("disconnect", "connect 127.0.0.1:25589");
            Thread.sleep(500);
            host.type("yes");
            Thread.sleep(500);
            assertEquals(3, host.count(POLICY));
            assertEquals(2, host.count(HELLO));
        }
    }
}
