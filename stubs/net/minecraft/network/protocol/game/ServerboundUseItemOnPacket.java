// Stand-in for Minecraft's ServerboundUseItemOnPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundUseItemOnPacket implements Packet<Object> {
}
