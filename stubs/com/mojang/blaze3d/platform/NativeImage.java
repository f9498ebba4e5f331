// Stand-in for Minecraft's NativeImage: a copied picture in ARGB, freed by close.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * Keeps the given array; Minecraft's holds its pixels in native memory.
     */
    public NativeImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }

    @Override
    public void close() { pixels = null; }
}
