package com.valreVel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as text.
 */
public final class DigestUtils {
    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    private DigestUtils() {
    }

    /** MD5 of data as 32 lower case hex digits; null when data is null. */
    public static String digest(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(HEX[(b & 0xf0) >> 4]);
                sb.append(HEX[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("DigestUtils", "MD5 not available", e);
            return null;
        }
    }
}
