package com.fenrevia.grouping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;

/**
 * lays the text of an area out as a table, and holds the box borders and column widths the story
 * grouping works with
 */
public class PdfTableGrouping extends PdfLineSpaceSeparator {

    /** borders of the box around each fragment */
    protected int[] bound_x1, bound_y1, bound_x2, bound_y2;

    /** width of each story's column */
    protected float[] col_width;

    /**
     * return the text between x1,y1 (bottom left) and x2,y2 (top right) as one table: rows are
     * fragments whose middles share a line, columns are x ranges used by the rows; type 23 gives
     * comma-separated values, 24 an HTML table with a border of minWidth and, if asked, column
     * widths and cell alignment. keepFonts keeps the font tags in the cells.
     */
    public final Element extractTextAsTable(float x1, float y1, float x2, float y2, int page, int type,
                                            boolean keepFonts, boolean keepWidths, boolean keepAlignment,
                                            int minWidth) {

        //split the text at frequent breaks, triple spaces and vertical lines
        copyBrokenDataToFragmentArrays(x1, y1, x2, y2, !keepFonts);

        int count = contents.length;

        //rows, top of page first
        int[] byTop = getsortedUnusedFragments(false, true);
        List<List<Integer>> rows = new ArrayList<List<Integer>>();
        float rowTop = 0, rowBottom = 0;
        // byTop is ascending, so walking it backwards visits the highest fragment first.
        for (int i = byTop.length - 1; i > -1; i--) {
            int fragment = byTop[i];
            // A fragment joins the current row while its middle lies between the top and bottom of
            // the fragment that opened the row; otherwise it opens a new row.
            if (rows.isEmpty() || mid_y[fragment] > rowTop || mid_y[fragment] < rowBottom) {
                rows.add(new ArrayList<Integer>());
                rowTop = f_y1[fragment];
                rowBottom = f_y2[fragment];
            }
            rows.get(rows.size() - 1).add(fragment);
        }

        //columns, from the x ranges of all fragments left to right
        int[] byX = getsortedUnusedFragments(true, false);
        List<float[]> columns = new ArrayList<float[]>();
        for (int fragment : byX) {
            float[] last = columns.isEmpty() ? null : columns.get(columns.size() - 1);
            // Fragments come in x order, so only the last column can overlap: 10-50, 40-80 and
            // 100-120 give the columns 10-80 and 100-120.
            if (last != null && f_x1[fragment] <= last[1]) {
                last[1] = Math.max(last[1], f_x2[fragment]);
            } else {
                columns.add(new float[]{f_x1[fragment], f_x2[fragment]});
            }
        }

        StringBuilder table = new StringBuilder();
        if (type == PdfAlgorithm.TABLE_HTML) {
            table.append("<TABLE border=\"").append(minWidth).append("\">\n");
        }

        for (List<Integer> row : rows) {
            String[] cells = new String[columns.size()];
            float[] cellX1 = new float[columns.size()], cellX2 = new float[columns.size()];
            for (int c = 0; c < columns.size(); c++) {
                cells[c] = "";
            }
            //fragments of a cell in x order
            row.sort((a, b) -> Float.compare(f_x1[a], f_x1[b]));
            for (int fragment : row) {
                int c = 0;
                // The cell is the first column whose right edge is not left of the fragment's
                // middle; anything further right falls in the last column.
                while (c < columns.size() - 1 && mid_x[fragment] > columns.get(c)[1]) {
                    c++;
                }
                if (cells[c].length() == 0) {
                    cellX1[c] = f_x1[fragment];
                } else {
                    // Fragments sharing a cell are joined with one space, left to right.
                    cells[c] += " ";
                }
                cells[c] += contents[fragment].trim();
                cellX2[c] = f_x2[fragment];
            }

            if (type == PdfAlgorithm.TABLE_HTML) {
                table.append("<TR>");
                for (int c = 0; c < cells.length; c++) {
                    float[] column = columns.get(c);
                    table.append("<TD");
                    if (keepWidths) {
                        table.append(" width=\"").append((int) (column[1] - column[0])).append('"');
                    }
                    if (keepAlignment && cells[c].length() > 0) {
                        float left = cellX1[c] - column[0], right = column[1] - cellX2[c];
                        // Centred when both gaps are within 2 units of each other and the left gap
                        // exceeds 2; right when the right gap is smaller; otherwise no align
                        // attribute, so left.
                        if (Math.abs(left - right) < 2 && left > 2) {
                            table.append(" align=\"center\"");
                        } else if (right < left) {
                            table.append(" align=\"right\"");
                        }
                    }
                    table.append('>').append(cells[c]).append("</TD>");
                }
                table.append("</TR>\n");
            } else {
                for (int c = 0; c < cells.length; c++) {
                    // Every cell is quoted and embedded quotes are doubled, so commas and quotes
                    // in the text survive.
                    table.append(c == 0 ? "" : ",").append('"').append(cells[c].replace("\"", "\"\"")).append('"');
                }
                table.append('\n');
            }
        }

        if (type == PdfAlgorithm.TABLE_HTML) {
            table.append("</TABLE>");
        }

        //the table as one text object covering the area
        String fonts = "";
        for (int i = 0; i < count; i++) {
            fonts += font_data[i] == null ? "" : font_data[i];
        }
        // Gives the left-top corner then the right-bottom one, since y1 is the bottom and y2 the
        // top.
        String plot = x1 + " " + y2 + " " + x2 + " " + y1 + " " + page + " -1 ";
        Element value = new Element("Value");
        value.setAttribute("content", table.toString());
        value.setAttribute("is_master", "false");
        value.setAttribute("plot_string", plot);
        value.setAttribute("raw_data", plot);
        // Space width and line height come from the first fragment, or 0 when the area held no
        // text.
        value.setAttribute("scaled_space_width", "" + (count > 0 ? scaled_space[0] : 0));
        value.setAttribute("shape_data", page + " " + (int) x1 + " " + (int) y1 + " " + (int) x2 + " " + (int) y2);
        value.setAttribute("line_count", "" + rows.size());
        value.setAttribute("line_height", "" + (count > 0 ? heights[0] : 0));
        value.setAttribute("x1", "" + x1);
        value.setAttribute("x2", "" + x2);
        // y1 and y2 are swapped to match the top-first order of plot_string.
        value.setAttribute("y1", "" + y2);
        value.setAttribute("y2", "" + y1);
        value.setAttribute("fonts_used", "[" + Fonts.extractFontsList(fonts) + "]");

        return value;
    }
}
