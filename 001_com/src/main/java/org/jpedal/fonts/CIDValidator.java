/*
 * Declares one static method, validateType2, that takes no arguments, returns nothing and keeps no
 * state.
 */
package org.jpedal.fonts;

public class CIDValidator {
    public static void validateType2() {
    }
}
