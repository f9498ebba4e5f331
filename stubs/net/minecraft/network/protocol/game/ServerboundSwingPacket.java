// Stand-in for Minecraft's ServerboundSwingPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundSwingPacket implements Packet<Object> {
}
