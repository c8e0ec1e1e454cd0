/*
 * Wraps a BufferedImage as a Swing Icon, drawn at the given position at its own size; a null image
 * gives a 0 by 0 icon that paints nothing.
 */
package com.fenrevia.utils.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import javax.swing.Icon;

/**
 * Shows an image as a Swing icon; no image paints nothing.
 */
public class IconiseImage implements Icon {

    private final BufferedImage image;

    public IconiseImage(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) {
            // The null observer is enough here because a BufferedImage is already fully in memory
            // when it is drawn.
            g.drawImage(image, x, y, null);
        }
    }

    @Override
    public int getIconWidth() {
        return image == null ? 0 : image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image == null ? 0 : image.getHeight();
    }
}
