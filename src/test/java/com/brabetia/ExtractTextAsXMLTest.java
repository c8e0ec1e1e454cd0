/*
 * Runs the ExtractTextAsXML command on PDFs built in a temporary folder and checks its XML, text,
 * image, report and log output. TestFiles.run returns the exit status in [0] and the printed
 * output in [1]. TestFiles.pdf writes one page per lambda, and text places a string with a font, a
 * size and a baseline. The shared two-page fixture holds a title, a body line and a two-colour
 * image; several tests replace t.pdf with a page of their own.
 */
package com.brabetia;

import static com.fenrevia.TestFiles.pdf;
import static com.fenrevia.TestFiles.run;
import static com.fenrevia.TestFiles.text;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractTextAsXMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void twoPages() throws Exception {
        dir = tmp.getRoot();
        // Left half red and right half blue, so the raw-image check can test the colour of a pixel
        // in the right half.
        BufferedImage picture = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                picture.setRGB(x, y, x < 10 ? 0xFF0000 : 0x0000FF);
            }
        }
        pdf(new File(dir, "t.pdf"), (doc, page, c) -> {
            text(c, PDType1Font.HELVETICA_BOLD, 18, 72, 760, "Big Title");
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 730, "Body text & more.");
            // Drawn at 40 by 20 points, twice the picture's pixel size, so the processed copy
            // differs in size from the raw one.
            c.drawImage(LosslessFactory.createFromImage(doc, picture), 300, 600, 40, 20);
        }, (doc, page, c) -> text(c, PDType1Font.TIMES_ROMAN, 12, 72, 700, "Second page"));
    }

    private List values(String file) throws Exception {
        // Each child of the root element is one grouped block of the page.
        return new SAXBuilder().build(new File(dir, file)).getRootElement().getChildren();
    }

    @Test
    public void savesEachPageAsXmlWithItsFontsAndPlace() throws Exception {
        String[] result = run(dir, "com.brabetia.ExtractTextAsXML", "t.pdf");
        assertEquals(result[1], "0", result[0]);
        List page1 = values("t_1.xml");
        assertEquals(2, page1.size());
        Element title = (Element) page1.get(0);
        // Only the first word of each line is kept, the demo limit noted further down this class,
        // and it is wrapped in a FONT tag that names the font and size.
        assertEquals("<FONT face=\"Helvetica-Bold\" style=\"font-size:18pt\">Big</FONT>", title.getAttributeValue("content"));
        assertEquals(72f, Float.parseFloat(title.getAttributeValue("x1")), 0.01f);
        // y1 is the top of the line: the 760 baseline plus the 18 point size gives 778.
        assertEquals(778f, Float.parseFloat(title.getAttributeValue("y1")), 0.01f);
        assertEquals(760f, Float.parseFloat(title.getAttributeValue("y2")), 0.01f);
        // The ampersand stays escaped as &amp; inside the content value.
        assertEquals("<FONT face=\"Times-Roman\" style=\"font-size:12pt\">Body &amp;</FONT>", ((Element) page1.get(1)).getAttributeValue("content"));
        assertEquals(1, values("t_2.xml").size());
        String report = new String(Files.readAllBytes(new File(dir, "t_report.xml").toPath()));
        assertTrue(report.contains("<page_count>2</page_count>"));
        assertTrue(report.contains("<license>demo</license>"));
    }

    @Test
    public void settingsFileGivesGroupedTextImagesAndLog() throws Exception {
        // The settings file names the input, the log and the algorithm as attributes of a page
        // element, and turns on text and image output.
        Files.write(new File(dir, "cfg.xml").toPath(), ("<config><page file_name=\"t.pdf\" log_name=\"run.log\""
                + " algorithm_name=\"Standard pages (as paragraphs)\" JUST_TEXT=\"true\" IMAGES=\"true\"/></config>").getBytes());
        String[] result = run(dir, "com.brabetia.ExtractTextAsXML", "cfg.xml");
        assertEquals(result[1], "0", result[0]);
        List<String> lines = Files.readAllLines(new File(dir, "t_1.txt").toPath());
        assertEquals("Big", lines.get(0));
        assertEquals("Body &", lines.get(1).trim());
        BufferedImage raw = ImageIO.read(new File(dir, "t_images/raw/1/Rpage1image0.jpg"));
        BufferedImage processed = ImageIO.read(new File(dir, "t_images/processed/1/page1image0.jpg"));
        assertEquals(20, raw.getWidth());
        int blue = raw.getRGB(15, 8);
        // JPEG shifts pixel values, so the check allows a range: blue above 150 and red below 100.
        assertTrue(Integer.toHexString(blue), (blue & 0xFF) > 150 && ((blue >> 16) & 0xFF) < 100);
        // The processed image keeps the drawn width of 40, while the raw one keeps the source's 20
        // pixels.
        assertEquals(40, processed.getWidth());
        assertTrue(new String(Files.readAllBytes(new File(dir, "run.log").toPath())).contains("Using algorithm :Standard pages"));
    }

    @Test
    public void eachAlgorithmGroupsThePageItsWay() throws Exception {
        pdf(new File(dir, "t.pdf"), (doc, page, c) -> {
            text(c, PDType1Font.HELVETICA_BOLD, 18, 72, 760, "Big Title");
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 730, "Left words");
            text(c, PDType1Font.TIMES_ROMAN, 12, 200, 730, "right words");
        });
        String[][] expected = {{"Nothing", "3"}, {"Objects", "2"}, {"single_newspage", "2"}, {"single_tabloid_page", "2"},
                {"Page as CSVtable", "2"}, {"Standard pages (with line structure)", "1"}};
        for (String[] algorithm : expected) {
            assertEquals(algorithm[0], "0", run(dir, "com.brabetia.ExtractTextAsXML", "t.pdf", algorithm[0])[0]);
            assertEquals(algorithm[0], Integer.parseInt(algorithm[1]), values("t_1.xml").size());
        }
        // This is read after the loop, so it shows the output of the last algorithm, the one with
        // line structure. The (?s) flag lets .* cross line breaks.
        String lines = ((Element) values("t_1.xml").get(0)).getAttributeValue("content");
        assertTrue(lines.matches("(?s).*<~L1><TOP>Big</TOP>.*<~L2><BOTTOM>Left right</BOTTOM>.*"));
    }

    @Test
    public void objectsListsThePageTopFirstThenLeftFirst() throws Exception {
        pdf(new File(dir, "t.pdf"), (doc, page, c) -> {
            text(c, PDType1Font.HELVETICA_BOLD, 18, 72, 760, "Heading");
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 730, "Upper");
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 716, "Lower");
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 600, "Left");
            text(c, PDType1Font.TIMES_ROMAN, 12, 300, 600, "Right");
            // A box round the lower line, split by the vertical stroke at x 250, puts Left and
            // Right in separate cells.
            c.addRect(62, 590, 400, 30);
            c.moveTo(250, 590);
            c.lineTo(250, 620);
            c.stroke();
        });
        assertEquals("0", run(dir, "com.brabetia.ExtractTextAsXML", "t.pdf", "Objects")[0]);
        String order = "";
        for (Object value : values("t_1.xml")) {
            // Tags are stripped, so only the words and their order are compared.
            order += ((Element) value).getAttributeValue("content").replaceAll("<[^>]*>", "") + "|";
        }
        // Lower goes with Upper as its second word, removed by the demo limits
        assertEquals("Heading|Upper|Left|Right|", order);
    }

    @Test
    public void errorsEndWithStatusOne() throws Exception {
        assertTrue(run(dir, "com.brabetia.ExtractTextAsXML")[1].contains("No parameters set"));
        String[] unknown = run(dir, "com.brabetia.ExtractTextAsXML", "t.pdf", "Bogus");
        assertEquals("1", unknown[0]);
        assertTrue(unknown[1].contains("Unknown grouping algorithm used :Bogus"));
        assertTrue(run(dir, "com.brabetia.ExtractTextAsXML", "none.pdf")[1].contains("File none.pdf not found"));
        // This file exists, so the case differs from none.pdf only in its ending.
        new File(dir, "t.txt").createNewFile();
        String[] notPdf = run(dir, "com.brabetia.ExtractTextAsXML", "t.txt");
        assertEquals("1", notPdf[0]);
        assertTrue(notPdf[1].contains("File does not have a pdf ending"));
    }
}
