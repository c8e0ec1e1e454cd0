/*
 * Collects packed CMYK pixels into an RGB BufferedImage and converts them in place when the image
 * is requested. Pixels arrive through set or setData, which fill the image's own int array.
 * getBufferedImage then rewrites each entry as RGB, so it should be called once, after all pixels
 * are set. setStrips is not supported.
 */
package com.fenrevia.image.utility;

import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * helper for converting CMYK to BufferedImage
 */
public class ToolCMYK implements Tooler {

    private final int width;
    private final BufferedImage image;
    private final int[] pixels;
    
    public ToolCMYK(int width, int height) {
        image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        // pixels is the image's backing array, so storing values here writes directly into the
        // image.
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width = width;
    }
    
    @Override
    public void set(int x, int y, int v) {
        // v is stored as it is: C, M, Y, K packed from the high byte to the low byte, not yet RGB.
        pixels[y*width+x] = v;
    }

    @Override
    public BufferedImage getBufferedImage() {
        final EnumeratedSpace space=new EnumeratedSpace();
        for (int i = 0; i < pixels.length; i++) {
            final int p = pixels[i];
            // The unsigned shift keeps cyan between 0 and 255 even when the top bit is set.
            final int cyan = p >>> 24;
            final int magenta = (p >> 16) & 0xFF;
            final int yellow = (p >> 8) & 0xFF;
            final int black = p & 0xFF;
            pixels[i] = space.getRGB(cyan, magenta, yellow, black);
        }
        return image;
    }

    @Override
    public void setData(byte[] data) {
        int p=0;
        // Every 4 bytes make one pixel, and trailing bytes beyond a multiple of 4 are ignored;
        // more pixels than the image holds would throw.
        final int count=data.length/4;
        for (int i=0; i<count; i++) {
            pixels[i] = ((data[p++]&0xFF) << 24) | ((data[p++]&0xFF) << 16) |
                    ((data[p++]&0xFF) << 8) | (data[p++]&0xFF);
        }
    }

    @Override
    public void setStrips(int y, byte[] data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
