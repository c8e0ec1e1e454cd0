package com.fenrevia.image.jpeg2000.data;

/**
 * Coefficients of one resolution level for the inverse wavelet transform, in row-major order
 */
public class SubbandCoefficient {

    public int width, height;

    /**
     * Holds width * height values; a value sits at row * width + column.
     */
    public float[] floatItems;
}
