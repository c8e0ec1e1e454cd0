package com.fenrevia.utils.functions;

/**
 * The part of a name that is compared: its first count characters (0 = all, below 0 = none).
 */
public class GetSignificantCharacters {

    public static String get(String name, int count) {
        if (count < 0) {
            return "";
        }
        // With a count of 3, "Heading" gives "Hea"; a name shorter than count is returned whole.
        return count == 0 || name.length() <= count ? name : name.substring(0, count);
    }
}
