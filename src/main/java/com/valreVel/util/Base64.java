package com.valreVel.util;

/**
 * The project writes some of its literals (class names, keys, URLs) through decodeToString. In
 * this build nothing is decoded: decodeToString gives back the string it is given, so those
 * literals stand in the code as they are written.
 */
public final class Base64 {

    private Base64() {
    }

    /** Returns value unchanged; no decoding takes place. */
    public static String decodeToString(String value) {
        return value;
    }
}
