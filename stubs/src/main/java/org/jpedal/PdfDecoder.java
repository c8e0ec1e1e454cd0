/*
 * Stand-in for the PDF library's decoder (outside code that can't be had). It hands the parsing
 * to PDFBox: decodePage runs the page's content stream once and fills, for that page, the text
 * runs (PdfData), the lines, rectangles and shapes (PdfPageData), the images (PdfImageData, the
 * pictures themselves in ObjectStore) and the links (PdfAnnots), all in page units with y up.
 */
package org.jpedal;

import java.awt.Image;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.PdfAnnots;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfImageData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;
import org.jpedal.utils.LogWriter;

public class PdfDecoder {

    private PDDocument document;

    private int pageNumber = 0;

    private boolean extractText = true, extractImages = true, extractShapes = true, scaledOutput = true;

    private int imageDpi = 72;

    private PdfThreshold thresholds = new PdfThreshold();

    private final PdfData pdfData = new PdfData();

    private PdfPageData pageData = new PdfPageData();

    private final PdfImageData imageData = new PdfImageData();

    private final PdfAnnots annots = new PdfAnnots();

    /** pages whose images are already listed */
    private final Set<Integer> pagesRead = new HashSet<>();

    /** useClient: decoding for the client window; the stand-in decodes the same way for both */
    public PdfDecoder(boolean useClient) {
    }

    /**
     * what to extract; thresholds decide when a gap in a run is a space; imageDpi sets the size of
     * the processed images; renderImages false leaves images out
     */
    public void initValues(boolean text, boolean images, boolean shapes, boolean unused, PdfThreshold thresholds,
                           int imageDpi, boolean drawInteractively, int debugLevel, boolean renderImages) {
        extractText = text;
        extractImages = images && renderImages;
        extractShapes = shapes;
        this.thresholds = thresholds;
        if (imageDpi > 0) {
            this.imageDpi = imageDpi;
        }
    }

    /** processed images keep the size of the raw image instead of their size on the page */
    public void disableScaledOutput() {
        scaledOutput = false;
    }

    public void openPdfFile(String file) throws Exception {
        closePdfFile();
        document = PDDocument.load(new File(file));
        pagesRead.clear();
    }

