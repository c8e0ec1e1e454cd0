/*
 * Stand-in for the PDF library's lenient number reader (outside code that can't be had).
 */
package org.jpedal.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToInteger {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /** the first whole number in the text ("<~START>72.5<~END>" gives 72), or 0 when there is none */
    public static int getInteger(String text) {
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        try {
            return m.find() ? Integer.parseInt(m.group()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
