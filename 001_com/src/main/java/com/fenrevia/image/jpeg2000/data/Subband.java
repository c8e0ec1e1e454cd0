package com.fenrevia.image.jpeg2000.data;

/**
 * One subband of the forward wavelet transform: its origin, size, type (0 LL, 1 LH, 2 HL, 3 HH)
 * and its samples in row-major order
 */
public class Subband {

    public int x, y, width, height, type;

    /**
     * Holds width * height samples; a sample sits at row * width + column.
     */
    public float[] floats;
}
