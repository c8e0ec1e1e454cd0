/*
 * Stand-in for the PDF library's growable float list (outside code that can't be had), used for
 * the page's line and rectangle coordinates.
 */
package org.jpedal.utils.repositories;

import java.util.Arrays;

public class Vector_Float {

    private float[] items = new float[16];
    private int count;

    public void addElement(float value) {
        if (count == items.length) {
            items = Arrays.copyOf(items, count * 2);
        }
        items[count++] = value;
    }

    public float elementAt(int i) {
        if (i >= count) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return items[i];
    }

    public int size() {
        return count;
    }
}
