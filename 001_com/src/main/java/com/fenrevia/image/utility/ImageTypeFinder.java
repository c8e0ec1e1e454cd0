/*
 * Identifies an image format by testing fixed signature bytes at the start of the data, with one
 * static test per format. Each test stands alone, so the caller chooses the order. Seven of the
 * nine tests index fixed positions without checking length and throw on an array that is too
 * short; isDicom checks length first, and isWebp reads the whole array as a string.
 */
package com.fenrevia.image.utility;

public class ImageTypeFinder {

    public static boolean isPNG(byte[] data) {

        // All eight bytes must match, so the array needs at least 8 bytes.
        final byte[] pngMark = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

        for (int i = 0; i < pngMark.length; i++) {
            if (data[i] != pngMark[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTiff(byte[] data)
    {
        // The two byte-order marks, II and MM, are both accepted.
        return (data[0]==(byte)'I' && data[1]==(byte)'I') || (data[0]==(byte)'M' && data[1]==(byte)'M');
    }

    public static boolean isJpeg(byte[] data) {
        return ((data[0] & 0xFF) == 255 && (data[1] & 0xFF) == 216);
    }

    public static boolean isJpeg2000(byte[] data) {
        // code stream
        if((data[0] & 0xFF) == 255 && (data[1] & 0xFF) == 79){
            return true;
        }

        // signature box
        final DataByteBig buff = new DataByteBig(data);
        final int signLen = buff.getU32();
        final int signType = buff.getU32();
        return signLen == 12 && signType == 1783636000;
    }

    public static boolean isGif(byte[] data) {
        return (data[0] == (byte)'G' && data[1] == (byte)'I' && data[2] == (byte)'F' && data[3] == (byte)'8' &&
                (data[4] == (byte)'7' | data[4] == (byte)'9') && data[5] == (byte)'a');
    }

    public static boolean isPsd(byte[] data) {
        final DataByteBig buff = new DataByteBig(data);
        final int signLen = buff.getU32();
        return signLen == 943870035;
    }
    
    public static boolean isWebp(byte[] data) {
        final String str = new String(data);
        return str.startsWith("RIFF") && str.contains("WEBP");
    }

    public static boolean isBmp(byte[] data) {
        final int TYPE_BM = 0x4D42; //Basic check for 'BM' marker
        // The first byte is taken as the low byte, so the value is compared little-endian.
        final int type = (data[0] & 0xFF) | (data[1] & 0xFF) << 8; //Work out what the type is
        return type == TYPE_BM;
    }

    public static boolean isDicom(byte[] data) {
        // The length check comes first, so short arrays return false instead of throwing; the
        // marker sits at offset 128.
        return data.length > 132 && data[128] == 68 && data[129] == 73 && data[130] == 67 && data[131] == 77;
    }
    
}
