package com.fenrevia.utils.functions;

/**
 * Cleans a tag read from the data into the form the token file uses: line breaks and other
 * control characters dropped, runs of spaces made one.
 */
public class RemoveNonTokenChars {

    public static String remove(StringBuffer tag) {
        StringBuilder token = new StringBuilder(tag.length());
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            // Control characters become spaces, so a line break between words merges with the
            // spaces around it.
            if (c < 32) {
                c = ' ';
            }
            // A space is kept only after a non-space, so leading spaces and runs are dropped: "a\n
            // b" gives "a b".
            if (c != ' ' || (token.length() > 0 && token.charAt(token.length() - 1) != ' ')) {
                token.append(c);
            }
        }
        return token.toString().trim();
    }
}
