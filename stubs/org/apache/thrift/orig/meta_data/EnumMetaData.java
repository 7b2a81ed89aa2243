// Stand-in for org.apache.thrift.orig.meta_data.EnumMetaData (repackaged libthrift 0.9.x).
package org.apache.thrift.orig.meta_data;

public class EnumMetaData extends FieldValueMetaData {
  public final Class<? extends Enum> enumClass;

  public EnumMetaData(byte type, Class<? extends Enum> enumClass) {
    super(type);
    this.enumClass = enumClass;
  }
}
