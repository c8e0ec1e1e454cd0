package com.fenrevia.image.utility;

/**
 * Writes big-endian values to a destination of bytes
 */
public interface DataWriter {

    void putU8(int v);

    void putU16(int v);

    void putU24(int v);

    void putU32(int v);

    /**
     * Takes a long because eight bytes do not fit in an int.
     */
    void putU64(long v);

    void write(byte[] data);

    int getLength();

    void close();
}
