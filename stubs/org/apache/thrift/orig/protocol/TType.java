// Stand-in for org.apache.thrift.orig.protocol.TType (repackaged libthrift 0.9.x): wire type
// codes, the same as org.apache.thrift.protocol.TType.
package org.apache.thrift.orig.protocol;

public final class TType {
  public static final byte STOP = org.apache.thrift.protocol.TType.STOP;
  public static final byte I32 = org.apache.thrift.protocol.TType.I32;
  public static final byte STRING = org.apache.thrift.protocol.TType.STRING;
  public static final byte STRUCT = org.apache.thrift.protocol.TType.STRUCT;
  public static final byte LIST = org.apache.thrift.protocol.TType.LIST;

  private TType() {}
}
