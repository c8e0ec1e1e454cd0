package com.fenrevia.image.utility;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class ImageUtilityTest {

    private static byte[] head(int... b) {
        // The 140 zero-filled bytes reach past every marker checked here, including the DICOM one
        // at offsets 128 to 131.
        byte[] d = new byte[140];
        for (int i = 0; i < b.length; i++) d[i] = (byte) b[i];
        return d;
    }

    @Test
    public void findsEachFormatFromItsHeader() {
        assertTrue(ImageTypeFinder.isPNG(head(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)));
        assertFalse(ImageTypeFinder.isPNG(head(0x89, 'P', 'N', 'X')));
        assertTrue(ImageTypeFinder.isTiff(head('I', 'I', 42, 0)));
        assertTrue(ImageTypeFinder.isTiff(head('M', 'M', 0, 42)));
        assertTrue(ImageTypeFinder.isJpeg(head(0xFF, 0xD8, 0xFF)));
        assertTrue(ImageTypeFinder.isJpeg2000(head(0xFF, 0x4F, 0xFF, 0x51)));
        assertTrue(ImageTypeFinder.isJpeg2000(head(0, 0, 0, 12, 'j', 'P', ' ', ' ')));
        assertTrue(ImageTypeFinder.isGif(head('G', 'I', 'F', '8', '9', 'a')));
        assertTrue(ImageTypeFinder.isPsd(head('8', 'B', 'P', 'S')));
        assertTrue(ImageTypeFinder.isWebp(head('R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P')));
        assertTrue(ImageTypeFinder.isBmp(head('B', 'M')));
        byte[] dicom = head();
        // DICOM puts its marker after a 128-byte preamble.
        dicom[128] = 'D'; dicom[129] = 'I'; dicom[130] = 'C'; dicom[131] = 'M';
        assertTrue(ImageTypeFinder.isDicom(dicom));
        // A buffer too short to hold the marker must give false rather than throw.
        assertFalse(ImageTypeFinder.isDicom(new byte[10]));
        assertFalse(ImageTypeFinder.isJpeg(head('B', 'M')));
    }

    @Test
    public void cmykToRgb() {
        ToolCMYK tool = new ToolCMYK(4, 1);
        // white, full cyan, full black, half cyan
        tool.setData(new byte[]{0, 0, 0, 0, (byte) 255, 0, 0, 0, 0, 0, 0, (byte) 255, (byte) 128, 0, 0, 0});
        BufferedImage img = tool.getBufferedImage();
        assertEquals(0xFFFFFF, img.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x00FFFF, img.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(0x000000, img.getRGB(2, 0) & 0xFFFFFF);
        // Half cyan at 128 leaves red at 255 - 128 = 127, which is 0x7F. Green and blue stay full.
        assertEquals(0x7FFFFF, img.getRGB(3, 0) & 0xFFFFFF);
    }

    @Test
    public void ycbcrToRgb() {
        ToolYCBCR tool = new ToolYCBCR(2, 1);
        // mid grey, then a saturated red (Y 76, Cb 85, Cr 255)
        tool.setData(new byte[]{(byte) 128, (byte) 128, (byte) 128, 76, 85, (byte) 255});
        BufferedImage img = tool.getBufferedImage();
        // Cb and Cr at 128 carry no colour, so a Y of 128 gives grey 0x80 in each channel.
        assertEquals(0x808080, img.getRGB(0, 0) & 0xFFFFFF);
        int red = img.getRGB(1, 0);
        // The conversion rounds, so red is only checked to within 5 of full and green and blue to
        // within 5 of zero.
        assertTrue(((red >> 16) & 0xFF) > 250 && ((red >> 8) & 0xFF) < 5 && (red & 0xFF) < 5);
    }

    @Test
    public void bitsRoundTrip() {
        BitWriter w = new BitWriter();
        // Three bits first, so everything after is off byte alignment. The total is 3+8+16+32+1 =
        // 60 bits, padded to 8 bytes.
        w.putNBit(5, 3);
        w.putU8(0xA7);
        w.putU16(0x1234);
        w.putU32(0xCAFEBABE);
        w.putBit(1);
        BitReader r = new BitReader(w.getBytes());
        assertEquals(5, r.readBits(3));
        assertEquals(0xA7, r.readBits(8));
        assertEquals(0x1234, r.readBits(16));
        // The 32-bit value is read back as two halves, high half first.
        assertEquals(0xCAFE, r.readBits(16));
        assertEquals(0xBABE, r.readBits(16));
        assertEquals(1, r.readBits(1));
        // The last four bits are the zero padding of the final byte.
        assertEquals(0, r.readBits(4));
    }

    @Test
    public void bytesRoundTrip() {
        // The writes take 1+2+3+4+8+2 = 20 bytes, so two bytes of the buffer stay unwritten.
        byte[] buf = new byte[22];
        WriterByteBig w = new WriterByteBig(buf);
        w.putU8(0xFE);
        w.putU16(0xBEEF);
        w.putU24(0x123456);
        w.putU32(0x89ABCDEF);
        w.putU64(0x0102030405060708L);
        w.write(new byte[]{9, 10});
        assertEquals(20, w.getPosition());
        DataReader r = new DataByteBig(buf);
        assertEquals(0xFE, r.getU8());
        assertEquals(0xBEEF, r.getU16());
        assertEquals(0x123456, r.getU24());
        assertEquals(0x89ABCDEF, r.getU32());
        // The first four bytes of the 64-bit value, read big-endian, give 0x01020304. The other
        // four are skipped.
        assertEquals(0x01020304, r.getU32());
        r.skip(4);
        byte[] tail = new byte[2];
        r.read(tail);
        assertArrayEquals(new byte[]{9, 10}, tail);
        assertEquals(20, r.getPosition());
    }

    @Test
    public void imageInfoGivesRawBytes() {
        BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, 0x112233);
        ImageInfo info = ImageInfo.getImageInfoWithBytes(rgb);
        assertEquals(3, info.nComp);
        assertEquals(24, info.bps);
        // A TYPE_INT_RGB pixel 0x112233 comes out as the bytes 33 22 11. The unset second pixel
        // gives three zeros.
        assertArrayEquals(new byte[]{0x33, 0x22, 0x11, 0, 0, 0}, info.pBytes);

        BufferedImage bgr = new BufferedImage(2, 1, BufferedImage.TYPE_INT_BGR);
        bgr.setRGB(0, 0, 0x112233);
        info = ImageInfo.getImageInfoWithBytes(bgr);
        assertEquals(3, info.nComp);
        // The BGR image gives the same byte order as the RGB one.
        assertArrayEquals(new byte[]{0x33, 0x22, 0x11, 0, 0, 0}, info.pBytes);

        BufferedImage gray = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
        info = ImageInfo.getImageInfoWithBytes(gray);
        assertEquals(1, info.nComp);
        // A 3 by 2 grey image has one byte per pixel, which makes 6.
        assertEquals(6, info.pBytes.length);
    }
}
