// Stand-in for Minecraft's Screenshot: copies the render target.
package net.minecraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.Consumer;

public class Screenshot {
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        // Calls back at once, while Minecraft's calls back only when the GPU copy completes.
        callback.accept(new NativeImage(target.width, target.height, target.pixels.clone()));
    }
}
