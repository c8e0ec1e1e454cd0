/*
 * Stand-in for the PDF library's sorts (outside code that can't be had).
 */
package org.jpedal.utils;

import java.util.Arrays;
import java.util.Comparator;

public class Sorts {

    /** items reordered ascending by primary, then by secondary */
    public static int[] quicksort(int[] primary, int[] secondary, int[] items) {
        return order(items, Comparator.<Integer>comparingInt(i -> primary[i]).thenComparingInt(i -> secondary[i]));
    }

    /**
     * items reordered descending by the first key, then the second, then the third (with y up and
     * a negated x, as sortedOrder passes them: top of the page first, then left before right)
     */
    public static int[] quicksort(int[] first, float[] second, float[] third, int[] items) {
        return order(items, Comparator.<Integer>comparingInt(i -> first[i])
                .thenComparingDouble(i -> second[i]).thenComparingDouble(i -> third[i]).reversed());
    }

    /** sorts the positions 0..n-1 of the key arrays and returns the items in that order */
    static int[] order(int[] items, Comparator<Integer> byPosition) {
        Integer[] positions = new Integer[items.length];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = i;
        }
        Arrays.sort(positions, byPosition);
        int[] sorted = new int[items.length];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = items[positions[i]];
        }
        return sorted;
    }
}
