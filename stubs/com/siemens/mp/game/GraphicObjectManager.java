/*
 * Stand-in for the Siemens phone API, written from the game's calls only: holds sprites and paints
 * them, in the order they were added, onto an image at an offset.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicObjectManager {
    private final Vector objects = new Vector();

    public void addObject(Sprite sprite) {
        objects.addElement(sprite);
    }

    public void deleteObject(Sprite sprite) {
        objects.removeElement(sprite);
    }

    public void paint(Image image, int x, int y) {
        Graphics g = image.getGraphics();
        for (int i = 0; i < objects.size(); i++) {
            ((Sprite) objects.elementAt(i)).paint(g, x, y);
        }
    }

    public void paint(ExtendedImage image, int x, int y) {
        paint(image.getImage(), x, y);
    }
}
