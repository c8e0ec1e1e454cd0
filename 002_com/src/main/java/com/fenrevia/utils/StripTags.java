package com.fenrevia.utils;

/**
 * Turns tagged content into plain text. Tags are anything in angle brackets; user tags are the
 * program's own markers written as <~NAME ...>.
 */
public class StripTags {

    /** characters stripPunctuation removes (the punctuation setting) */
    public static String punctuation = "\";.,;():-'";

    /** removes every tag and decodes the basic entities */
    public static String strip(String text) {
        return strip(text, false);
    }

    /**
     * removes the tags and decodes the basic entities; with keepUserTags the <~...> tags stay, for
     * stripUserTags to remove later
     */
    public static String strip(String text, boolean keepUserTags) {
        if (text == null) {
            return "";
        }
        StringBuilder plain = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A '<' with no later '>' is kept as plain text, along with everything after it.
            int close = c == '<' ? text.indexOf('>', i) : -1;
            if (close == -1) {
                plain.append(c);
                i++;
            } else {
                if (keepUserTags && text.startsWith("<~", i)) {
                    // The whole user tag, brackets included, is copied so that stripUserTags can
                    // still match it.
                    plain.append(text, i, close + 1);
                }
                i = close + 1;
            }
        }
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return plain.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** removes the <~...> user tags */
    public static String stripUserTags(String text) {
        // The pattern stops at the first '>', so a user tag cannot contain '>'.
        return text.replaceAll("<~[^>]*>", "");
    }

    /** removes the punctuation characters */
    public static String stripPunctuation(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (punctuation.indexOf(c) == -1) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
