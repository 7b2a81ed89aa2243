// Stand-in for org.apache.thrift.orig.meta_data.FieldMetaData (repackaged libthrift 0.9.x): the
// description of one field, and the registry of each struct class's field descriptions.
package org.apache.thrift.orig.meta_data;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.orig.TBase;
import org.apache.thrift.orig.TFieldIdEnum;

public class FieldMetaData {
  public final String fieldName;
  public final byte requirementType;
  public final FieldValueMetaData valueMetaData;
  private static final Map<Class<? extends TBase>, Map<? extends TFieldIdEnum, FieldMetaData>> structMap =
      new HashMap<Class<? extends TBase>, Map<? extends TFieldIdEnum, FieldMetaData>>();

  public FieldMetaData(String name, byte req, FieldValueMetaData vMetaData) {
    this.fieldName = name;
    this.requirementType = req;
    this.valueMetaData = vMetaData;
  }

  public static synchronized void addStructMetaDataMap(Class<? extends TBase> sClass, Map<? extends TFieldIdEnum, FieldMetaData> map) {
    structMap.put(sClass, map);
  }
}
