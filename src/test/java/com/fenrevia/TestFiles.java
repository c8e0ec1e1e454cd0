package com.fenrevia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

/** Makes the PDFs the tests read, and runs the programs as a user does. */
public class TestFiles {

    /**
     * One page's drawing. pdf() closes the content stream after draw returns, so an implementation
     * must not close it.
     */
    public interface Page {
        void draw(PDDocument doc, PDPage page, PDPageContentStream content) throws IOException;
    }

    /** writes an A4 PDF with one page a drawing */
    public static File pdf(File file, Page... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (Page draw : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                // Each page's stream is closed before the next page is added and before save, so
                // PDFBox writes the drawing into that page.
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    draw.draw(doc, page, content);
                }
            }
            doc.save(file);
        }
        return file;
    }

    public static void text(PDPageContentStream content, PDFont font, float size, float x, float y, String text) throws IOException {
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, y);
        content.showText(text);
        content.endText();
    }

    public static void link(PDPage page, float x, float y, String uri) throws IOException {
        PDAnnotationLink link = new PDAnnotationLink();
        // The link area is always 100 by 20 points, with its lower-left corner at x, y in PDF user
        // space, where y counts up from the bottom.
        link.setRectangle(new PDRectangle(x, y, 100, 20));
        PDActionURI action = new PDActionURI();
        action.setURI(uri);
        link.setAction(action);
        page.getAnnotations().add(link);
    }

    /** runs a main class in its own JVM in dir; returns the exit code and, after it, the output */
    public static String[] run(File dir, String mainClass, String... args) throws Exception {
        // The child JVM gets this test's own class path, so it sees the same classes under test.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Djava.util.logging.config.file=/dev/null",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("run", ".txt");
        // The output goes to a file rather than a pipe, so a chatty child cannot block on a full
        // buffer. Stderr is merged into it in order.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        // a program that does not end in two minutes fails the run
        int code = p.waitFor(2, TimeUnit.MINUTES) ? p.exitValue() : p.destroyForcibly().waitFor();
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        out.delete();
        // Index 0 is the exit code as text, and index 1 is everything the program printed.
        return new String[]{"" + code, output};
    }
}
