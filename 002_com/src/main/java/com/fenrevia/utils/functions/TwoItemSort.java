package com.fenrevia.utils.functions;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts a list of items by two keys.
 */
public class TwoItemSort {

    /**
     * returns items with positions start to end (inclusive) ordered ascending by primary, then by
     * secondary; the keys are indexed by position
     */
    public static int[] sort(int start, int end, float[] primary, float[] secondary, int[] items) {
        int[] result = items.clone();
        // A range of one item or fewer returns the copy unchanged.
        if (end <= start) {
            return result;
        }
        Integer[] positions = new Integer[end - start + 1];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = start + i;
        }
        // The keys are read by position, not by item value; this object sort is stable, so equal
        // keys keep their order.
        Arrays.sort(positions, Comparator.<Integer>comparingDouble(i -> primary[i]).thenComparingDouble(i -> secondary[i]));
        for (int i = 0; i < positions.length; i++) {
            // Positions outside start to end keep their items. With start 1, end 2 and primary {_,
            // 5, 3}, the items at 1 and 2 swap.
            result[start + i] = items[positions[i]];
        }
        return result;
    }
}
