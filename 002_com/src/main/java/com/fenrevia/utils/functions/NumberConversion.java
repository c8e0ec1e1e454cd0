package com.fenrevia.utils.functions;

/**
 * Writes whole numbers in words ("12" gives "twelve"), so that "page 12" matches "page twelve".
 */
public class NumberConversion {

    private static final String[] SMALL = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
            "nineteen"};

    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};

    /** the number in words, or null when the text is not a whole number */
    public String get(String text) {
        String digits = text == null ? "" : text.trim();
        // At most nine digits keeps the value below the int limit; signs, decimals and spaces
        // inside give null.
        if (!digits.matches("\\d{1,9}")) {
            return null;
        }
        return words(Integer.parseInt(digits));
    }

    private static String words(int n) {
        if (n < 20) {
            return SMALL[n];
        }
        if (n < 100) {
            // 21 gives "twenty-one"; 40 gives "forty".
            return TENS[n / 10] + (n % 10 == 0 ? "" : "-" + SMALL[n % 10]);
        }
        if (n < 1000) {
            return SMALL[n / 100] + " hundred" + (n % 100 == 0 ? "" : " and " + words(n % 100));
        }
        if (n < 1000000) {
            // "and" comes before a remainder under 100: 1005 gives "one thousand and five", and
            // 1250 gives "one thousand two hundred and fifty".
            return words(n / 1000) + " thousand" + (n % 1000 == 0 ? "" : (n % 1000 < 100 ? " and " : " ") + words(n % 1000));
        }
        // 2000001 gives "two million one", without "and".
        return words(n / 1000000) + " million" + (n % 1000000 == 0 ? "" : " " + words(n % 1000000));
    }
}
