/*
 * Renders a form field's appearance into a BufferedImage at a fixed scale of 4. flattenAPForm
 * copies the matte border from the form object, decodes the appearance into an image, paints the
 * field's text stream onto it, and then adds subtype-specific decoration. The text is first
 * decoded into a SwingDisplay so its occupied area can be measured. If it is too wide and field
 * flag 13 is set, it is drawn as wrapped HTML through a JEditorPane; otherwise the decoded glyphs
 * are painted directly. Choice fields get a drop-down button drawn at the image's right edge.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormAppearanceObject;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.ParserOptions;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.render.SwingDisplay;

public class APImageForXFA {

    /**
     * The form must be a FormObject or the cast throws. The same 4f scaling is passed to every
     * step so that text and decorations line up with the decoded pixels.
     */
    public static BufferedImage flattenAPForm(FormAppearanceObject imgObj, PdfObject form, ParserOptions parserOptions, PdfObjectReader currentPdfFile) {

        imgObj.setMatteBorderDetails(((FormObject) form).getMatteBorderDetails());

        BufferedImage image = XFAFormStream.decodeApperanceObject(imgObj, 4f);

        addTextToXFAAPImage(form, currentPdfFile, parserOptions, image, 4f);

        completeImage(imgObj, image, 4f);

        return image;

    }

    /**
     * Returns without drawing anything when the form has no text stream value.
     */
    public static void addTextToXFAAPImage(PdfObject form, PdfObjectReader currentPdfFile, ParserOptions parserOptions, BufferedImage image, float scaling) {

        FormObject formObj = (FormObject) form;

        //get text
        byte[] formData = form.getTextStreamValueAsByte(5137);

        //add text stream if we have one
        if (formData != null) {

            ObjectStore localStore = currentPdfFile.getObjectStore();

            // The display only collects the decoded glyphs at first, so they can be measured
            // before anything is painted onto the image.
            SwingDisplay glyphDisplay = new SwingDisplay(0, false, 20, localStore);

            PdfStreamDecoder glyphDecoder = new PdfStreamDecoder(currentPdfFile);
            glyphDecoder.setParameters(true, true, 3, 65, false);
            glyphDecoder.setObjectValue(-8, localStore);
            glyphDecoder.setMultiplyer(1);
            glyphDecoder.setRenderer(glyphDisplay);

            //add resources as needed
            PdfObject resources = form.getDictionary(2004251818);
            if (resources != null) {
                glyphDecoder.readResources(resources, false);
            }

            //paint onto image so we can inspect for size
            glyphDecoder.decodeStreamIntoObjects(formData, false);

            Rectangle occupied = glyphDisplay.getOccupiedArea();

            // Worked example: image height 100, occupied.y 2, occupied height 10 and scaling 4
            // give (100 + 8) / 2 - 2 * (10 - 2) = 54 - 16 = 38 pixels down; the int cast
            // truncates.
            int textH = (int) (((image.getHeight() + occupied.y * scaling) / 2) - 2 * (occupied.height - occupied.y));

            //text too wide for the field: render it as wrapped HTML instead
            if (image.getWidth() + 10 < occupied.getWidth() * scaling && formObj.getFieldFlags()[13]) {

                // Reached only when the scaled text width exceeds the image width by more than 10
                // pixels and field flag 13 is set; the literal is taken from between the first '('
                // and the last ")Tj".
                String textData = new String(formData);
                int start = textData.indexOf('(');
                int end = textData.lastIndexOf(")Tj");

                // If either delimiter is missing, this branch draws no text at all.
                if (start != -1 && end != -1) {
                    textData = textData.substring(start + 1, end);
                    // Escaping stops characters in the text from being parsed as HTML tags; the
                    // font size is scaling * 10, so 40pt at the scale of 4.
                    String div = "<div style='font-family:arial;font-size:" + (scaling * 10) + "pt'>" + escapeHtml(textData) + "</div>";
                    JEditorPane ed = new JEditorPane("text/html", div);
                    ed.setSize(image.getWidth(), image.getHeight());
                    // Paints into the image with a 2-pixel inset on every side; the JPanel serves
                    // as the container that paintComponent requires.
                    SwingUtilities.paintComponent(image.createGraphics(), ed, new JPanel(), 2, 2, image.getWidth() - 4, image.getHeight() - 4);
                }
            } else {
                Graphics2D formG2 = image.createGraphics();
                // Translating first and then scaling y by a negative factor turns PDF's upward y
                // axis into image rows, with the origin 5 pixels from the left and textH pixels
                // down.
                formG2.translate(5, textH);
                formG2.scale(scaling, -scaling);
                glyphDisplay.setG2(formG2);
                glyphDisplay.paint(null, null, null);

                localStore.flush();
            }
        }
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged; empty input gives an empty string.
     */
    private static String escapeHtml(final String text) {
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void completeImage(FormAppearanceObject imgObj, BufferedImage image, float scaling) {

        Graphics2D g2 = image.createGraphics();

        // For example, width 50 at scale 4 gives w = 200 and an x scale of 2.5 over the 80-unit
        // space.
        int w = (int) (scaling * imgObj.getWidth());
        int h = (int) (scaling * imgObj.getHeight());
        g2.setTransform(AffineTransform.getScaleInstance(w / 80f, h / 80f));

        int subtype = imgObj.getSubtype();

        // Only subtype 2 draws anything; other subtypes leave the image unchanged.
        switch (subtype) {

            //choice field
            case 2:
                drawComboBoxDArrow(image);
                break;

        }
    }

    /**
     * draw combo box on AcroForm to imitate original
     */
    private static void drawComboBoxDArrow(final BufferedImage image) {

        // All positions are raw image pixels measured from the right edge; the button is 30 pixels
        // wide, starts 34 pixels from the right and sits 4 pixels in from the top and bottom.
        final int height = image.getHeight();
        int width = image.getWidth();

        final Graphics2D g2 = image.createGraphics();

        final Color darkGrey = new Color(128, 128, 128);
        final Color lightGrey = new Color(212, 208, 200);

        //outer black box
        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Double(width - 34, 4, 30, height - 8));

        //outer white box
        g2.setColor(Color.WHITE);
        // Each later fill is smaller and drawn over the earlier ones, leaving thin bands of black,
        // white and dark grey as a bevel.
        g2.fill(new Rectangle2D.Double(width - 32, 6, 26, height - 12));

        //contrast shadow box
        g2.setColor(darkGrey);
        g2.fill(new Rectangle2D.Double(width - 30, 8, 24, height - 14));

        //outer
        g2.setColor(lightGrey);
        g2.fill(new Rectangle2D.Double(width - 30, 8, 22, height - 16));

        //lower arrow
        g2.setColor(Color.BLACK);
        int[] x = {0, -8, -16};
        int[] y = {0, 11, 0};
        int n = 3;
        Polygon p = new Polygon(x, y, n);

        // Before translation the triangle spans x -16 to 0 and y 0 to 11; with width 200 and
        // height 40 its points become (189,14), (181,25) and (173,14).
        p.translate(width - 11, height / 2 - 6);

        g2.fillPolygon(p);

        //top highlight
        g2.setColor(darkGrey);

        x = new int[]{width - 4, width - 2, width - 2};
        y = new int[]{4, 2, 4};
        p = new Polygon(x, y, n);
        // The triangle at x width-4 to width-2 and y 2 to 4 moves to x width-8 to width-6 and y 6
        // to 8.
        p.translate(-4, 4);
        g2.fillPolygon(p);

        //bottom triangles
        g2.setColor(darkGrey);

        x = new int[]{width - 4, width - 2, width - 2};
        y = new int[]{4, 2, 4};
        p = new Polygon(x, y, n);
        p.translate(-28, height - 10);
        g2.fillPolygon(p);

        g2.setColor(lightGrey);

        x = new int[]{width - 4, width - 2, width - 2};
        y = new int[]{4, 2, 4};
        p = new Polygon(x, y, n);
        // Left untranslated, so this light grey triangle sits at the top-right corner.
        g2.fillPolygon(p);

        //bottom layer
        g2.setColor(lightGrey);

        // A small triangle at the bottom-left corner.
        x = new int[]{2, 4, 4};
        y = new int[]{height - 2, height - 2, height - 4};
        p = new Polygon(x, y, n);
        g2.fillPolygon(p);

    }
}
