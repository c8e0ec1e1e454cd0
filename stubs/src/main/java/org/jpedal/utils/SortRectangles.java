/*
 * Stand-in for the PDF library's sorts of line ends and rectangles (outside code that can't be
 * had).
 */
package org.jpedal.utils;

import java.util.Comparator;

public class SortRectangles {

    /** indices 0..count-1 in ascending x */
    public static int[] quicksort_lines(int count, int[] x) {
        return byKey(count, x);
    }

    /** indices 0..count-1 in ascending size */
    public static int[] quicksort_rectangles(int count, int[] sizes) {
        return byKey(count, sizes);
    }

    private static int[] byKey(int count, int[] key) {
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        return Sorts.order(indices, Comparator.comparingInt(i -> key[i]));
    }
}
