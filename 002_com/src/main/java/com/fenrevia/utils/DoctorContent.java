package com.fenrevia.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies the demo limits to the output of an unlicensed run: words are removed from text and
 * images are overprinted with DEMO.
 */
public class DoctorContent {

    /** a tag, a run of white space or a word */
    private static final Pattern PART = Pattern.compile("<[^>]*>?|\\s+|[^<\\s]+");

    /**
     * the text with every second word (and the space before it) removed; tags are kept whole
     */
    public static String doctorText(String text) {
        final StringBuilder doctored = new StringBuilder();
        final Matcher part = PART.matcher(text);
        // keep starts false and flips before each word, so the first word is kept: "one two three
        // four" gives "one three".
        boolean keep = false;
        String space = "";
        while (part.find()) {
            final String value = part.group();
            if (Character.isWhitespace(value.charAt(0))) {
                // Only the latest run of white space is held. It is written out before the next
                // part kept, and dropped along with a removed word.
                space = value;
                continue;
            }
            // Tags never flip keep, so they do not change which words are removed.
            final boolean tag = value.startsWith("<");
            if (!tag)
                keep = !keep;
            if (tag || keep)
                doctored.append(space).append(value);
            space = "";
        }
        // Trailing space is kept, and empty text gives "".
        return doctored.append(space).toString();
    }

    /**
    * copy image with DEMO overprinted in red
    */
   public static BufferedImage doctorImage(BufferedImage image){
       // The copy keeps the source type and size, so the caller's image is left as it was and only
       // the copy is overprinted.
       final  BufferedImage dest = new  BufferedImage(image.getWidth(),image.getHeight(),image.getType());

       final Graphics2D g2 = dest.createGraphics();
       // The source is drawn first so that DEMO lies on top of it.
       g2.drawImage(image,null,0,0);

      final  int width=dest.getWidth(),height=dest.getHeight();

       final String value="DEMO";
       final FontRenderContext frc = new FontRenderContext(null,true,true);
       // The size only sets the outline's shape; the scale below sets its final size.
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

       final Shape scaledText= at.createTransformedShape(textOutline);

       g2.setColor(Color.red);
       g2.fill(scaledText);

       return dest.getSubimage(0,0,width,height);
   }
}
