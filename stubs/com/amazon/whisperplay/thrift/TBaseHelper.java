// Stand-in for com.amazon.whisperplay.thrift.TBaseHelper (Amazon WhisperPlay SDK, not served):
// comparing and printing binary fields of generated structs.
package com.amazon.whisperplay.thrift;

public final class TBaseHelper {

  private TBaseHelper() {}

  /** Shorter arrays sort first; arrays of one length compare byte by byte. */
  public static int compareTo(byte[] a, byte[] b) {
    int sizeCompare = Integer.compare(a.length, b.length);
    if (sizeCompare != 0) {
      return sizeCompare;
    }
    for (int i = 0; i < a.length; i++) {
      int byteCompare = Byte.compare(a[i], b[i]);
      if (byteCompare != 0) {
        return byteCompare;
      }
    }
    return 0;
  }

  /** Appends the bytes as two-digit hex separated by spaces, at most 128 of them, then "...". */
  public static void toString(byte[] bytes, StringBuffer sb) {
    int limit = Math.min(bytes.length, 128);
    for (int i = 0; i < limit; i++) {
      if (i != 0) {
        sb.append(" ");
      }
      sb.append(String.format("%02X", bytes[i] & 0xFF));
    }
    if (bytes.length > limit) {
      sb.append(" ...");
    }
  }
}
