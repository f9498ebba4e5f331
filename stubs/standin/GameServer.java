// Stand-in for the game server: accepts its channels, prints each payload and hands stream keys to the ingest.
package standin;

import com.google.gson.*;
import com.renvebex.integrity.IntegrityPayload;

import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class GameServer {
    private final Set<String> channels = Set.of(System.getProperty("standin.channels", "aeza:integrity_v1").split(","));
    private final IngestServer ingest;
    private String keyHash;

    public GameServer(IngestServer ingest) { this.ingest = ingest; }
    public boolean accepts(Identifier channel) { return channels.contains(channel.toString()); }

    public void receive(CustomPacketPayload.Type<?> type, RegistryFriendlyByteBuf buffer) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().codec(type).decode(buffer);
        System.out.println("Server got " + payload);
        if (ingest == null || !(payload instanceof IntegrityPayload integrity)) return;
        JsonObject json = JsonParser.parseString(integrity.json()).getAsJsonObject();
        if (!json.get("kind").getAsString().equals("camera")) return;
        ingest.keys.remove(String.valueOf(keyHash));
        keyHash = json.get("camera").getAsBoolean() ? json.get("keyHash").getAsString() : null;
        if (keyHash != null) ingest.keys.add(keyHash);
    }
}
