/*
 * Stand-in for the PDF library's page graphics (outside code that can't be had): the lines,
 * rectangles and other shapes the decoder finds on one page, in page units with y up, and the
 * tests the grouping makes against them. Boxes are given as x1, x2, y1 (top), y2 (bottom).
 */
package org.jpedal.objects;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Vector;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.repositories.Vector_Float;
import org.jpedal.utils.repositories.Vector_Int;
import org.jpedal.utils.repositories.Vector_boolean;

public class PdfPageData {

    /** line segments */
    public Vector_Float l_x1 = new Vector_Float(), l_x2 = new Vector_Float(), l_y1 = new Vector_Float(), l_y2 = new Vector_Float();

    /** rectangles: left, right, top, bottom */
    public Vector_Float r_x1 = new Vector_Float(), r_x2 = new Vector_Float(), r_y1 = new Vector_Float(), r_y2 = new Vector_Float();

    /** rectangle areas */
    public Vector_Int r_size = new Vector_Int();

    /** painted paths, how each was painted (1 stroked only, 2 filled, 3 both), their place in the content and whether filled white */
    public Vector<Shape> s_outline = new Vector<>();
    public Vector_Int s_token_filltype = new Vector_Int();
    public Vector_Int s_token_number = new Vector_Int();
    public Vector_boolean s_token_is_white = new Vector_boolean();

    private float verticalLineX = -1;

    public void addLine(float x1, float y1, float x2, float y2) {
        l_x1.addElement(x1);
        l_y1.addElement(y1);
        l_x2.addElement(x2);
        l_y2.addElement(y2);
    }

    public void addRectangle(Rectangle2D r) {
        r_x1.addElement((float) r.getMinX());
        r_x2.addElement((float) r.getMaxX());
        r_y1.addElement((float) r.getMaxY());
        r_y2.addElement((float) r.getMinY());
        r_size.addElement((int) (r.getWidth() * r.getHeight()));
    }

    public void addShape(Shape outline, int fillType, int contentOrder, boolean white) {
        s_outline.addElement(outline);
        s_token_filltype.addElement(fillType);
        s_token_number.addElement(contentOrder);
        s_token_is_white.addElement(white);
    }

    public int getRectangleCount() {
        return r_x1.size();
    }

    public void deleteShape(int i) {
        s_outline.removeElementAt(i);
        s_token_filltype.removeElementAt(i);
        s_token_number.removeElementAt(i);
        s_token_is_white.removeElementAt(i);
    }

    /**
     * true when a vertical rule (a vertical line or rectangle side) lies between box a and box b,
     * left to right, and crosses the height of both; getVerticalLineX then gives its x
     */
    public boolean testVerticalBetween(float x1a, float x2a, float y1a, float y2a, float x1b, float x2b, float y1b, float y2b) {
        boolean aLeft = x1a + x2a <= x1b + x2b;
        float from = aLeft ? x2a : x2b, to = aLeft ? x1b : x1a;
        float[][] rules = verticals();
        for (float[] rule : rules) {
            float x = rule[0];
            if (x >= from && x <= to && crosses(rule[1], rule[2], y2a, y1a) && crosses(rule[1], rule[2], y2b, y1b)) {
                verticalLineX = x;
                return true;
            }
        }
        return false;
    }

    public float getVerticalLineX() {
        return verticalLineX;
    }

    /**
     * true when a horizontal rule at least minWidth long (any length for -1) lies between box a and
     * box b, top to bottom, and spans part of the width of both
     */
    public boolean testHorizontalBetween(float minWidth, float x1a, float x2a, float y1a, float y2a, float x1b, float x2b, float y1b, float y2b) {
        boolean aAbove = y1a + y2a >= y1b + y2b;
        float from = aAbove ? y1b : y1a, to = aAbove ? y2a : y2b;
        for (float[] rule : horizontals()) {
            float y = rule[0];
            if (rule[2] - rule[1] >= minWidth && y >= from && y <= to
                    && crosses(rule[1], rule[2], x1a, x2a) && crosses(rule[1], rule[2], x1b, x2b)) {
                return true;
            }
        }
        return false;
    }

    /** true when a rectangle holds one of the two points (mid x, middle of y1..y2) and not the other */
    public boolean isBrokenByBox(float midXa, float y1a, float y2a, float midXb, float y1b, float y2b) {
        for (int i = 0; i < getRectangleCount(); i++) {
            boolean a = inside(i, midXa, (y1a + y2a) / 2), b = inside(i, midXb, (y1b + y2b) / 2);
            if (a != b) {
                return true;
            }
        }
        return false;
    }

    /** records the page's rules and boxes in the trace; the stand-in keeps no other furniture */
    public void workoutPageFurniture() {
        LogWriter.writeMethod("Page furniture: " + l_x1.size() + " lines, " + getRectangleCount() + " rectangles, "
                + s_outline.size() + " shapes");
    }

    private boolean inside(int rect, float x, float y) {
        return x >= r_x1.elementAt(rect) && x <= r_x2.elementAt(rect) && y <= r_y1.elementAt(rect) && y >= r_y2.elementAt(rect);
    }

    private static boolean crosses(float lowA, float highA, float lowB, float highB) {
        return Math.min(lowA, highA) < Math.max(lowB, highB) && Math.max(lowA, highA) > Math.min(lowB, highB);
    }

    /** {x, low y, high y} of each vertical line and each rectangle side */
    private float[][] verticals() {
        Vector<float[]> rules = new Vector<>();
        for (int i = 0; i < l_x1.size(); i++) {
            if (Math.abs(l_x1.elementAt(i) - l_x2.elementAt(i)) < 1) {
                rules.add(new float[]{l_x1.elementAt(i), l_y1.elementAt(i), l_y2.elementAt(i)});
            }
        }
        for (int i = 0; i < getRectangleCount(); i++) {
            rules.add(new float[]{r_x1.elementAt(i), r_y2.elementAt(i), r_y1.elementAt(i)});
            rules.add(new float[]{r_x2.elementAt(i), r_y2.elementAt(i), r_y1.elementAt(i)});
        }
        return rules.toArray(new float[0][]);
    }

    /** {y, low x, high x} of each horizontal line and each rectangle top and bottom */
    private float[][] horizontals() {
        Vector<float[]> rules = new Vector<>();
        for (int i = 0; i < l_x1.size(); i++) {
            if (Math.abs(l_y1.elementAt(i) - l_y2.elementAt(i)) < 1) {
                rules.add(new float[]{l_y1.elementAt(i), Math.min(l_x1.elementAt(i), l_x2.elementAt(i)), Math.max(l_x1.elementAt(i), l_x2.elementAt(i))});
            }
        }
        for (int i = 0; i < getRectangleCount(); i++) {
            rules.add(new float[]{r_y1.elementAt(i), r_x1.elementAt(i), r_x2.elementAt(i)});
            rules.add(new float[]{r_y2.elementAt(i), r_x1.elementAt(i), r_x2.elementAt(i)});
        }
        return rules.toArray(new float[0][]);
    }
}
