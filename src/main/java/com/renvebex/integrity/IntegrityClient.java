package com.renvebex.integrity;

import com.google.gson.Gson;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;

/**
 * Asks for monitoring consent on the listed servers. It then reports the mod list and 5-second
 * action counts over the custom payload and drives GameStream.
 */
public final class IntegrityClient implements ClientModInitializer {
    private static final Gson JSON = new Gson();
    private static final String POLICY_TEXT = "В Minecraft запрещены нагота, расистская символика и другой контент, нарушающий правила сервера, в том числе в постройках, скинах, на табличках и в чате.\n\nМониторинг обязателен для игры на этом сервере и ограничен Minecraft.\n\nКоманда /securitycheck отключает мониторинг, но при этом вы будете отключены от сервера. Это не бан.";
    /**
     * The address is compared lowercased, so a port form matches only as listed.
     */
    private static final Set<String> SERVERS = Set.of("203.0.113.10", "203.0.113.10:25565", "127.0.0.1:25589", "localhost:25589");

    /**
     * Compared by identity, so any change of connection resets all per-connection state.
     */
    private static Object connection;
    private static boolean asked, consent;
    private static long sequence, started, lastSend;
    private static int swings, uses, digs;
    private static String session;

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.serverboundPlay().register(IntegrityPayload.TYPE, IntegrityPayload.CODEC);
        ClientTickEvents.END_CLIENT_TICK.register(IntegrityClient::tick);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("securitycheck")
                        .executes(context -> {
                            disableMonitoringAndLeave();
                            return 1;
                        })));
    }

    private static void disableMonitoringAndLeave() {
        GameStream.stop();
        // The camera-off message goes only if consent was given, and it is sent before the
        // disconnect while the channel still exists.
        if (consent && Minecraft.getInstance().getConnection() != null) sendCamera(false, "");
        ClientPacketListener network = Minecraft.getInstance().getConnection();
        if (network != null) network.getConnection().disconnect(Component.literal("Мониторинг отключён. Соединение с сервером завершено. Это не бан."));
    }

    private static void reset(Object newConnection) {
        GameStream.stop();
        connection = newConnection;
        asked = consent = false;
        sequence = swings = uses = digs = 0;
        started = lastSend = System.nanoTime();
        // Each connection gets a fresh random session id, and seq restarts at 0.
        session = UUID.randomUUID().toString();
    }

    private static void tick(Minecraft minecraft) {
        if (connection != minecraft.getConnection()) reset(minecraft.getConnection());
        if (connection == null || minecraft.player == null || minecraft.level == null || minecraft.isSingleplayer()) return;
        ServerData server = minecraft.getCurrentServer();
        // No server, or an unlisted one, stops the stream but keeps the per-connection state.
        if (server == null || !SERVERS.contains(server.ip.toLowerCase(Locale.ROOT))) {
            GameStream.stop();
            return;
        }
        // Nothing is asked until the server accepts this payload channel.
        if (!ClientPlayNetworking.canSend(IntegrityPayload.TYPE)) return;
        // The prompt is shown once per connection and waits until no other screen is open.
        if (!asked && minecraft.screen == null) {
            asked = true;
            Object owner = connection;
            minecraft.setScreen(new ConfirmScreen(answer -> {
                // Ignore answers that arrive after the connection changed.
                if (connection != owner) return;
                consent = answer;
                // The metrics window restarts at the answer, so the first report excludes time
                // spent before consent.
                started = lastSend = System.nanoTime();
                minecraft.setScreen(null);
                if (consent) {
                    sendInventory();
                    // The session must exist before review consent is set, because
                    // setReviewConsent ignores a missing session.
                    sendCamera(true, GameStream.start());
                    GameStream.setReviewConsent(true);
                } else {
                    disableMonitoringAndLeave();
                }
            }, Component.empty(),
                    Component.literal(POLICY_TEXT),
                    Component.literal("Разрешить"), Component.literal("Отключиться")));
        }
        GameStream.tick(minecraft);
        if (consent && System.nanoTime() - lastSend >= 5_000_000_000L) {
            long now = System.nanoTime();
            Map<String, Object> message = base("metrics");
            // elapsedMs is never 0, even if ticks fall within the same millisecond.
            message.put("elapsedMs", Math.max(1L, (now - lastSend) / 1_000_000L));
            message.put("swings", swings);
            message.put("uses", uses);
            message.put("digs", digs);
            message.put("camera", false);
            swings = uses = digs = 0;
            lastSend = now;
            ClientPlayNetworking.send(new IntegrityPayload(JSON.toJson(message)));
        }
    }

    private static Map<String, Object> base(String kind) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("v", 1);
        map.put("kind", kind);
        map.put("session", session);
        // seq is shared by all message kinds and advances once per message.
        map.put("seq", sequence++);
        return map;
    }

    private static void sendCamera(boolean allowed, String keyHash) {
        Map<String, Object> message = base("camera");
        message.put("camera", allowed);
        message.put("keyHash", keyHash);
        ClientPlayNetworking.send(new IntegrityPayload(JSON.toJson(message)));
    }

    private static void sendInventory() {
        List<Map<String, String>> mods = FabricLoader.getInstance().getAllMods().stream().map(mod -> Map.of(
                "id", mod.getMetadata().getId(), "version", mod.getMetadata().getVersion().getFriendlyString()))
                .sorted(Comparator.comparing(mod -> mod.get("id"))).toList();
        Map<String, Object> message = base("hello");
        // The list is sorted by id, so the cut at 96 entries is deterministic. truncated flags
        // that more mods exist.
        message.put("mods", mods.stream().limit(96).toList());
        message.put("truncated", mods.size() > 96);
        message.put("camera", false);
        ClientPlayNetworking.send(new IntegrityPayload(JSON.toJson(message)));
    }

    /**
     * Counts serverbound swing, use-on-block and dig-start packets only after consent. Each
     * counter stops at 100,000.
     */
    public static void observe(Packet<?> packet) {
        if (!consent || connection == null) return;
        if (packet instanceof ServerboundSwingPacket) swings = Math.min(100_000, swings + 1);
        if (packet instanceof ServerboundUseItemOnPacket) uses = Math.min(100_000, uses + 1);
        if (packet instanceof ServerboundPlayerActionPacket action && action.getAction() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK)
            digs = Math.min(100_000, digs + 1);
    }
}
