/*
 * Stand-in for the PDF library's list of images (outside code that can't be had): where each
 * image the decoder found is drawn (x, y at its bottom left, in page units), on which page, and
 * the name under which ObjectStore holds it.
 */
package org.jpedal.objects;

import java.util.ArrayList;
import java.util.List;

public class PdfImageData {

    private final List<float[]> places = new ArrayList<>();

    private final List<Integer> pages = new ArrayList<>();

    private final List<String> names = new ArrayList<>();

    public void addImage(String name, int page, float x, float y, float width, float height) {
        names.add(name);
        pages.add(page);
        places.add(new float[]{x, y, width, height});
    }

    public int getImageCount() {
        return names.size();
    }

    public float getImageXCoord(int i) {
        return places.get(i)[0];
    }

    public float getImageYCoord(int i) {
        return places.get(i)[1];
    }

    public float getImageWidth(int i) {
        return places.get(i)[2];
    }

    public float getImageHeight(int i) {
        return places.get(i)[3];
    }

    public int getImagePageID(int i) {
        return pages.get(i);
    }

    public String getImageName(int i) {
        return names.get(i);
    }

    public void clear() {
        names.clear();
        pages.clear();
        places.clear();
    }
}
