/*
 * Stand-in for the PDF library's growable String list (outside code that can't be had).
 */
package org.jpedal.utils.repositories;

import java.util.ArrayList;

public class Vector_String {

    private final ArrayList<String> items;

    public Vector_String() {
        items = new ArrayList<>();
    }

    public Vector_String(int capacity) {
        items = new ArrayList<>(capacity);
    }

    public void addElement(String value) {
        items.add(value);
    }

    public String elementAt(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }
}
