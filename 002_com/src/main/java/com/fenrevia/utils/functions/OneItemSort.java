package com.fenrevia.utils.functions;

import java.util.Arrays;

/**
 * Sorts a list of names.
 */
public class OneItemSort {

    /** a sorted copy */
    public static String[] sort(String[] items) {
        // The caller's array keeps its order; Strings sort by character code, so "Zeta" comes
        // before "alpha".
        String[] sorted = items.clone();
        Arrays.sort(sorted);
        return sorted;
    }
}
