/*
 * Stand-in for the PDF library's base of the text grouping (outside code that can't be had): the
 * per-fragment arrays the grouping subclasses work on, filled from a page's PdfData, and the
 * fragment housekeeping they call. Used alone it gives the page's fragments ungrouped.
 */
package org.jpedal.grouping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jdom.Element;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;

public class PdfGenericGrouping {

    /** one slot a fragment; y1 is the top and y2 the bottom */
    protected float[] f_x1, f_x2, f_y1, f_y2, mid_x, mid_y, f_bottom_x1, f_bottom_x2, space_width, scaled_space, heights;

    protected String[] contents, names, plotting, raw_data, font_data, f_font_used;

    protected boolean[] isUsed, f_is_horizontal;

    /** f_is_master and f_is_break hold -1 for none */
    protected int[] f_end_font_size, f_start_font_size, f_is_master, f_is_break, line_count, text_length, move_command, token_counter;

    protected PdfPageData page_data;

    protected PdfData pdf_data;

    protected PdfThreshold current_thresholds;

    /** the fragments not yet used, in content order */
    protected int[] getUnusedFragments() {
        int[] unused = new int[isUsed.length];
        int count = 0;
        for (int i = 0; i < isUsed.length; i++) {
            if (!isUsed[i]) {
                unused[count++] = i;
            }
        }
        return Arrays.copyOf(unused, count);
    }

    /** the number of fragments not yet used */
    protected int getFragmentCount() {
        return getUnusedFragments().length;
    }

