/*
 * Stand-in for the PDF library's growable boolean list (outside code that can't be had).
 */
package org.jpedal.utils.repositories;

import java.util.ArrayList;

public class Vector_boolean {

    private final ArrayList<Boolean> items = new ArrayList<>();

    public void addElement(boolean value) {
        items.add(value);
    }

    public boolean elementAt(int i) {
        return items.get(i);
    }

    public void removeElementAt(int i) {
        items.remove(i);
    }

    public int size() {
        return items.size();
    }
}
