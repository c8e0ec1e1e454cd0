/*
 * Packs bits and bytes big-endian, most significant bit first, into a byte array that grows as
 * needed. Single bits go into an int buffer; each time 8 bits are complete, stuff appends them.
 * getBytes pads any partial last byte with zero bits and returns a trimmed copy.
 */
package com.fenrevia.image.utility;

/**
 * Helper to write bits to a byte array
 */
public class BitWriter {

    private int buffer;
    private int bitCount;
    private int bytePos;
    private byte[] data;

    public BitWriter() {
        data=new byte[16];
        buffer = 0;
        bitCount = 0;
        bytePos = 0;
    }

    public void putBit(int bit)
    {
        // Only the low bit of the argument is used. The buffer is never cleared, because the byte
        // cast in stuff keeps just the newest 8 bits.
        buffer = buffer << 1 | (bit & 0x01);
        ++bitCount;
        if (bitCount == 8) {
            bitCount = 0;
            stuff(buffer);
        }
    }

    /**
     * Writes the low nb bits of v, highest first; for example, v=5 and nb=3 emits 1, 0, 1.
     */
    public void putNBit(int v, int nb)
    {
        for(int i=nb;i>0;--i)
            putBit(v >> (i-1));
    }

    public void putU8(int b)
    {
        // When no partial byte is pending, the byte is appended directly; otherwise its 8 bits are
        // pushed one at a time so they continue the unaligned stream.
        if(bitCount == 0)
            stuff(b);
        else {
            for (int j = 7; j >= 0; --j) {
                putBit(b >> j);
            }
        }
    }

    public void putU16(int value)
    {
        putU8((value >> 8) & 0xFF);
        putU8(value & 0xFF);
    }

    public void putU32(int value)
    {
        putU8((value >> 24) & 0xFF);
        putU8((value >> 16) & 0xFF);
        putU8((value >> 8) & 0xFF);
        putU8((value) & 0xFF);
    }

    private void stuff(int v)
    {
        // Doubles the array when it is full, so appends stay cheap; the byte cast drops any bits
        // above the low 8.
        if(bytePos >= data.length) {
            byte[] temp = new byte[data.length << 1];
            System.arraycopy(data, 0, temp, 0, bytePos);
            data = temp;
        }
        data[bytePos++] = (byte) v;
    }

    public byte[] getBytes() {
        if (bitCount > 0) {
            // Left-aligns the pending bits with zero fill: three pending bits 101 become 10100000.
            stuff(buffer <<= 8 - bitCount);
            bitCount = 0;
        }

        byte[] result = new byte[bytePos];
        System.arraycopy(data, 0, result, 0, bytePos);
        return result;
    }

}
