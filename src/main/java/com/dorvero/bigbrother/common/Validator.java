/*
 * Parses number text from DVR replies, using Integer.MIN_VALUE as the failure value.
 */
package com.dorvero.bigbrother.common;

public class Validator {
    /** The number a DVR reply gives, or Integer.MIN_VALUE (unset) where it gives none. */
    public static int stringToInt(String value) {
        try {
            // trim allows padding, so " 42 " gives 42. Null, empty, 4.2 or out-of-range text
            // throws and maps to MIN_VALUE, the same result the text -2147483648 itself gives.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }
}
