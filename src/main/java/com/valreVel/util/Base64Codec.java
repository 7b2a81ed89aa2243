package com.valreVel.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 data codec on top of android.util.Base64. The flags are those of android.util.Base64
 * (0 DEFAULT, 1 NO_PADDING, 2 NO_WRAP, 8 URL_SAFE ...).
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(String data, int flags) {
        return android.util.Base64.decode(data, flags);
    }

    /** Decodes data (padded or not) and reads the bytes as UTF-8 text. */
    public static String decode(String data) {
        return new String(android.util.Base64.decode(data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String encode(byte[] data, int flags) {
        return android.util.Base64.encodeToString(data, flags);
    }

    public static String encodeToString(byte[] data, int flags) {
        return android.util.Base64.encodeToString(data, flags);
    }
}
