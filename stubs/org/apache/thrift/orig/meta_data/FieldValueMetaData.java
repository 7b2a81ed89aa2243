// Stand-in for org.apache.thrift.orig.meta_data.FieldValueMetaData (repackaged libthrift 0.9.x):
// the wire type of a field's value.
package org.apache.thrift.orig.meta_data;

public class FieldValueMetaData {
  public final byte type;
  private final boolean binary;

  public FieldValueMetaData(byte type, boolean binary) {
    this.type = type;
    this.binary = binary;
  }

  public FieldValueMetaData(byte type) {
    this(type, false);
  }
}
