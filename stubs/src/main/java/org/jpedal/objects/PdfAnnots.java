/*
 * Stand-in for the PDF library's annotations of a page (outside code that can't be had): one
 * element per link, with its URI and its Rect as "x1 y1 x2 y2".
 */
package org.jpedal.objects;

import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class PdfAnnots {

    private final List<Element> links = new ArrayList<>();

    public void addLink(String uri, String rect) {
        Element link = new Element("Annot");
        link.setAttribute("Subtype", "Link");
        if (uri != null) {
            link.setAttribute("URI", uri);
        }
        link.setAttribute("Rect", rect);
        links.add(link);
    }

    public int getTextElementCount() {
        return links.size();
    }

    public Element getTextElementAt(int i) {
        return links.get(i);
    }

    public void clear() {
        links.clear();
    }
}