    /** takes the hidden glyph positions out of every fragment, leaving text and font tags */
    protected void removeEncoding() {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                contents[i] = removeHiddenMarkers(contents[i]);
            }
        }
    }

    /** the content without its marker x marker width marker runs */
    protected String removeHiddenMarkers(String content) {
        String[] parts = content.split(String.valueOf(PdfData.marker), -1);
        StringBuilder text = new StringBuilder(parts[0]);
        for (int i = 3; i < parts.length; i += 3) {
            text.append(parts[i]);
        }
        return text.toString();
    }

    /** fills the fragment arrays from the raw runs of pdf_data */
    protected void copyDataToFragmentArrays() {
        int count = pdf_data.getRawTextElementCount();
        f_x1 = Arrays.copyOf(pdf_data.f_x1, count);
        f_x2 = Arrays.copyOf(pdf_data.f_x2, count);
        f_y1 = Arrays.copyOf(pdf_data.f_y1, count);
        f_y2 = Arrays.copyOf(pdf_data.f_y2, count);
        space_width = Arrays.copyOf(pdf_data.space_width, count);
        heights = Arrays.copyOf(pdf_data.heights, count);
        contents = Arrays.copyOf(pdf_data.contents, count);
        plotting = Arrays.copyOf(pdf_data.plotting, count);
        raw_data = Arrays.copyOf(pdf_data.raw_data, count);
        font_data = Arrays.copyOf(pdf_data.font_data, count);
        f_font_used = Arrays.copyOf(pdf_data.f_font_used, count);
        f_end_font_size = Arrays.copyOf(pdf_data.f_end_font_size, count);
        text_length = Arrays.copyOf(pdf_data.text_length, count);
        move_command = Arrays.copyOf(pdf_data.move_command, count);
        token_counter = Arrays.copyOf(pdf_data.token_counter, count);
        f_is_horizontal = Arrays.copyOf(pdf_data.f_is_horizontal, count);
        f_start_font_size = f_end_font_size.clone();
        f_bottom_x1 = f_x1.clone();
        f_bottom_x2 = f_x2.clone();
        names = new String[count];
        isUsed = new boolean[count];
        mid_x = new float[count];
        mid_y = new float[count];
        scaled_space = new float[count];
        f_is_master = new int[count];
        f_is_break = new int[count];
        line_count = new int[count];
        for (int i = 0; i < count; i++) {
            mid_x[i] = (f_x1[i] + f_x2[i]) / 2;
            mid_y[i] = (f_y1[i] + f_y2[i]) / 2;
            scaled_space[i] = space_width[i] * f_end_font_size[i] / 1000;
            f_is_master[i] = -1;
            f_is_break[i] = -1;
            line_count[i] = 1;
            names[i] = "" + i;
        }
    }

    /** drops the used and emptied fragments from every array */
    protected void garbageCollectFragments() {
        int[] keep = new int[contents.length];
        int count = 0;
        for (int i = 0; i < contents.length; i++) {
            if (!isUsed[i] && contents[i] != null) {
                keep[count++] = i;
            }
        }
        keep = Arrays.copyOf(keep, count);
        f_x1 = pick(f_x1, keep);
        f_x2 = pick(f_x2, keep);
        f_y1 = pick(f_y1, keep);
        f_y2 = pick(f_y2, keep);
        mid_x = pick(mid_x, keep);
        mid_y = pick(mid_y, keep);
        f_bottom_x1 = pick(f_bottom_x1, keep);
        f_bottom_x2 = pick(f_bottom_x2, keep);
        space_width = pick(space_width, keep);
        scaled_space = pick(scaled_space, keep);
        heights = pick(heights, keep);
        contents = pick(contents, keep);
        names = pick(names, keep);
        plotting = pick(plotting, keep);
        raw_data = pick(raw_data, keep);
        font_data = pick(font_data, keep);
        f_font_used = pick(f_font_used, keep);
        f_is_horizontal = pick(f_is_horizontal, keep);
        f_end_font_size = pick(f_end_font_size, keep);
        f_start_font_size = pick(f_start_font_size, keep);
        f_is_master = pick(f_is_master, keep);
        f_is_break = pick(f_is_break, keep);
        line_count = pick(line_count, keep);
        text_length = pick(text_length, keep);
        move_command = pick(move_command, keep);
        token_counter = pick(token_counter, keep);
        isUsed = new boolean[count];
    }

    private static float[] pick(float[] a, int[] keep) {
        float[] r = new float[keep.length];
        for (int i = 0; i < keep.length; i++) r[i] = a[keep[i]];
        return r;
    }

    private static int[] pick(int[] a, int[] keep) {
        int[] r = new int[keep.length];
        for (int i = 0; i < keep.length; i++) r[i] = a[keep[i]];
        return r;
    }

    private static boolean[] pick(boolean[] a, int[] keep) {
        boolean[] r = new boolean[keep.length];
        for (int i = 0; i < keep.length; i++) r[i] = a[keep[i]];
        return r;
    }

    private static String[] pick(String[] a, int[] keep) {
        String[] r = new String[keep.length];
        for (int i = 0; i < keep.length; i++) r[i] = a[keep[i]];
        return r;
    }

    /** the page's text runs, ungrouped, as the page's text elements (one Value a run) */
    public void decodePageFragments(PdfData pdfData, int page) {
        pdf_data = pdfData;
        copyDataToFragmentArrays();
        removeEncoding();
        List<Element> values = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            Element value = new Element("Value");
            value.setAttribute("content", contents[i]);
            value.setAttribute("is_master", "false");
            value.setAttribute("plot_string", plotting[i]);
            value.setAttribute("raw_data", raw_data[i]);
            value.setAttribute("scaled_space_width", "" + scaled_space[i]);
            value.setAttribute("shape_data", page + " " + (int) f_x1[i] + " " + (int) f_y2[i] + " " + (int) f_x2[i] + " " + (int) f_y1[i]);
            value.setAttribute("line_count", "1");
            value.setAttribute("line_height", "" + heights[i]);
            value.setAttribute("x1", "" + f_x1[i]);
            value.setAttribute("x2", "" + f_x2[i]);
            value.setAttribute("y1", "" + f_y1[i]);
            value.setAttribute("y2", "" + f_y2[i]);
            value.setAttribute("fonts_used", font_data[i]);
            values.add(value);
        }
        pdfData.resetTextList(values);
    }
}
