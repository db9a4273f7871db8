/*
 * Stand-in for the Siemens phone API, written from the game's calls only: a mutable image that takes
 * 1-bit pixel data and can be drawn straight onto the phone's screen, which in MicroEmulator is the
 * display image that the canvas paints into.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage {
    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /** Color 0 is white, any other black. */
    public void clear(byte color) {
        Graphics g = image.getGraphics();
        g.setColor(color == 0 ? 0xFFFFFF : 0x000000);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        image.getGraphics().drawImage(Image.createRGBImage(Sprite.toArgb(pixels, 0, null, 0, width, height),
                width, height, false), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void blitToScreen(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Image screen = display.getDisplayImage();
        if (screen != null) { // none before the emulator's first paint
            Rectangle canvas = display.getDisplayPaintable();
            screen.getGraphics().drawImage(image, canvas.x + x, canvas.y + y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
