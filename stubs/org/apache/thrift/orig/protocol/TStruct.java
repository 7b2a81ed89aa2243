// Stand-in for org.apache.thrift.orig.protocol.TStruct (repackaged libthrift 0.9.x): a struct header.
package org.apache.thrift.orig.protocol;

public final class TStruct {
  public final String name;

  public TStruct(String n) {
    name = n;
  }
}
