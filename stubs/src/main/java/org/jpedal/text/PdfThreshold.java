/*
 * Stand-in for the PDF library's space thresholds (outside code that can't be had): the fraction
 * of a font's space width that a gap must pass to count as a space, per font or by default.
 */
package org.jpedal.text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jpedal.fonts.Fonts;

public class PdfThreshold {

    private float defaultThreshold = 0.8f;

    private final Map<String, Float> byFont = new HashMap<>();

    /**
     * sets the default and reads one row per font: the attribute holding a number is its
     * threshold, the other (not the comment) its font name
     */
    public void setThresholds(float defaultValue, List rows) {
        defaultThreshold = defaultValue;
        byFont.clear();
        for (Object row : rows) {
            String font = null;
            Float value = null;
            for (Object a : ((Element) row).getAttributes()) {
                Attribute attribute = (Attribute) a;
                if (attribute.getName().equalsIgnoreCase("Comment")) {
                    continue;
                }
                try {
                    value = Float.valueOf(attribute.getValue().trim());
                } catch (NumberFormatException e) {
                    font = attribute.getValue().trim();
                }
            }
            if (font != null && value != null) {
                byFont.put(font, value);
            }
        }
    }

    /** the threshold for the font named in the font tag(s) */
    public float getThreshold(String fontData) {
        Float value = fontData == null ? null : byFont.get(Fonts.extractFontName(fontData));
        return value == null ? defaultThreshold : value;
    }
}
