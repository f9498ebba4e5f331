package com.renvebex.integrity.mixin;

import com.renvebex.integrity.IntegrityClient;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * IntegrityClient - Mixin de Pacotes.
 *
 * Intercepta {@code ClientCommonPacketListenerImpl#send(Packet)} e
 * repassa cada pacote enviado pelo cliente ao {@link IntegrityClient}.
 *
 * Este mixin so OBSERVA - nunca cancela e nunca modifica o pacote.
 */
@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class PacketMixin {

    /**
     * At HEAD, every packet is seen before send runs. Without cancellable=true, the callback
     * cannot stop the send.
     */
    @Inject(method = "send", at = @At("HEAD"))
    private void integrity$observe(Packet<?> packet, CallbackInfo ci) {
        // An exception thrown here leaves send, so the rest of send does not run.
        IntegrityClient.observe(packet);
    }

}
