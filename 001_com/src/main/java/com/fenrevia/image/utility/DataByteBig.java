/*
 * Reads big-endian unsigned values from a byte array through one cursor that every get, read and
 * skip advances. moveTo and skip set the cursor without range checks, so an out-of-range position
 * only fails on the next read.
 */
package com.fenrevia.image.utility;

/**
 * Implementation of DataReader for byte arrays
 */
public class DataByteBig implements DataReader {

    private int pos;
    private final byte[] data;

    public DataByteBig(byte[] data){
        this.data=data;
        pos=0;
    }

    @Override
    public int getU8() {
        return data[pos++] & 0xFF;
    }

    @Override
    public int getU16() {
        // Java evaluates operands left to right, so the byte read first becomes the high byte.
        return ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
    }

    @Override
    public int getU24() {
        return ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
    }

    @Override
    public int getU32() {
        // When the first byte is 0x80 or above, the result is negative as an int.
        return ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) |
                ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
    }

    @Override
    public void read(byte[] copyTo) {
        // Copies exactly copyTo.length bytes from the cursor and throws if fewer remain.
        System.arraycopy(data, pos, copyTo, 0, copyTo.length);
        pos+=copyTo.length;
    }

    @Override
    public void skip(int n) {
        pos+=n;
    }

    @Override
    public void moveTo(int pos) {
        this.pos=pos;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @Override
    public void close() {
        //NOOP
    }

    @Override
    public int getPosition() {
        return pos;
    }
}
