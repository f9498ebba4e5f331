package com.renvebex.integrity;

import io.netty.buffer.*;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IntegrityPayloadTest {
    @Test
    void theJsonIsTheWholeBodyInUtf8UpTo16384Bytes() {
        String json = "ж".repeat(8192);
        ByteBuf body = Unpooled.buffer();
        IntegrityPayload.CODEC.encode(new RegistryFriendlyByteBuf(body), new IntegrityPayload(json));
        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), ByteBufUtil.getBytes(body));
        assertEquals(json, IntegrityPayload.CODEC.decode(new RegistryFriendlyByteBuf(body)).json());
        assertThrows(IllegalArgumentException.class, () -> IntegrityPayload.CODEC.encode(new RegistryFriendlyByteBuf(body), new IntegrityPayload(json + "a")));
        assertThrows(IllegalArgumentException.class, () -> IntegrityPayload.CODEC.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(new byte[16_385]))));
    }
}
