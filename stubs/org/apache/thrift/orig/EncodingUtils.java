// Stand-in for org.apache.thrift.orig.EncodingUtils (repackaged libthrift 0.9.x): the isset bit
// helpers, handed on to org.apache.thrift.EncodingUtils.
package org.apache.thrift.orig;

public class EncodingUtils {

  public static boolean testBit(byte v, int position) {
    return org.apache.thrift.EncodingUtils.testBit(v, position);
  }

  public static boolean testBit(short v, int position) {
    return org.apache.thrift.EncodingUtils.testBit(v, position);
  }

  public static byte setBit(byte v, int position, boolean value) {
    return org.apache.thrift.EncodingUtils.setBit(v, position, value);
  }

  public static short setBit(short v, int position, boolean value) {
    return org.apache.thrift.EncodingUtils.setBit(v, position, value);
  }
}
