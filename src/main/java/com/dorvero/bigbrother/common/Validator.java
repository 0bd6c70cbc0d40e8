package com.dorvero.bigbrother.common;

public class Validator {
    /** The number a DVR reply gives, or 0 where it gives none. */
    public static int stringToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
