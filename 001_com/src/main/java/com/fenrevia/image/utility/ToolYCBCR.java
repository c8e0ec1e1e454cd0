/*
 * Collects packed YCbCr pixels into an RGB BufferedImage and converts them in place when the image
 * is requested. set and setData fill the image's own int array with Y, Cb, Cr bytes.
 * getBufferedImage rewrites each entry as clamped RGB, so it belongs after all pixels are set and
 * should run only once.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * helper convert YCC to BufferedImage
 */
public class ToolYCBCR implements Tooler {

    private final int width;
    private final BufferedImage image;
    private final int[] pixels;
    
    public ToolYCBCR(int width, int height) {
        image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width = width;
    }
    
    @Override
    public void set(int x, int y, int v) {
        pixels[y*width+x] = v;
    }

    @Override
    public BufferedImage getBufferedImage() {
        
        for (int i = 0; i < pixels.length; i++) {
            final int p = pixels[i];
            // Y sits in bits 16 to 23, Cb in bits 8 to 15 and Cr in the low byte, as setData packs
            // them.
            int y = ((p >> 16) & 0xFF);
            int u = ((p >> 8) & 0xFF);
            int v = (p & 0xFF);

            /* YCbCr->RGB convert */
            y = (y << 8) + 128;
            u -= 128;
            v -= 128;
            // Worked example: Y=128 with Cb=Cr=128 gives y=32896 and zero chroma, so r, g and b
            // are each 32896>>8, which is 128, a mid grey.
            int r = (y + (359 * v)) >> 8;
            int g = (y - (88 * u) - (183 * v)) >> 8;
            int b = (y + (454 * u)) >> 8;
            
            /* simple clamp */
            r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
            g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
            b = (b < 0) ? 0 : ((b > 255) ? 255 : b);
            pixels[i] = (r << 16) | (g << 8) | b;
        }
        
        return image;
    }

    @Override
    public void setData(byte[] data) {
        int p=0;
        // Every 3 bytes form one pixel, and leftover bytes are ignored.
        final int count=data.length/3;
        for (int i=0;i<count;i++) {
            pixels[i] = ((data[p++]&0xFF) << 16) |
                    ((data[p++]&0xFF) << 8) | (data[p++]&0xFF);
        }
    }

    @Override
    public void setStrips(int y, byte[] data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
