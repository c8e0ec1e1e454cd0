/*
 * Stand-in for the PDF library's font tag helpers (outside code that can't be had). Text runs
 * carry their fonts as <FONT face="NAME" style="font-size:NNpt"> ... </FONT> tags.
 */
package org.jpedal.fonts;

import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fonts {

    private static final Pattern OPEN_TAG = Pattern.compile("<FONT [^>]*>");

    /** the face named in a FONT tag, or "" */
    public static String extractFontName(String tag) {
        int start = tag.indexOf("face=\"");
        if (start == -1) {
            return "";
        }
        int end = tag.indexOf('"', start + 6);
        return end == -1 ? "" : tag.substring(start + 6, end);
    }

    /** the point size in the style of a FONT tag, or 0 */
    public static int extractFontSize(String tag) {
        int style = tag.indexOf("font-size:");
        int pt = style == -1 ? -1 : tag.indexOf("pt", style);
        if (pt == -1) {
            return 0;
        }
        try {
            return (int) Float.parseFloat(tag.substring(style + 10, pt).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * the FONT tag open at the end of textSoFar, so that a new piece can reopen it; with none open
     * there, the first one of the whole content
     */
    public static String getActiveFontTag(String textSoFar, String content) {
        int open = textSoFar.lastIndexOf("<FONT ");
        if (open != -1 && textSoFar.indexOf("</FONT>", open) == -1) {
            return textSoFar.substring(open, textSoFar.indexOf('>', open) + 1);
        }
        Matcher first = OPEN_TAG.matcher(content);
        return first.find() ? first.group() : "";
    }

    /** drops FONT pairs that hold nothing, and a close that the same tag reopens at once */
    public static String cleanupTokens(String text) {
        if (text == null) {
            return null;
        }
        text = text.replaceAll("<FONT [^>]*></FONT>", "");
        int close = text.indexOf("</FONT><FONT ");
        while (close != -1) {
            int open = text.lastIndexOf("<FONT ", close);
            int end = text.indexOf('>', close + 7);
            if (open != -1 && end != -1 && text.substring(open, text.indexOf('>', open) + 1).equals(text.substring(close + 7, end + 1))) {
                text = text.substring(0, close) + text.substring(end + 1);
                close = text.indexOf("</FONT><FONT ", close);
            } else {
                close = text.indexOf("</FONT><FONT ", close + 1);
            }
        }
        return text;
    }

    /** the distinct opening FONT tags in the content, one a line */
    public static String extractFontsList(String content) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        Matcher m = OPEN_TAG.matcher(content == null ? "" : content);
        while (m.find()) {
            tags.add(m.group());
        }
        return String.join("\n", tags);
    }
}
