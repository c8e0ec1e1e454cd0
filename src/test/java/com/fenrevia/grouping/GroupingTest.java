package com.fenrevia.grouping;

import static com.fenrevia.TestFiles.pdf;
import static com.fenrevia.TestFiles.text;
import static org.junit.Assert.*;

import com.fenrevia.TestFiles;
import com.fenrevia.storypad.pdf.PdfMasterTextFonts;
import com.fenrevia.utils.StripTags;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.jdom.Element;
import org.jpedal.PdfDecoder;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.objects.PdfData;
import org.jpedal.text.PdfThreshold;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The grouping rules, run on a decoded page as Storypad's parser runs them. */
public class GroupingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PdfDecoder decoder;

    /**
     * Draws one A4 page, decodes page 1, and readies the grouping on it. The decoder stays in a
     * field so callers can read its page data afterwards.
     */
    private PdfStoryGrouping page(String algorithm, TestFiles.Page draw) throws Exception {
        File file = pdf(tmp.newFile(), draw);
        decoder = new PdfDecoder(false);
        decoder.openPdfFile(file.getPath());
        decoder.decodePage(false, 1);
        PdfStoryGrouping grouping = new PdfStoryGrouping();
        grouping.setValues("-", "-", algorithm, false, new PdfThreshold(), decoder.getPdfPageData(),
                decoder.getPdfData(), new PdfMasterTextFonts());
        return grouping;
    }

    /** the grouped values' contents, tags kept when tagged */
    private List<String> group(String algorithm, boolean tagged, TestFiles.Page draw) throws Exception {
        page(algorithm, draw).applyGrouping(new PdfToolTips(), new ArrayList(), 1, false, algorithm, 5, 0, 595);
        // The grouping works on the decoder's own text elements, so the grouped values are read
        // back from there.
        PdfData data = decoder.getPdfData();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < data.getTextElementCount(); i++) {
            String content = data.getTextElementAt(i).getAttributeValue("content");
            // Untagged values have their markup stripped and are trimmed, so they compare as plain
            // words.
            values.add(tagged ? content : StripTags.strip(content).trim());
        }
        return values;
    }

    /**
     * The two runs share the 730 baseline, at x 72 and x 200. With nothing between them, they
     * group as one.
     */
    private static void twoWords(org.apache.pdfbox.pdmodel.PDPageContentStream c) throws java.io.IOException {
        text(c, PDType1Font.TIMES_ROMAN, 12, 72, 730, "Left words");
        text(c, PDType1Font.TIMES_ROMAN, 12, 200, 730, "right words");
    }

    /**
     * The two lines are 18 points apart at the same x, so with no rule they group as one
     * paragraph.
     */
    private static void twoLines(org.apache.pdfbox.pdmodel.PDPageContentStream c) throws java.io.IOException {
        text(c, PDType1Font.TIMES_ROMAN, 12, 72, 730, "First line of text");
        text(c, PDType1Font.TIMES_ROMAN, 12, 72, 712, "second line of text");
    }

    @Test
    public void aVerticalRuleKeepsColumnsApart() throws Exception {
        // The stroke at x 180 runs from 760 down to 700. It lies in the gap before the right run
        // at 200 and crosses the baseline at 730.
        assertEquals(List.of("Left words right words"), group("Objects", false, (d, p, c) -> twoWords(c)));
        assertEquals(2, group("Objects", false, (d, p, c) -> {
            twoWords(c);
            c.moveTo(180, 760);
            c.lineTo(180, 700);
            c.stroke();
        }).size());
    }

    @Test
    public void aHorizontalRuleOrABoxKeepsLinesApart() throws Exception {
        assertEquals(List.of("First line of text second line of text"), group("Objects", false, (d, p, c) -> twoLines(c)));
        assertEquals(2, group("Objects", false, (d, p, c) -> {
            twoLines(c);
            // A rule at y 727 sits between the baselines 730 and 712. The box below runs from 727
            // up to 757, so it encloses only the first line.
            c.moveTo(60, 727);
            c.lineTo(300, 727);
            c.stroke();
        }).size());
        assertEquals(2, group("Objects", false, (d, p, c) -> {
            twoLines(c);
            c.addRect(60, 727, 240, 30);
            c.stroke();
        }).size());
    }

    @Test
    public void textAndShapesUnderALaterShapeAreRemoved() throws Exception {
        // The text at 72, 730 lies inside the first box, 60 to 260 by 720 to 750. The third box,
        // 50 to 350 by 700 to 800, is filled later and covers both. Only the box at 400, 100 lies
        // clear of it.
        assertEquals(List.of(), group("Objects", false, (d, p, c) -> {
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 730, "Hidden words");
            c.addRect(60, 720, 200, 30);
            c.fill();
            c.addRect(400, 100, 50, 50);
            c.fill();
            c.addRect(50, 700, 300, 100);
            c.fill();
        }));
        // the first box lies under the third
        assertEquals(2, decoder.getPdfPageData().s_outline.size());
    }

    @Test
    public void aBreakFontKeepsItsLimitsAndCountsOnlyItsOwnText() {
        Element font = new Element("Font");
        // MaxTextLength 8 and MaxLineLength 1 are the limits the asserts exercise. "Hello" has
        // five characters, which is within eight.
        String[] attributes = {"Type", "break_font", "Family", "Helvetica", "Sizes", "12", "Allow_as_strap", "false",
                "IsExclusive", "false", "MinTextLength", "", "MaxTextLength", "8", "Must_be_caps", "false", "Mandatory", "",
                "Exclusion", "", "MinLineLength", "", "MaxLineLength", "1"};
        for (int i = 0; i < attributes.length; i += 2) {
            font.setAttribute(attributes[i], attributes[i + 1]);
        }
        PdfMasterTextFonts fonts = new PdfMasterTextFonts(List.of(font));
        String tag = "<FONT face=\"Helvetica\" style=\"font-size:12pt\">";
        assertEquals(0, fonts.isBreakFont(",", 1, 0, 1, false, tag, tag + "Hello</FONT>"));
        // two lines are more than the font allows
        assertEquals(-4, fonts.isBreakFont(",", 2, 0, 1, false, tag, tag + "Hello</FONT>"));
        // the words in another font after it are not its text
        assertEquals(0, fonts.isBreakFont(",", 1, 0, 1, false, tag,
                tag + "Hello</FONT><FONT face=\"Times\" style=\"font-size:12pt\">and more words</FONT>"));
    }

    @Test
    public void aChangeOfFontSizeIsMarked() throws Exception {
        // An 18 pt title over a 12 pt body, kept tagged, so the size-change marker can be seen
        // between them.
        String drops = group("Standard pages (as paragraphs)", true, (d, p, c) -> {
            text(c, PDType1Font.HELVETICA_BOLD, 18, 72, 760, "Title");
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 730, "Body");
        }).get(0);
        assertTrue(drops, drops.matches("(?s).*Title.*<FONT_SIZE_DROPS>.*Body.*"));
        String rises = group("Standard pages (as paragraphs)", true, (d, p, c) -> {
            text(c, PDType1Font.TIMES_ROMAN, 12, 72, 760, "Small");
            text(c, PDType1Font.HELVETICA_BOLD, 18, 72, 730, "Large");
        }).get(0);
        assertTrue(rises, rises.matches("(?s).*Small.*<FONT_SIZE_INCREASES>.*Large.*"));
    }

    @Test
    public void tableCellsComeOutAsCsvOrHtml() throws Exception {
        TestFiles.Page table = (d, p, c) -> {
            String[][] rows = {{"Name", "Qty", "Price"}, {"Apple", "3", "1.20"}, {"Pear", "12", "0.90"}};
            for (int r = 0; r < rows.length; r++) {
                for (int col = 0; col < 3; col++) {
                    // The middle column is right-aligned to end 30 points into its cell. Widths
                    // are in thousandths of an em, so at 10 pt, width / 100 is points. Both "3"
                    // and "12" therefore end at x 222.
                    float right = col == 1 ? 30 - PDType1Font.HELVETICA.getStringWidth(rows[r][col]) / 100 : 0;
                    // The columns start 120 points apart, at x 72, 192 and 312. The rows are 20
                    // points apart, going down from y 700.
                    text(c, PDType1Font.HELVETICA, 10, 72 + col * 120 + right, 700 - r * 20, rows[r][col]);
                }
            }
        };
        // 0, 0, 595, 842 spans the whole A4 page in points.
        Element csv = page("Page as CSVtable", table).extractTextAsTable(0, 0, 595, 842, 1, 23, false, false, false, 1);
        assertEquals("\"Name\",\"Qty\",\"Price\"\n\"Apple\",\"3\",\"1.20\"\n\"Pear\",\"12\",\"0.90\"\n", csv.getAttributeValue("content"));
        // One line per row: a header and two data rows.
        assertEquals("3", csv.getAttributeValue("line_count"));
        String html = page("Page as HTMLtable", table).extractTextAsTable(0, 0, 595, 842, 1, 24, false, true, true, 2).getAttributeValue("content");
        assertTrue(html, html.startsWith("<TABLE border=\"2\">\n<TR><TD width=\"26\">Name</TD>"));
        assertTrue(html, html.contains("<TD width=\"15\" align=\"right\">3</TD>"));
        assertTrue(html, html.endsWith("</TR>\n</TABLE>"));
        // a vertical line through a run splits it once, into two cells
        Element split = page("Page as CSVtable", (d, p, c) -> {
            text(c, PDType1Font.HELVETICA, 10, 72, 700, "Alpha Beta Gamma");
            c.moveTo(99, 720);
            c.lineTo(99, 690);
            c.stroke();
        }).extractTextAsTable(0, 0, 595, 842, 1, 23, false, false, false, 1);
        assertEquals("\"Alpha Beta Gamma\"\n", split.getAttributeValue("content"));
    }
}
