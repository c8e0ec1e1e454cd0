/*
 * Writes big-endian integers and raw bytes into a caller-supplied array of fixed size through one
 * cursor that each put advances. The array never grows, so writing past its end throws. seek can
 * move the cursor anywhere, and later puts then overwrite bytes already written.
 */
package com.fenrevia.image.utility;

public class WriterByteBig implements DataWriter {

    private int pos;
    final byte[] bytes;

    public WriterByteBig(byte[] data) {
        this.bytes = data;
    }

    @Override
    public void putU8(int x) {
        // The byte cast keeps only the low 8 bits of x, so 0x1FF is written as 0xFF.
        bytes[pos++] = (byte) x;
    }

    @Override
    public void putU16(int v) {
        bytes[pos++] = (byte) ((v>>8)&0xff);
        bytes[pos++] = (byte) (v&0xff);
    }

    @Override
    public void putU24(int v) {
        bytes[pos++] = (byte) ((v>>16)&0xff);
        bytes[pos++] = (byte) ((v>>8)&0xff);
        bytes[pos++] = (byte) (v&0xff);
    }

    @Override
    public void putU32(int v) {
        bytes[pos++] = (byte) ((v>>24)&0xff);
        bytes[pos++] = (byte) ((v>>16)&0xff);
        bytes[pos++] = (byte) ((v>>8)&0xff);
        bytes[pos++] = (byte) (v&0xff);
    }

    @Override
    public void putU64(long v) {
        // Example: the value 1 is written as seven zero bytes followed by 0x01.
        bytes[pos++] = (byte) ((v>>56)&0xff);
        bytes[pos++] = (byte) ((v>>48)&0xff);
        bytes[pos++] = (byte) ((v>>40)&0xff);
        bytes[pos++] = (byte) ((v>>32)&0xff);
        bytes[pos++] = (byte) ((v>>24)&0xff);
        bytes[pos++] = (byte) ((v>>16)&0xff);
        bytes[pos++] = (byte) ((v>>8)&0xff);
        bytes[pos++] = (byte) (v&0xff);
    }

    @Override
    public void write(byte[] copyTo) {
        // Copies the whole argument into the target array at the cursor, then moves the cursor
        // past it.
        System.arraycopy(copyTo,0,bytes,pos,copyTo.length);
        pos+=copyTo.length;
    }

    public void seek(int v){
        pos=v;
    }

    @Override
    public int getLength() {
        // Returns the array's capacity, not the number of bytes written; getPosition gives that
        // only if seek has not moved the cursor back.
        return bytes.length;
    }

    public int getPosition() {
        return pos;
    }

    @Override
    public void close() {
        //NOOP
    }

}
