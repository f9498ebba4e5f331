// Stand-in for Minecraft's Connection: encodes payloads for the game server stand-in.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import standin.GameServer;

public class Connection {
    public final GameServer server;
    private boolean connected = true;

    public Connection(GameServer server) { this.server = server; }

    public void send(Packet<?> packet) {
        if (!connected || !(packet instanceof ServerboundCustomPayloadPacket custom)) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        PayloadTypeRegistry.serverboundPlay().codec(custom.payload().type()).encode(buffer, custom.payload());
        server.receive(custom.payload().type(), buffer);
    }

    public boolean isConnected() { return connected; }

    public void disconnect(Component reason) {
        if (connected) System.out.println("Disconnected: " + reason);
        connected = false;
    }
}
