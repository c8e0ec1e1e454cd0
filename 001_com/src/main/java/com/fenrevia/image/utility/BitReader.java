/*
 * Reads big-endian bit fields of a chosen width from a byte array, pulling whole bytes into an int
 * buffer only when too few bits are left; there is no end-of-data check, so reading past the array
 * throws.
 */
package com.fenrevia.image.utility;

/**
 * Helper to read bits from a byte array
 */
public class BitReader{

    private int pos;
    private final byte[] data;

    private int bufferSize;
    private int buffer;

    public BitReader(byte[] data) {
        this.data=data;
    }

    public int readBits(int lenToRead)
    {
        while (bufferSize < lenToRead)
        {
            buffer = buffer << 8 | (data[pos++] & 0xff);
            bufferSize += 8;
        }
        // Example: on the byte 0xB4, readBits(3) keeps 5 bits buffered and returns 5, then
        // readBits(5) returns 20.
        bufferSize -= lenToRead;
        return (buffer >>> bufferSize) & ((1 << lenToRead) - 1);
    }
}
