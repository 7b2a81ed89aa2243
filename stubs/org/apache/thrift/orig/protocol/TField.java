// Stand-in for org.apache.thrift.orig.protocol.TField (repackaged libthrift 0.9.x): a field header.
package org.apache.thrift.orig.protocol;

public class TField {
  public final String name;
  public final byte type;
  public final short id;

  public TField(String n, byte t, short i) {
    name = n;
    type = t;
    id = i;
  }
}
