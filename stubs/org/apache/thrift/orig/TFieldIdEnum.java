// Stand-in for org.apache.thrift.orig.TFieldIdEnum (repackaged libthrift 0.9.x): the field ids of
// a generated struct.
package org.apache.thrift.orig;

public interface TFieldIdEnum {

  short getThriftFieldId();

  String getFieldName();
}
