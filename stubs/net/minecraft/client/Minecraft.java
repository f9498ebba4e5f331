// Stand-in for Minecraft's client: its state, a drawn window, and 20 ticks a second running the typed lines.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.brigadier.CommandDispatcher;

import java.io.*;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.*;
import net.minecraft.client.multiplayer.*;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;

import standin.*;

public class Minecraft {
    private static Minecraft instance;
    public Object player, level;
    public Screen screen;
    private final RenderTarget mainRenderTarget;
    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    private final CommandDispatcher<Object> commands = new CommandDispatcher<>();
    private final IngestServer ingest;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private int ticks;
    private boolean running = true;

    private Minecraft(int width, int height, IngestServer ingest) {
        this.mainRenderTarget = new RenderTarget(width, height);
        this.ingest = ingest;
        instance = this;
    }

    public static void run(String[] args) throws Exception {
        String frames = System.getProperty("standin.frames");
        Minecraft minecraft = new Minecraft(Integer.parseInt(args[1]), Integer.parseInt(args[2]), frames == null ? null
                : new IngestServer(URI.create(System.getProperty("integrity.ingest")).getPort(), Path.of(frames)));
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        ClientCommandRegistrationCallback.EVENT.invoker().register(minecraft.commands, null);
        minecraft.handle("connect " + args[0]);
        minecraft.loop();
        if (minecraft.ingest != null) minecraft.ingest.stop();
    }

    public static Minecraft getInstance() { return instance; }
    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return currentServer; }
    /**
     * Minecraft's version checks for a running integrated server; here singleplayer means a
     * connection with no server entry.
     */
    public boolean isSingleplayer() { return connection != null && currentServer == null; }
    /**
     * Always true here, while Minecraft's reports whether the game window has focus.
     */
    public boolean isWindowActive() { return true; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        // Screens are printed rather than drawn, and that printed text is how the test sees
        // prompts and menus.
        if (screen != null) System.out.println(screen);
    }

    private void loop() throws IOException, InterruptedException {
        for (long next = System.nanoTime(); running; next += 50_000_000L) {
            while (input.ready()) handle(input.readLine().trim());
            // A closed connection leaves the world, as the game does.
            if (connection != null && !connection.getConnection().isConnected()) connection = null;
            if (connection == null) player = level = currentServer = null;
            render(++ticks);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000L));
        }
    }

    private void handle(String line) {
        Packet<?> packet = switch (line) {
            case "swing" -> new ServerboundSwingPacket();
            case "use" -> new ServerboundUseItemOnPacket();
            case "dig" -> new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK);
            default -> null;
        };
        if (packet != null && connection != null) connection.send(packet);
        else if (screen instanceof ConfirmScreen confirm && line.matches("yes|no")) confirm.press(line.equals("yes"));
        else if (line.equals("menu")) setScreen(new Screen(Component.literal("Game Menu")));
        else if (line.endsWith("watch") && ingest != null) ingest.watching = line.equals("watch");
        else if (line.startsWith("/")) {
            try {
                commands.execute(line.substring(1));
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        } else if (line.matches("connect .+|singleplayer|disconnect|quit")) {
            if (connection != null) connection.getConnection().disconnect(Component.literal("Disconnected"));
            running = !line.equals("quit");
            // A singleplayer world has a connection to its own server but no server entry.
            if (line.matches("connect .+|singleplayer")) {
                connection = new ClientPacketListener(new Connection(new GameServer(ingest)));
                currentServer = line.equals("singleplayer") ? null : new ServerData(line.substring(8));
                player = level = new Object();
            }
        }
    }

    // Sky, ground and a square sun that moves with the ticks.
    private void render(int tick) {
        int width = mainRenderTarget.width, height = mainRenderTarget.height, size = height / 4 + 1, left = tick * 8 % width;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                mainRenderTarget.pixels[y * width + x] = y > height * 2 / 3 ? 0xFF3C8C2C
                        : x >= left && x < left + size && y >= height / 8 && y < height / 8 + size ? 0xFFF2D33C : 0xFF78A8FF;
    }
}
