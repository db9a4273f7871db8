/*
 * Stand-in for the Siemens phone API, written from the game's calls only: a sprite of 1-bit frames
 * (rows of width/8 bytes, leftmost pixel in the high bit, 1 = black) stored one after the other,
 * with an optional mask of the same layout (1 = the pixel is drawn). GraphicObjectManager paints it.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private final byte[] pixels;
    private final int pixelOffset;
    private final byte[] mask;
    private final int maskOffset;
    private final int width;
    private final int height;
    private final Image[] frameImages;
    private int frame;
    private int x;
    private int y;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frames) {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.mask = mask;
        this.maskOffset = maskOffset;
        this.width = width;
        this.height = height;
        this.frameImages = new Image[frames];
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void paint(Graphics g, int offsetX, int offsetY) {
        if (frameImages[frame] == null) {
            int frameBytes = width * height / 8;
            frameImages[frame] = Image.createRGBImage(toArgb(pixels, pixelOffset + frame * frameBytes,
                    mask, maskOffset + frame * frameBytes, width, height), width, height, mask != null);
        }
        g.drawImage(frameImages[frame], x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /** Black and white ARGB pixels of 1-bit data; pixels whose mask bit is 0 are transparent. */
    static int[] toArgb(byte[] bits, int offset, byte[] mask, int maskOffset, int width, int height) {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int bit = 0x80 >> (i & 7);
            argb[i] = (bits[offset + i / 8] & bit) != 0 ? 0xFF000000 : 0xFFFFFFFF;
            if (mask != null && (mask[maskOffset + i / 8] & bit) == 0) {
                argb[i] = 0;
            }
        }
        return argb;
    }
}
