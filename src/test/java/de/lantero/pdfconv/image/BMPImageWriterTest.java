/*
 * Writes a 40 by 20 image, dark red on its left half and white on its right, through
 * BMPImageWriter, then reads the file back with ImageIO. The checks are that the file is one bit
 * per pixel, that the red half came out black and that the white half stayed white.
 */
package de.lantero.pdfconv.image;

import static org.junit.Assert.*;

import de.lantero.pdfconv.config.ImageConfig;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BMPImageWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesABilevelBmp() throws Exception {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 20);
        g.setColor(new Color(200, 30, 30));
        g.fillRect(0, 0, 20, 20);
        g.dispose();
        // saveImage is given the name without an extension, and the file it writes is read back as
        // name.bmp.
        String name = new File(tmp.getRoot(), "page1").getPath();
        assertTrue(new BMPImageWriter().saveImage(name, img, new ImageConfig()));

        BufferedImage back = ImageIO.read(new File(name + ".bmp"));
        assertEquals(40, back.getWidth());
        // A pixel size of 1 leaves two colours, so every pixel is black or white.
        assertEquals(1, back.getColorModel().getPixelSize());
        assertEquals(0x000000, back.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0xFFFFFF, back.getRGB(35, 5) & 0xFFFFFF);
    }
}
