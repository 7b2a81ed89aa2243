// Stand-in for org.apache.thrift.orig.protocol.TList (repackaged libthrift 0.9.x): a list header.
package org.apache.thrift.orig.protocol;

public final class TList {
  public final byte elemType;
  public final int size;

  public TList(byte t, int s) {
    elemType = t;
    size = s;
  }
}