    /** title, author, subject, keywords, creator, producer, creation and modification dates */
    public String[] getInformation() {
        PDDocumentInformation info = document.getDocumentInformation();
        return new String[]{info.getTitle(), info.getAuthor(), info.getSubject(), info.getKeywords(),
                info.getCreator(), info.getProducer(),
                info.getCreationDate() == null ? null : info.getCreationDate().getTime().toString(),
                info.getModificationDate() == null ? null : info.getModificationDate().getTime().toString()};
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** decodes page (from 1) into the page's data; display is the client mode, decoded the same way */
    public void decodePage(boolean display, int page) throws Exception {
        PDPage pdPage = document.getPage(page - 1);
        pageNumber = page;
        pdfData.flush();
        pageData = new PdfPageData();
        annots.clear();
        boolean listImages = pagesRead.add(page);
        new PageReader(pdPage, page, listImages).processPage(pdPage);
        for (PDAnnotation annotation : pdPage.getAnnotations()) {
            if (annotation instanceof PDAnnotationLink) {
                PDAction action = ((PDAnnotationLink) annotation).getAction();
                PDRectangle r = annotation.getRectangle();
                annots.addLink(action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null,
                        r.getLowerLeftX() + " " + r.getLowerLeftY() + " " + r.getUpperRightX() + " " + r.getUpperRightY());
            }
        }
        LogWriter.writeLog("Page " + page + " decoded: " + pdfData.getRawTextElementCount() + " text runs, "
                + imageData.getImageCount() + " images listed");
    }

    /** the page drawn at scale (1 is 72 dots an inch) */
    public BufferedImage getPageAsImage(int page, float scale) throws IOException {
        return new PDFRenderer(document).renderImage(page - 1, scale);
    }

    /** the last page decoded */
    public int getPageNumber() {
        return pageNumber;
    }

    public int getMinX(int page) {
        return (int) crop(page).getLowerLeftX();
    }

    public int getMaxX(int page) {
        return (int) crop(page).getUpperRightX();
    }

    public int getMinY(int page) {
        return (int) crop(page).getLowerLeftY();
    }

    public int getMaxY(int page) {
        return (int) crop(page).getUpperRightY();
    }

    private PDRectangle crop(int page) {
        return document.getPage(page - 1).getCropBox();
    }

    public PdfData getPdfData() {
        return pdfData;
    }

    public PdfPageData getPdfPageData() {
        return pageData;
    }

    public PdfImageData getPdfImageData() {
        return imageData;
    }

    public PdfAnnots getPdfAnnotsData() {
        return annots;
    }

    /** clears the text, graphics and links of the page before the next; the image list stays */
    public void flushObjectValues(boolean all) {
        pdfData.flush();
        pageData = new PdfPageData();
        annots.clear();
        if (all) {
            clearPdfImageData();
        }
    }

    /** lets every page list its images again when decoded */
    public void markAllPagesAsUnread() {
        pagesRead.clear();
    }

    public void clearPdfImageData() {
        imageData.clear();
    }

    public void closePdfFile() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                LogWriter.writeLog("Exception " + e + " closing pdf");
            }
            document = null;
        }
    }

    /** runs one page's content stream, collecting its text runs, graphics and images */
    private class PageReader extends PDFGraphicsStreamEngine {

        private final int page;

        private final boolean listImages;

        /** the position of the operator being run in the content stream */
        private int contentOrder = 0;

        private int imageCount = 0;

        private final GeneralPath path = new GeneralPath();

        private final List<Line2D> pathLines = new ArrayList<>();

        private final List<Rectangle2D> pathRectangles = new ArrayList<>();

        private Point2D subpathStart;

        /** the text run being built */
        private StringBuilder run;

        private String runTag, lastTag, runFace;

        private float runX1, runX2, runBaseline, runSize, runSpaceWidth, runCharSpacing;

        private int runSizePt, runGlyphs, runOrder;

        private boolean lastWasSpace;

        PageReader(PDPage pdPage, int page, boolean listImages) {
            super(pdPage);
            this.page = page;
            this.listImages = listImages;
        }

        @Override
        public void processPage(PDPage pdPage) throws IOException {
            super.processPage(pdPage);
            endRun();
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            contentOrder++;
            super.processOperator(operator, operands);
        }

        @Override
        protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
            String text = font.toUnicode(code);
            if (!extractText || text == null) {
                return;
            }
            float size = trm.getScalingFactorY(), x = trm.getTranslateX(), baseline = trm.getTranslateY();
            float width = displacement.getX() * trm.getScalingFactorX();
            float spaceWidth = font.getSpaceWidth() > 0 ? font.getSpaceWidth() : 250;
            float space = spaceWidth * size / 1000;
            String face = font.getName() == null ? "Unknown" : font.getName().replaceFirst("^[A-Z]{6}\\+", "");
            int sizePt = Math.round(size);
            String tag = "<FONT face=\"" + face + "\" style=\"font-size:" + sizePt + "pt\">";
            boolean blank = text.trim().isEmpty();

            if (run != null && (Math.abs(baseline - runBaseline) > runSize * 0.3f || x < runX2 - size
                    || x - runX2 > space * 3)) {
                endRun();
            }
            if (run == null) {
                if (blank) {
                    return;
                }
                run = new StringBuilder(tag);
                runTag = tag;
                lastTag = tag;
                runX1 = x;
                runX2 = x;
                runBaseline = baseline;
                runSize = size;
                runOrder = contentOrder;
                runGlyphs = 0;
                lastWasSpace = false;
            } else {
                if (!tag.equals(lastTag)) {
                    run.append("</FONT>").append(tag);
                    lastTag = tag;
                }
                float gap = x - runX2;
                if (!blank && !lastWasSpace && gap > space * thresholds.getThreshold(tag)) {
                    glyph(runX2, gap, " ");
                }
            }
            if (blank && lastWasSpace) {
                run.append(text);
            } else {
                glyph(x, width, escape(text));
            }
            lastWasSpace = blank;
            runX2 = Math.max(runX2, x + width);
            runSize = Math.max(runSize, size);
            runSizePt = sizePt;
            runFace = face;
            runSpaceWidth = spaceWidth;
            runCharSpacing = getGraphicsState().getTextState().getCharacterSpacing();
        }

        private void glyph(float x, float width, String text) {
            run.append(PdfData.marker).append(x).append(PdfData.marker).append(width).append(PdfData.marker).append(text);
            runGlyphs++;
        }

        private void endRun() {
            if (run != null) {
                run.append("</FONT>");
                pdfData.addRawFragment(run.toString(), runTag, runFace, runSizePt, runX1, runX2,
                        runBaseline + runSize, runBaseline, runSpaceWidth, runCharSpacing, runGlyphs, runOrder, true, page);
                run = null;
            }
        }

        private String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
            Rectangle2D box = new Rectangle2D.Double(p0.getX(), p0.getY(), 0, 0);
            box.add(p1);
            box.add(p2);
            box.add(p3);
            path.append(box, false);
            pathRectangles.add(box);
        }

        @Override
        public void moveTo(float x, float y) {
            path.moveTo(x, y);
            subpathStart = new Point2D.Float(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            Point2D from = path.getCurrentPoint();
            path.lineTo(x, y);
            if (from != null) {
                pathLines.add(new Line2D.Float(from, new Point2D.Float(x, y)));
            }
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            path.curveTo(x1, y1, x2, y2, x3, y3);
        }

        @Override
        public Point2D getCurrentPoint() {
            Point2D current = path.getCurrentPoint();
            return current == null ? new Point2D.Float() : current;
        }

        @Override
        public void closePath() {
            Point2D from = path.getCurrentPoint();
            if (from != null && subpathStart != null && !from.equals(subpathStart)) {
                pathLines.add(new Line2D.Float(from, subpathStart));
            }
            path.closePath();
        }

        @Override
        public void endPath() {
            path.reset();
            pathLines.clear();
            pathRectangles.clear();
        }

        @Override
        public void strokePath() {
            paint(1);
        }

        @Override
        public void fillPath(int windingRule) {
            paint(2);
        }

        @Override
        public void fillAndStrokePath(int windingRule) {
            paint(3);
        }

        /** records the painted path: its lines when stroked, its rectangles, and its outline */
        private void paint(int fillType) {
            if (extractShapes) {
                if (fillType != 2) {
                    for (Line2D line : pathLines) {
                        pageData.addLine((float) line.getX1(), (float) line.getY1(), (float) line.getX2(), (float) line.getY2());
                    }
                }
                for (Rectangle2D box : pathRectangles) {
                    pageData.addRectangle(box);
                }
                boolean white = false;
                try {
                    white = fillType != 1 && (getGraphicsState().getNonStrokingColor().toRGB() & 0xFFFFFF) == 0xFFFFFF;
                } catch (IOException | RuntimeException e) {
                    LogWriter.writeLog("Exception " + e + " reading fill colour");
                }
                pageData.addShape((GeneralPath) path.clone(), fillType, contentOrder, white);
            }
            endPath();
        }

        @Override
        public void clip(int windingRule) {
            // the clipping path is ended by the following n operator
        }

        @Override
        public void shadingFill(COSName shadingName) {
            // a shading paints no line, box or text
        }

        @Override
        public void drawImage(PDImage image) throws IOException {
            if (!extractImages || !listImages) {
                return;
            }
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            float w = ctm.getScalingFactorX(), h = ctm.getScalingFactorY();
            String name = "page" + page + "image" + (imageCount++);
            BufferedImage raw = image.getImage();
            if (raw.getType() == BufferedImage.TYPE_CUSTOM) {
                raw = ObjectStore.convertToRGB(raw);
            }
            BufferedImage processed = raw;
            int width = Math.round(w * imageDpi / 72), height = Math.round(h * imageDpi / 72);
            if (scaledOutput && width > 0 && height > 0) {
                processed = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                processed.createGraphics().drawImage(raw.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            }
            ObjectStore.storeImage("R" + name, raw, image.getSuffix());
            ObjectStore.storeImage(name, processed, image.getSuffix());
            imageData.addImage(name, page, ctm.getTranslateX(), ctm.getTranslateY(), w, h);
        }
    }
}
