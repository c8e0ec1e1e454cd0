package com.fenrevia.image.jpeg2000;

/**
 * Colour conversion for the enumerated colour spaces of a JPEG 2000 colour specification box
 */
public class EnumeratedSpace {

    /**
     * Converts one CMYK sample (each component 0 to 255) to a packed 0xRRGGBB value.
     */
    public int getRGB(int c, int m, int y, int k) {
        // The ink left after black: k=51 gives white=204, so c=0, m=255, y=0 packs to 0xCC00CC.
        final int white = 255 - k;
        final int r = (255 - c) * white / 255;
        final int g = (255 - m) * white / 255;
        final int b = (255 - y) * white / 255;
        // Each channel stays within one byte only while every input is in 0 to 255.
        return (r << 16) | (g << 8) | b;
    }
}
