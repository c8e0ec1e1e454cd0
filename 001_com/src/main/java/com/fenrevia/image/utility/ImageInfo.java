/*
 * Turns a BufferedImage into one packed byte array plus its width, height, component count and
 * bits per sample. The switch on the image type picks a converter or takes the raster's byte array
 * as it is. Three-component output is always in B, G, R order and four-component output in A, B,
 * G, R order. For an image type the switch does not list, pBytes stays null and the defaults of 3
 * components and 24 bits remain.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;

public class ImageInfo {

    public byte[] pBytes;
    public int iw;
    public int ih;
    /**
     * The defaults describe 3-byte colour and are kept for TYPE_3BYTE_BGR and for any image type
     * the switch does not handle.
     */
    public int nComp = 3;
    public int bps = 24;

    public static ImageInfo getImageInfoWithBytes(BufferedImage image) {

        ImageInfo info = new ImageInfo();
        info.iw = image.getWidth();
        info.ih = image.getHeight();

        // Every converter assumes the data buffer holds exactly width times height pixels with no
        // row padding.
        final int dim = info.iw*info.ih;

        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                setRGB(image,info,dim);
                break;
            case BufferedImage.TYPE_INT_BGR:
                setBGR(image,info,dim);
                break;
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                setARGB(image,info,dim);
                break;
            case BufferedImage.TYPE_BYTE_INDEXED:
                setIndexed(image,info,dim);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                info.nComp = 1;
                info.bps = 8;
                // The raster's own backing array is returned, not a copy, so writing to pBytes
                // changes the image.
                info.pBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                info.pBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                info.nComp = 4;
                info.bps = 32;
                info.pBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                setGray(image,info,dim);
                break;
        }

        return info;
    }

    private static void setBGR(BufferedImage image, ImageInfo info, int dim) {
        info.nComp = 3;
        info.bps = 24;
        int pos=0;
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        info.pBytes = new byte[dim*3];
        // Each int holds 0x00BBGGRR; its three colour bytes are copied highest first, B, G, R, as
        // setRGB gives them.
        for (int i = 0; i < dim; i++) {
            final int pix = pixels[i];
            info.pBytes[pos++] = (byte) ((pix >> 16) & 0xFF);
            info.pBytes[pos++] = (byte) ((pix >> 8) & 0xFF);
            info.pBytes[pos++] = (byte) (pix & 0xFF);
        }
    }

    private static void setARGB(BufferedImage image,ImageInfo info, int dim) {
        info.nComp = 4;
        info.bps = 32;
        int pos = 0;
        // Each int is 0xAARRGGBB; the bytes are written as A, then B, G, R, which matches the
        // 4-byte ABGR layout used by the byte cases.
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        info.pBytes = new byte[dim * 4];
        for (int i = 0; i < dim; i++) {
            final int pix = pixels[i];
            info.pBytes[pos++] = (byte) ((pix >> 24) & 0xFF);
            info.pBytes[pos++] = (byte) (pix & 0xFF);
            info.pBytes[pos++] = (byte) ((pix >> 8) & 0xFF);
            info.pBytes[pos++] = (byte) ((pix >> 16) & 0xFF);
        }
    }

    private static void setGray(BufferedImage image,ImageInfo info, int dim){
        // Reduces 16-bit grey to 8 bits by keeping only the high byte: 0x1234 becomes 0x12.
        final short[] sPixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        info.nComp = 1;
        info.bps = 8;
        info.pBytes = new byte[dim];
        int pos=0;
        for(int i=0;i<dim;i++){
            final int pix=sPixels[i] & 0xFFFF;
            info.pBytes[pos++]=(byte)((pix>>8)&0xFF);
        }
    }

    private static void setIndexed(BufferedImage image,ImageInfo info, int dim){
        // A 256-entry table covers every possible byte index; getRGBs fills only as many entries
        // as the colour model has, and the rest stay 0.
        final int[] argb=new int[256];
        info.nComp = 4;
        info.bps = 32;
        final IndexColorModel icm = (IndexColorModel) image.getColorModel();
        icm.getRGBs(argb);
        info.pBytes = new byte[dim*4];
        int pos=0;
        final byte[] temp=((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for(int i=0;i<dim;i++){
            // The & 0xFF turns the signed byte into an index from 0 to 255 before the palette
            // lookup.
            final int pix=argb[temp[i] & 0xFF];
            info.pBytes[pos++] = (byte)((pix >> 24) & 0xFF);
            info.pBytes[pos++] = (byte)(pix & 0xFF);
            info.pBytes[pos++] = (byte)((pix >> 8) & 0xFF);
            info.pBytes[pos++] = (byte)((pix >> 16) & 0xFF);
        }
    }

    private static void setRGB(BufferedImage image,ImageInfo info, int dim){
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int pos=0;
        info.pBytes = new byte[dim * 3];
        for (int i = 0; i < dim; i++) {
            final int pix = pixels[i];
            // Each int is 0x00RRGGBB; writing the low byte first gives B, G, R, the same order as
            // TYPE_3BYTE_BGR data.
            info.pBytes[pos++]=(byte) (pix & 0xFF);
            info.pBytes[pos++] = (byte) ((pix >> 8) & 0xFF);
            info.pBytes[pos++] = (byte) ((pix >> 16) & 0xFF);
        }
    }

    @Override
    public String toString() {
        return "ImageInfo{" +
                "iw=" + iw +
                ", ih=" + ih +
                ", nComp=" + nComp +
                ", bps=" + bps +
                '}';
    }
}
