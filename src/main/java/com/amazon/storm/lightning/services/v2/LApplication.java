package com.amazon.storm.lightning.services.v2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.orig.TBase;
import org.apache.thrift.orig.TBaseHelper;
import org.apache.thrift.orig.TException;
import org.apache.thrift.orig.TFieldIdEnum;
import org.apache.thrift.orig.meta_data.FieldMetaData;
import org.apache.thrift.orig.meta_data.FieldValueMetaData;
import org.apache.thrift.orig.protocol.TCompactProtocol;
import org.apache.thrift.orig.protocol.TField;
import org.apache.thrift.orig.protocol.TProtocol;
import org.apache.thrift.orig.protocol.TProtocolException;
import org.apache.thrift.orig.protocol.TProtocolUtil;
import org.apache.thrift.orig.protocol.TStruct;
import org.apache.thrift.orig.protocol.TTupleProtocol;
import org.apache.thrift.orig.scheme.SchemeFactory;
import org.apache.thrift.orig.scheme.StandardScheme;
import org.apache.thrift.orig.scheme.TupleScheme;
import org.apache.thrift.orig.transport.TIOStreamTransport;

/**
 * Thrift struct for one application of an LAppsList, named by its required package name. Java
 * serialization goes through the compact protocol.
 */
public class LApplication implements TBase<LApplication, LApplication._Fields>, Serializable, Cloneable {
  public static final TStruct STRUCT_DESC = new TStruct("LApplication");

  public static final TField PACKAGE_NAME_FIELD_DESC = new TField("packageName", (byte)11, (short)1);

  public static final Map<Class<?>, SchemeFactory> SCHEMES = new HashMap<Class<?>, SchemeFactory>();
  static {
    SCHEMES.put(StandardScheme.class, new LApplicationStandardSchemeFactory());
    SCHEMES.put(TupleScheme.class, new LApplicationTupleSchemeFactory());
  }

  public String packageName; // required

  /** The set of fields this struct contains. */
  public enum _Fields implements TFieldIdEnum {
    PACKAGE_NAME((short)1, "packageName");

    public static final Map<String, _Fields> BY_NAME = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        BY_NAME.put(field.getFieldName(), field);
      }
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public String getFieldName() {
      return _fieldName;
    }
  }

  public static final Map<_Fields, FieldMetaData> META_DATA_MAP;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // requirement 1 = required; value type 11 = string
    tmpMap.put(_Fields.PACKAGE_NAME, new FieldMetaData("packageName", (byte)1, 
        new FieldValueMetaData((byte)11)));
    META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(LApplication.class, META_DATA_MAP);
  }

  /** Returns true if field packageName is set (has been assigned a value) and false otherwise */
  public boolean isSetPackageName() {
    return this.packageName != null;
  }

  public void setPackageNameIsSet(boolean value) {
    if (!value) {
      this.packageName = null;
    }
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LApplication)
      return this.deepEquals((LApplication)that);
    return false;
  }

  public boolean deepEquals(LApplication that) {
    if (that == null)
      return false;

    boolean this_present_packageName = true && this.isSetPackageName();
    boolean that_present_packageName = true && that.isSetPackageName();
    if (this_present_packageName || that_present_packageName) {
      if (!(this_present_packageName && that_present_packageName))
        return false;
      if (!this.packageName.equals(that.packageName))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(LApplication other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetPackageName()).compareTo(other.isSetPackageName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPackageName()) {
      lastComparison = TBaseHelper.compareTo(this.packageName, other.packageName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void read(TProtocol iprot) throws IOException, TException {
    SCHEMES.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    SCHEMES.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LApplication(");

    sb.append("packageName:");
    if (this.packageName == null) {
      sb.append("null");
    } else {
      sb.append(this.packageName);
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TProtocolException {
    // check for required fields
    if (packageName == null) {
      throw new TProtocolException("Required field 'packageName' was not present! Struct: " + toString());
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  public static class LApplicationStandardSchemeFactory implements SchemeFactory {
    private LApplicationStandardSchemeFactory() {}

    @Override
    public LApplicationStandardScheme getScheme() {
      return new LApplicationStandardScheme();
    }
  }

  public static class LApplicationStandardScheme extends StandardScheme<LApplication> {
    private LApplicationStandardScheme() {}

    @Override
    public void read(TProtocol iprot, LApplication struct) throws IOException, TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == 0) { // stop
            break;
          }
          switch (schemeField.id) {
            case 1: // PACKAGE_NAME
              if (schemeField.type == 11) {
                struct.packageName = iprot.readString();
                struct.setPackageNameIsSet(true);
              } else { 
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            default:
              TProtocolUtil.skip(iprot, schemeField.type);
          }
          iprot.readFieldEnd();
        }
      iprot.readStructEnd();

      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LApplication struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.packageName != null) {
        oprot.writeFieldBegin(PACKAGE_NAME_FIELD_DESC);
        oprot.writeString(struct.packageName);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static class LApplicationTupleSchemeFactory implements SchemeFactory {
    private LApplicationTupleSchemeFactory() {}

    @Override
    public LApplicationTupleScheme getScheme() {
      return new LApplicationTupleScheme();
    }
  }

  public static class LApplicationTupleScheme extends TupleScheme<LApplication> {
    private LApplicationTupleScheme() {}

    @Override
    public void write(TProtocol prot, LApplication struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeString(struct.packageName);
    }

    @Override
    public void read(TProtocol prot, LApplication struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.packageName = iprot.readString();
      struct.setPackageNameIsSet(true);
    }
  }

}
