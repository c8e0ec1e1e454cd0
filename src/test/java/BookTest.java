/*
 * Drives the book imposer, a Jython module, on generated PDFs whose page i shows "Page i". Each
 * test imposes a PDF on A4 with full paper size and duplex set, then reads the output back with
 * placedPages to get the source pages on each sheet side. Output goes to mybook-files in the
 * working directory, which each test deletes afterwards.
 */
import static org.junit.Assert.*;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;

public class BookTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static PyObject module;

    @BeforeClass
    public static void loadModule() {
        // Keeps Jython's package cache and puts it under target/jython-cache before the module is
        // loaded.
        System.setProperty("python.cachedir.skip", "false");
        System.setProperty("python.cachedir", "target/jython-cache");
        // book.moduleDictInit fills this map with the module's names; its book entry is the
        // imposer class that each test calls.
        module = new PyStringMap();
        book.moduleDictInit(module);
    }

    private File numberedPdf(int pages) throws Exception {
        File f = new File(tmp.getRoot(), "my book.pdf");
        Document d = new Document(PageSize.A4);
        PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        for (int i = 1; i <= pages; i++) {
            d.newPage();
            d.add(new Paragraph("Page " + i));
        }
        d.close();
        return f;
    }

    /** The source page numbers placed on each sheet side, in the order they are drawn. */
    private static List<String> placedPages(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        List<String> sides = new ArrayList<>();
        // Each "/Name Do" operator draws a form XObject, and that form's own content holds the
        // "(Page n)" string copied from the source page.
        Pattern placed = Pattern.compile("/(\\w+) Do"), number = Pattern.compile("\\(Page (\\d+)\\)");
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            PdfDictionary xobjects = reader.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            // ISO-8859-1 maps each byte to one char, so the content can be scanned as text. A side
            // that places no form gives the empty string.
            Matcher m = placed.matcher(new String(reader.getPageContent(p), "ISO-8859-1"));
            StringBuilder side = new StringBuilder();
            while (m.find()) {
                PRStream form = (PRStream) PdfReader.getPdfObject(xobjects.get(new PdfName(m.group(1))));
                Matcher n = number.matcher(new String(PdfReader.getStreamBytes(form), "ISO-8859-1"));
                assertTrue(n.find());
                side.append(side.length() == 0 ? "" : ",").append(n.group(1));
            }
            sides.add(side.toString());
        }
        return sides;
    }

    private File impose(File pdf, String format) throws Exception {
        PyObject imposer = module.__finditem__("book").__call__();
        // openpdf returns None on success and an error text otherwise, as the missing-file test
        // shows.
        assertEquals(Py.None, imposer.invoke("openpdf", new PyString(pdf.getPath())));
        imposer.invoke("setpapersize", new PyString("A4"));
        imposer.invoke("settargetsize", new PyString("Full paper size"));
        imposer.invoke("setformat", new PyString(format));
        imposer.invoke("setduplex", Py.One);
        imposer.invoke("reformat");
        // The folder is a fixed relative path, so each impose call writes over the output of the
        // one before.
        return new File("mybook-files");
    }

    @Test
    public void eachFormatSetsItsPageOrder() throws Exception {
        File pdf = numberedPdf(12);
        try {
            File out = impose(pdf, "booklet");
            // In a booklet of 12, the outer sheet carries 12 and 1 on its front and 2 and 11 on
            // its back, working inward to 6 and 7 in the middle.
            assertEquals(List.of("12,1", "2,11", "10,3", "4,9", "8,5", "6,7"), placedPages(new File(out, "mybook.pdf1.pdf")));
            impose(pdf, "perfect bound");
            // Perfect bound folds each group of four on its own: 4,1 over 2,3, then 8,5 over 6,7,
            // then 12,9 over 10,11.
            assertEquals(List.of("4,1", "2,3", "8,5", "6,7", "12,9", "10,11"), placedPages(new File(out, "mybook.pdf1.pdf")));
            impose(pdf, "signatures");
            assertEquals(List.of("12,1", "2,11", "10,3", "4,9", "8,5", "6,7"), placedPages(new File(out, "signature0.pdf")));
        } finally {
            for (File f : new File("mybook-files").listFiles()) f.delete();
            new File("mybook-files").delete();
        }
    }

    @Test
    public void signaturesPadThePagesAndSplitLargeBooks() throws Exception {
        try {
            File out = impose(numberedPdf(10), "signatures");
            // Ten pages are padded to twelve. The blanks 11 and 12 take the outer sheet's slots,
            // so those sides show only 1 and 2, and one signature holds it all.
            assertEquals(List.of("1", "2", "10,3", "4,9", "8,5", "6,7"), placedPages(new File(out, "signature0.pdf")));
            assertFalse(new File(out, "signature1.pdf").exists());
            // 50 sheets: one signature of 8 sheets, then six of 7
            impose(numberedPdf(200), "signatures");
            // At two sides per sheet, 16 pages is 8 sheets and 14 is 7. Eight plus six signatures
            // of 7 gives the 50 sheets of 200 pages.
            assertEquals(16, new PdfReader(new File(out, "signature0.pdf").getPath()).getNumberOfPages());
            assertEquals(14, new PdfReader(new File(out, "signature6.pdf").getPath()).getNumberOfPages());
            assertFalse(new File(out, "signature7.pdf").exists());
        } finally {
            for (File f : new File("mybook-files").listFiles()) f.delete();
            new File("mybook-files").delete();
        }
    }

    @Test
    public void shortDocumentsAreImposedWithBlankPages() throws Exception {
        try {
            File out = impose(numberedPdf(10), "booklet");
            assertEquals(List.of("1", "2", "10,3", "4,9", "8,5", "6,7"), placedPages(new File(out, "mybook.pdf1.pdf")));
            impose(numberedPdf(10), "perfect bound");
            // Only the last group is padded: 9 to 12 with 11 and 12 blank leaves 9 and 10 alone on
            // their sides.
            assertEquals(List.of("4,1", "2,3", "8,5", "6,7", "9", "10"), placedPages(new File(out, "mybook.pdf1.pdf")));
            // one page: its size and crop box come from page 1
            impose(numberedPdf(1), "booklet");
            // One page is padded to four. The front pairs blank 4 with 1, and the back pairs
            // blanks 2 and 3, so it places nothing.
            assertEquals(List.of("1", ""), placedPages(new File(out, "mybook.pdf1.pdf")));
        } finally {
            for (File f : new File("mybook-files").listFiles()) f.delete();
            new File("mybook-files").delete();
        }
    }

    @Test
    public void openingAMissingFileGivesItsError() {
        PyObject imposer = module.__finditem__("book").__call__();
        String error = imposer.invoke("openpdf", new PyString(new File(tmp.getRoot(), "none.pdf").getPath())).toString();
        assertTrue(error, error.contains("No such file or directory"));
    }
}
