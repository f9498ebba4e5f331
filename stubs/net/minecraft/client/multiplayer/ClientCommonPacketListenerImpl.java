// Stand-in for Minecraft's ClientCommonPacketListenerImpl.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public abstract class ClientCommonPacketListenerImpl {
    protected final Connection connection;

    protected ClientCommonPacketListenerImpl(Connection connection) { this.connection = connection; }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
