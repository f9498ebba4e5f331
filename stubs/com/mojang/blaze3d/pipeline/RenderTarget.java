// Stand-in for Minecraft's RenderTarget: the window's picture in ARGB.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public final int width, height;
    /**
     * Minecraft's keeps its picture on the GPU, not in an array.
     */
    public final int[] pixels;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }
}
