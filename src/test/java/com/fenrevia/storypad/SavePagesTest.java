/*
 * Tests the three page-range save commands on a three-page PDF built with PDFBox in the temporary
 * folder. The driver answers each prompt in turn with type or press, and the tests check the files
 * left in the output folder and the text the driver records in seen. markedDemo scans saved images
 * for red pixels. TestFilesPages also builds the document that MenuTest opens.
 */
package com.fenrevia.storypad;

import static com.fenrevia.TestFiles.pdf;
import static com.fenrevia.TestFiles.text;
import static com.fenrevia.storypad.ClientDriver.press;
import static com.fenrevia.storypad.ClientDriver.type;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File > saveTextFromPages, saveImagesFromPages and savePagesAsThumbnails on pages 2 to 3. */
public class SavePagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClientDriver driver;

    /**
     * Folder the commands write into; saved lists its names.
     */
    private File output;

    @Before
    public void openThreePages() throws Exception {
        driver = new ClientDriver(tmp.getRoot());
        output = new File(tmp.getRoot(), "output");
        BufferedImage picture = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        // A new TYPE_INT_RGB image starts with every pixel zero, so the picture is black and holds
        // no red for markedDemo to find.
        TestFilesPages.draw(new File(tmp.getRoot(), "input/three.pdf"), picture);
    }

    @After
    public void close() {
        ClientStandard.main_frame.dispose();
    }

    private String[] saved() {
        // Sorting fixes the order, since File.list gives names in no set order; the output folder
        // must exist, or list gives null.
        String[] names = output.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void aCommandBeforeAnyPdfAnswersWithAMessage() throws Exception {
        // No PDF is open, so the message is the first and only entry in seen.
        driver.run("saveTextFromPages", press("OK"));
        assertTrue(driver.seen.toString(), driver.seen.get(0).contains("Please open a PDF first"));
    }

    @Test
    public void textOfPagesTwoToThreeIsSavedAsStories() throws Exception {
        driver.open(new File(tmp.getRoot(), "input/three.pdf"));
        driver.run("saveTextFromPages", type("2-3"));
        // a second save writes the same stories again, not a second copy of them
        driver.run("saveTextFromPages", type("2-3"));
        // Two pages with two stories each make four files, and the repeated save leaves that count
        // at four.
        assertEquals(4, saved().length);
        String stories = "";
        for (String name : saved()) {
            stories += new String(Files.readAllBytes(new File(output, name).toPath()));
        }
        // each page's heading first, then its body; level 2 cannot save in full, so every second
        // word is removed
        assertTrue(stories, stories.matches("(?s).*page 2</p>.*Heading2 body.*page 2</p>.*Page2 its removed the line"
                + ".*page 3</p>.*Heading3 body.*page 3</p>.*Page3 its removed the line.*"));
        // Page 1 is outside the range, so none of its words may appear.
        assertFalse(stories, stories.contains("Heading1") || stories.contains("Page1"));
    }

    @Test
    public void storiesThatAreNotWrittenAreNotCounted() throws Exception {
        // an empty story template: no story can be written
        Files.write(new File(tmp.getRoot(), "config/template/default.cfg").toPath(), new byte[0]);
        driver.open(new File(tmp.getRoot(), "input/three.pdf"));
        // Range 2-2 asks for one page; the two OK presses dismiss the dialogs that follow it.
        driver.run("saveTextFromPages", type("2-2"), press("OK"), press("OK"));
        String log = new String(Files.readAllBytes(new File(org.jpedal.utils.LogWriter.log_name).toPath()));
        // The count is read from the last report in the log, because the log file can hold reports
        // from earlier runs.
        assertTrue(log.substring(log.lastIndexOf("Total stories written out")).startsWith("Total stories written out : 0"));
    }

    @Test
    public void imagesOfPagesTwoToThreeAreSaved() throws Exception {
        driver.open(new File(tmp.getRoot(), "input/three.pdf"));
        driver.run("saveImagesFromPages", type("2-3"));
        // One file per page, named for its page and the image's index on that page.
        assertArrayEquals(new String[]{"page2image0.png", "page3image0.png"}, saved());
        BufferedImage saved = ImageIO.read(new File(output, "page2image0.png"));
        // The expected width of 40 is the size the picture was drawn at on the page, twice its
        // 20-pixel source.
        assertEquals(40, saved.getWidth());
        assertTrue(markedDemo(saved));
    }

    @Test
    public void pagesTwoToThreeAreSavedAsThumbnails() throws Exception {
        driver.open(new File(tmp.getRoot(), "input/three.pdf"));
        driver.run("savePagesAsThumbnails", type("2-3"));
        assertArrayEquals(new String[]{"three_page2.png", "three_page3.png"}, saved());
        BufferedImage thumbnail = ImageIO.read(new File(output, "three_page3.png"));
        assertEquals(148, thumbnail.getWidth());
        assertTrue(markedDemo(thumbnail));
    }

    @Test
    public void aBadRangeAnswersWithAMessage() throws Exception {
        driver.open(new File(tmp.getRoot(), "input/three.pdf"));
        // Page 9 lies past the three pages; seen entry 0 is from the open, entry 1 from the range
        // prompt and entry 2 the message.
        driver.run("saveTextFromPages", type("3-9"), press("OK"));
        assertTrue(driver.seen.toString(), driver.seen.get(2).contains("Please give pages between 1 and 3"));
        // Cancel ends the command with no message
        driver.run("saveTextFromPages", press("Cancel"));
        // Neither run writes a file, so the output folder stays empty.
        assertEquals(0, saved().length);
    }

    /** the page and its black picture hold no red: red pixels are the DEMO mark */
    private static boolean markedDemo(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                // getRGB packs red, green and blue into bits 16 to 23, 8 to 15 and 0 to 7; a pixel
                // counts as red when red is above 200 and green and blue are both below 60.
                if (((rgb >> 16) & 0xFF) > 200 && ((rgb >> 8) & 0xFF) < 60 && (rgb & 0xFF) < 60) return true;
            }
        }
        return false;
    }

    /** three pages, each with its text and an image */
    static class TestFilesPages {
        /**
         * Each Page is a lambda taking the document, the page and its content stream, and the
         * finished pages are written by TestFiles.pdf.
         */
        static void draw(File file, BufferedImage picture) throws Exception {
            com.fenrevia.TestFiles.Page[] pages = new com.fenrevia.TestFiles.Page[3];
            for (int i = 0; i < 3; i++) {
                // i keeps changing, so each lambda captures its own final page number, 1 to 3.
                final int page = i + 1;
                pages[i] = (d, p, c) -> {
                    // Coordinates are PDF points from the lower left, so the heading at y 760 sits
                    // above the body lines at 700 and 686.
                    text(c, PDType1Font.HELVETICA_BOLD, 18, 72, 760, "Heading" + page + " over body");
                    text(c, PDType1Font.HELVETICA, 12, 72, 700, "Page" + page + " has its words removed");
                    text(c, PDType1Font.HELVETICA, 12, 72, 686, "and the second line");
                    // The picture is drawn at 300,600 and scaled to 40 by 20 points.
                    c.drawImage(LosslessFactory.createFromImage(d, picture), 300, 600, 40, 20);
                };
            }
            pdf(file, pages);
        }
    }
}
