/*
 * Stand-in for the PDF library's string helpers (outside code that can't be had).
 */
package org.jpedal.utils;

public class Strip {

    /** collapses each run of spaces, tabs and line ends into one space */
    public static StringBuffer removeMultipleSpacesAndReturns(String text) {
        StringBuffer result = new StringBuffer();
        if (text == null) {
            return result;
        }
        boolean lastWasSpace = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean space = c == ' ' || c == '\t' || c == '\n' || c == '\r';
            if (!space) {
                result.append(c);
            } else if (!lastWasSpace) {
                result.append(' ');
            }
            lastWasSpace = space;
        }
        return result;
    }

    /** the text before a ** comment marker, or all of it; null stays null */
    public static String stripComment(String text) {
        if (text == null) {
            return null;
        }
        int comment = text.indexOf("**");
        return comment == -1 ? text : text.substring(0, comment);
    }

    /** the text with every space removed */
    public static String stripSpaces(String text) {
        return text.replace(" ", "");
    }
}
