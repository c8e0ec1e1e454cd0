/*
 * Stand-in for the PDF library's page text (outside code that can't be had). The decoder fills it
 * for one page: parallel raw arrays with one slot per text run, and a list of text elements that
 * the grouping later replaces with its grouped values.
 *
 * A run's contents hold its fonts as <FONT face="NAME" style="font-size:NNpt"> tags and, for each
 * glyph, marker x marker width marker text (x and width in page units).
 */
package org.jpedal.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jdom.Document;
import org.jdom.Element;

public class PdfData {

    /** separates the hidden glyph positions from the text (a private-use character, legal in XML) */
    public static final char marker = '\uE000';

    public float[] f_x1, f_x2, f_y1, f_y2, f_character_spacing, heights, space_width;

    public String[] contents, plotting, raw_data, font_data, f_font_used;

    public int[] text_length, f_end_font_size, move_command, token_counter;

    public boolean[] f_is_horizontal;

    private int rawCount;

    private List<Element> textElements = new ArrayList<>();

    public PdfData() {
        allocate(32);
    }

    private void allocate(int size) {
        f_x1 = grow(f_x1, size);
        f_x2 = grow(f_x2, size);
        f_y1 = grow(f_y1, size);
        f_y2 = grow(f_y2, size);
        f_character_spacing = grow(f_character_spacing, size);
        heights = grow(heights, size);
        space_width = grow(space_width, size);
        contents = grow(contents, size);
        plotting = grow(plotting, size);
        raw_data = grow(raw_data, size);
        font_data = grow(font_data, size);
        f_font_used = grow(f_font_used, size);
        text_length = grow(text_length, size);
        f_end_font_size = grow(f_end_font_size, size);
        move_command = grow(move_command, size);
        token_counter = grow(token_counter, size);
        f_is_horizontal = f_is_horizontal == null ? new boolean[size] : Arrays.copyOf(f_is_horizontal, size);
    }

    private static float[] grow(float[] a, int size) {
        return a == null ? new float[size] : Arrays.copyOf(a, size);
    }

    private static int[] grow(int[] a, int size) {
        return a == null ? new int[size] : Arrays.copyOf(a, size);
    }

    private static String[] grow(String[] a, int size) {
        return a == null ? new String[size] : Arrays.copyOf(a, size);
    }

    /** adds one text run found by the decoder, with its text element */
    public void addRawFragment(String content, String fontTag, String fontName, int fontSize, float x1, float x2,
                               float top, float bottom, float spaceWidth, float charSpacing, int glyphs,
                               int contentOrder, boolean horizontal, int page) {
        if (rawCount == f_x1.length) {
            allocate(rawCount * 2);
        }
        int n = rawCount++;
        contents[n] = content;
        font_data[n] = fontTag;
        f_font_used[n] = fontName;
        f_end_font_size[n] = fontSize;
        f_x1[n] = x1;
        f_x2[n] = x2;
        f_y1[n] = top;
        f_y2[n] = bottom;
        heights[n] = top - bottom;
        space_width[n] = spaceWidth;
        f_character_spacing[n] = charSpacing;
        text_length[n] = glyphs;
        token_counter[n] = contentOrder;
        move_command[n] = 1;
        f_is_horizontal[n] = horizontal;
        plotting[n] = x1 + " " + top + " " + x2 + " " + bottom + " " + page + " -1 ";
        raw_data[n] = plotting[n];

        Element text = new Element("text");
        text.setAttribute("x1", x1 + "");
        text.setAttribute("y1", top + "");
        text.setAttribute("x2", x2 + "");
        text.setAttribute("y2", bottom + "");
        text.setAttribute("token_counter", contentOrder + "");
        text.setAttribute("content", content);
        textElements.add(text);
    }

    public int getRawTextElementCount() {
        return rawCount;
    }

    /** appends a piece split off raw run n, which keeps n's font and other values */
    public void addRawBrokenFragment(int n, StringBuffer text, float x1, float x2, float y1, float y2, String rawData) {
        if (rawCount == f_x1.length) {
            allocate(rawCount * 2);
        }
        int piece = rawCount++;
        String content = text.toString();
        contents[piece] = content.endsWith("</FONT>") ? content : content + "</FONT>";
        font_data[piece] = font_data[n];
        f_font_used[piece] = f_font_used[n];
        f_end_font_size[piece] = f_end_font_size[n];
        f_x1[piece] = x1;
        f_x2[piece] = x2;
        f_y1[piece] = y1;
        f_y2[piece] = y2;
        heights[piece] = heights[n];
        space_width[piece] = space_width[n];
        f_character_spacing[piece] = f_character_spacing[n];
        text_length[piece] = (content.length() - content.replace("" + marker, "").length()) / 3;
        token_counter[piece] = token_counter[n];
        move_command[piece] = move_command[n];
        f_is_horizontal[piece] = f_is_horizontal[n];
        plotting[piece] = rawData;
        raw_data[piece] = rawData;
    }

    public int getTextElementCount() {
        return textElements.size();
    }

    public Element getTextElementAt(int i) {
        return textElements.get(i);
    }

    public void setTextElementAt(int i, Element element) {
        textElements.set(i, element);
    }

    /** removes text element i and, while the raw runs still match the elements, raw run i */
    public void removeTextElementAt(int i) {
        if (textElements.size() == rawCount) {
            for (Object array : new Object[]{f_x1, f_x2, f_y1, f_y2, f_character_spacing, heights, space_width,
                    contents, plotting, raw_data, font_data, f_font_used, text_length, f_end_font_size,
                    move_command, token_counter, f_is_horizontal}) {
                System.arraycopy(array, i + 1, array, i, rawCount - i - 1);
            }
            rawCount--;
        }
        textElements.remove(i);
    }

    /** replaces the text elements, as the grouping does with its grouped values */
    public void resetTextList(List list) {
        textElements = new ArrayList<>(list);
    }

    public List getBlankTextList() {
        return new ArrayList();
    }

    /** the text elements as one document */
    public Document getAllTextElements() {
        Element root = new Element("PAGE");
        for (Element text : textElements) {
            root.addContent((Element) text.clone());
        }
        return new Document(root);
    }

    /** empties it for the next page */
    public void flush() {
        rawCount = 0;
        textElements = new ArrayList<>();
    }
}
