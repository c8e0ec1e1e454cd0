package com.fenrevia.utils.functions;

/**
 * Reads the comment of a setting, written after ** ("0.8 ** space threshold").
 */
public class GetComment {

    /** the text after the first **, trimmed, or "" */
    public static String get(String value) {
        int comment = value == null ? -1 : value.indexOf("**");
        // "0.8 ** space threshold" gives "space threshold"; null or no ** gives "".
        return comment == -1 ? "" : value.substring(comment + 2).trim();
    }
}
