/*
 * Stand-in for the PDF library's lenient number reader (outside code that can't be had).
 */
package org.jpedal.utils;

public class ToInteger {

    /** the leading whole number in the text, or 0 when there is none */
    public static int getInteger(String text) {
        String trimmed = text == null ? "" : text.trim();
        int end = 0;
        if (end < trimmed.length() && (trimmed.charAt(0) == '-' || trimmed.charAt(0) == '+')) {
            end++;
        }
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        try {
            return Integer.parseInt(trimmed.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
