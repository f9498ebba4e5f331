// Stand-in for Fabric Loader's launcher: finds the mods and runs the client through the Mixin transformer.
package net.fabricmc.loader.impl;

import com.google.gson.*;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.*;

public final class Knot extends ClassLoader {
    /** Every fabric.mod.json on the class path. */
    public static final List<JsonObject> MODS = new ArrayList<>();
    /** The JDK, the libraries and this loader come from the parent. */
    private static final List<String> SHARED = List.of("java", "com.sun.", "org.", "com.google.", "io.netty.", "net.fabricmc.loader.impl.");

    private static synchronized void setUp() throws IOException {
        if (!MODS.isEmpty()) return;
        for (URL url : Collections.list(Knot.class.getClassLoader().getResources("fabric.mod.json")))
            try (InputStream in = url.openStream()) {
                MODS.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : MODS)
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
        KnotMixinService.phases.accept(MixinEnvironment.Phase.DEFAULT);
    }

    private Knot() {
        super(Knot.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (SHARED.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type != null) return type;
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                byte[] bytes = KnotMixinService.transformer.transformClassBytes(name, name, in.readAllBytes());
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** Runs the client with the mods in a fresh loader, which becomes the thread's context loader. */
    public static void main(String[] args) throws Exception {
        setUp();
        Knot loader = new Knot();
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("net.minecraft.client.Minecraft").getMethod("run", String[].class).invoke(null, (Object) args);
    }
}
