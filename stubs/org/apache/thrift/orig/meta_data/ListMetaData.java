// Stand-in for org.apache.thrift.orig.meta_data.ListMetaData (repackaged libthrift 0.9.x).
package org.apache.thrift.orig.meta_data;

public class ListMetaData extends FieldValueMetaData {
  public final FieldValueMetaData elemMetaData;

  public ListMetaData(byte type, FieldValueMetaData elemMetaData) {
    super(type);
    this.elemMetaData = elemMetaData;
  }
}
