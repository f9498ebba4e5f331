package com.renvebex.integrity;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The JSON is the payload's whole body as raw UTF-8 bytes, with no length prefix.
 */
public record IntegrityPayload(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<IntegrityPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("aeza", "integrity_v1"));

    public static final StreamCodec<RegistryFriendlyByteBuf, IntegrityPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public IntegrityPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Takes every remaining readable byte, so nothing may follow the string.
                    int size = buffer.readableBytes();
                    // The same 16,384-byte cap applies on encode. It counts UTF-8 bytes, not
                    // characters, so non-ASCII text reaches it sooner.
                    if (size > 16_384) {
                        throw new IllegalArgumentException("Integrity payload too large");
                    }
                    return new IntegrityPayload(buffer.readCharSequence(size, StandardCharsets.UTF_8).toString());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, IntegrityPayload payload) {
                    byte[] bytes = payload.json().getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > 16_384) {
                        throw new IllegalArgumentException("Integrity payload too large");
                    }
                    buffer.writeBytes(bytes);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
