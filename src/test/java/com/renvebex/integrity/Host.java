package com.renvebex.integrity;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.fabricmc.loader.impl.Knot;

import static org.junit.jupiter.api.Assertions.fail;

/** Runs Knot's start with the player's lines typed in and what it prints kept, with the ingest stand-in if asked. */
final class Host implements AutoCloseable {
    final Thread client;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out, input;
    private int read;

    Host(boolean ingest, String... args) throws Exception {
        System.setProperty("standin.frames", Files.createTempDirectory("frames").toString());
        if (!ingest) System.clearProperty("standin.frames");
        PipedInputStream stdin = new PipedInputStream();
        input = new PrintStream(new PipedOutputStream(stdin), true, StandardCharsets.UTF_8);
        System.setIn(stdin);
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        client = new Thread(() -> {
            try {
                Knot.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        client.start();
    }

    void type(String... lines) {
        for (String line : lines) input.println(line);
    }

    /** Waits for the next printed line that holds the text, and returns it. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            String all = printed.toString(StandardCharsets.UTF_8);
            int at = all.indexOf(text, read), end = at < 0 ? -1 : all.indexOf('\n', at);
            if (end >= 0) return all.substring(all.lastIndexOf('\n', at) + 1, read = end);
        }
        return fail("Not printed: " + text + "\n" + printed);
    }

    long count(String text) {
        return printed.toString(StandardCharsets.UTF_8).lines().filter(line -> line.contains(text)).count();
    }

    @Override
    public void close() throws InterruptedException {
        type("quit");
        client.join(10_000);
        System.setOut(out);
    }
}
