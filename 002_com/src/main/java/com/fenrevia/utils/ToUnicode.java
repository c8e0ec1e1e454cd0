package com.fenrevia.utils;

/**
 * Converts between characters and the escapes (\n, \t, \\uXXXX) that settings and edit fields
 * write them as.
 */
public class ToUnicode {

    /** replaces the escapes \n, \r, \t, \\ and \\uXXXX with their characters */
    public static String toUnicode(String text) {
        // Null comes back as null, and text without a backslash comes back as the same string.
        if (text == null || text.indexOf('\\') == -1) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 0 marks the end of the text, so a trailing backslash is kept as it is.
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c != '\\' || next == 0) {
                result.append(c);
            } else if (next == 'u' && i + 5 < text.length() && isHex(text.substring(i + 2, i + 6))) {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                // Together with the loop's own step, this skips the 'u' and the four digits.
                i += 5;
            } else if ("ntr\\".indexOf(next) != -1) {
                result.append(next == 'n' ? '\n' : next == 't' ? '\t' : next == 'r' ? '\r' : '\\');
                i++;
            } else {
                // An unknown escape such as \x keeps its backslash; the next character is copied
                // on the next pass.
                result.append(c);
            }
        }
        return result.toString();
    }

    /** writes every character outside printable ASCII (but line breaks and tabs) as \\uXXXX */
    public static String insertUnicodeEscapes(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c < 32 && c != '\n' && c != '\r' && c != '\t') || c > 126) {
                result.append(String.format("\\u%04x", (int) c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** turns the \\uXXXX escapes back into their characters */
    public static String remapUnicodeEscapes(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("\\u", i) && i + 5 < text.length() && isHex(text.substring(i + 2, i + 6))) {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }

    private static boolean isHex(String digits) {
        return digits.matches("[0-9a-fA-F]{4}");
    }
}
