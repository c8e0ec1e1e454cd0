package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;

/**
 * Collects pixels of one colour space and hands them back as an RGB BufferedImage
 */
public interface Tooler {

    /**
     * v is a pixel in the tooler's own colour space, not RGB.
     */
    void set(int x, int y, int v);

    BufferedImage getBufferedImage();

    void setData(byte[] data);

    void setStrips(int y, byte[] data);
}
