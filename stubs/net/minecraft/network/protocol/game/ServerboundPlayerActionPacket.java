// Stand-in for Minecraft's ServerboundPlayerActionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action getAction) implements Packet<Object> {
    public enum Action {
        START_DESTROY_BLOCK
    }
}
