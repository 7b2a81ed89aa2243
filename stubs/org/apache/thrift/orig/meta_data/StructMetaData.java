// Stand-in for org.apache.thrift.orig.meta_data.StructMetaData (repackaged libthrift 0.9.x).
package org.apache.thrift.orig.meta_data;

import org.apache.thrift.orig.TBase;

public class StructMetaData extends FieldValueMetaData {
  public final Class<? extends TBase> structClass;

  public StructMetaData(byte type, Class<? extends TBase> structClass) {
    super(type);
    this.structClass = structClass;
  }
}
