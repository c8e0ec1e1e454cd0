/*
 * Stand-in for the PDF library's growable int list (outside code that can't be had).
 */
package org.jpedal.utils.repositories;

import java.util.Arrays;

public class Vector_Int {

    private int[] items;
    private int count;

    public Vector_Int() {
        this(16);
    }

    public Vector_Int(int capacity) {
        items = new int[Math.max(capacity, 1)];
    }

    public void addElement(int value) {
        if (count == items.length) {
            items = Arrays.copyOf(items, count * 2);
        }
        items[count++] = value;
    }

    public int elementAt(int i) {
        if (i >= count) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return items[i];
    }

    public void removeElementAt(int i) {
        System.arraycopy(items, i + 1, items, i, count - i - 1);
        count--;
    }

    public int size() {
        return count;
    }

    /** the values held, as a new array */
    public int[] get() {
        return Arrays.copyOf(items, count);
    }
}
