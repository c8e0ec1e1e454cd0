package com.fenrevia.image.utility;

/**
 * Reads unsigned big-endian values from a source of bytes
 */
public interface DataReader {

    int getU8();

    int getU16();

    /**
     * Three bytes, most significant first: 01 02 03 reads as 0x010203.
     */
    int getU24();

    int getU32();

    void read(byte[] copyTo);

    void skip(int n);

    void moveTo(int pos);

    int getLength();

    void close();

    int getPosition();
}
