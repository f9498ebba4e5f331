// Stand-in for Minecraft's ClientPacketListener.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    public ClientPacketListener(Connection connection) {
        super(connection);
    }

    public Connection getConnection() { return connection; }
}
