// Stand-in for org.apache.thrift.orig.TBaseHelper (repackaged libthrift 0.9.x): comparisons and
// printing for generated structs, handed on to org.apache.thrift.TBaseHelper.
package org.apache.thrift.orig;

import java.nio.ByteBuffer;
import java.util.List;

public final class TBaseHelper {

  private TBaseHelper() {}

  public static int compareTo(boolean a, boolean b) {
    return org.apache.thrift.TBaseHelper.compareTo(a, b);
  }

  public static int compareTo(int a, int b) {
    return org.apache.thrift.TBaseHelper.compareTo(a, b);
  }

  public static int compareTo(long a, long b) {
    return org.apache.thrift.TBaseHelper.compareTo(a, b);
  }

  public static int compareTo(double a, double b) {
    return org.apache.thrift.TBaseHelper.compareTo(a, b);
  }

  public static int compareTo(String a, String b) {
    return org.apache.thrift.TBaseHelper.compareTo(a, b);
  }

  @SuppressWarnings("rawtypes")
  public static int compareTo(Comparable a, Comparable b) {
    return org.apache.thrift.TBaseHelper.compareTo(a, b);
  }

  @SuppressWarnings("rawtypes")
  public static int compareTo(List a, List b) {
    return org.apache.thrift.TBaseHelper.compareTo(a, b);
  }

  public static void toString(ByteBuffer bb, StringBuilder sb) {
    org.apache.thrift.TBaseHelper.toString(bb, sb);
  }
}
