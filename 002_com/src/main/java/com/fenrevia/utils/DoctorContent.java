package com.fenrevia.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Marks the output of an unlicensed (demo) run: the content is kept and marked DEMO.
 */
public class DoctorContent {

    /**
     * the text with DEMO in front of it
     */
    public static String doctorText(String text) {
        return "DEMO " + text;
    }

    /**
    * copy image with DEMO overprinted in red
    */
   public static BufferedImage doctorImage(BufferedImage image){
       // The copy keeps the source type and size, so the caller's image is left as it was and only
       // the copy is overprinted.
       final  BufferedImage dest = new  BufferedImage(image.getWidth(),image.getHeight(),image.getType());

       final Graphics2D g2 = dest.createGraphics();
       g2.drawImage(image,null,0,0);

      final  int width=dest.getWidth(),height=dest.getHeight();

       final String value="DEMO";
       final FontRenderContext frc = new FontRenderContext(null,true,true);
       final Font font = new Font("Lucida",Font.BOLD, 12);
       final GlyphVector glyphVector = font.createGlyphVector(frc, value);
       final Shape textOutline= glyphVector.getOutline();

       /** scale accordingly */
       final AffineTransform at = new AffineTransform();
       // After moving down by height/2, the text baseline sits at the vertical centre, so the
       // scaled word mostly fills the upper half of the image.
       at.translate(0,height/2);
       // The outline is stretched to the full image width and half the image height, for example
       // 200 pixels across by 50 pixels high on a 200x100 image.
       at.scale(width/textOutline.getBounds().getWidth(),height/(2.0*textOutline.getBounds().getHeight()));

       final Shape stringScaleo= at.createTransformedShape(textOutline);

       g2.setColor(Color.red);
       g2.fill(stringScaleo);

       return dest.getSubimage(0,0,width,height);
   }
}
