/*
 * Wraps a required list of LApplication structs and moves it through Thrift protocols and Java
 * serialization. read and write dispatch on the protocol's scheme class through SCHEMES. The
 * standard scheme writes a tagged list field of struct elements, and each element encodes or
 * decodes itself through its own write or read. The tuple scheme writes only an element count
 * followed by the elements. The list counts as set whenever it is non-null; the standard scheme
 * runs validate on both read and write and rejects a null list, while the tuple scheme runs no
 * validate.
 */
package com.amazon.storm.lightning.services.v2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.orig.TBase;
import org.apache.thrift.orig.TBaseHelper;
import org.apache.thrift.orig.TException;
import org.apache.thrift.orig.TFieldIdEnum;
import org.apache.thrift.orig.meta_data.FieldMetaData;
import org.apache.thrift.orig.meta_data.ListMetaData;
import org.apache.thrift.orig.meta_data.StructMetaData;
import org.apache.thrift.orig.protocol.TCompactProtocol;
import org.apache.thrift.orig.protocol.TField;
import org.apache.thrift.orig.protocol.TList;
import org.apache.thrift.orig.protocol.TProtocol;
import org.apache.thrift.orig.protocol.TProtocolException;
import org.apache.thrift.orig.protocol.TProtocolUtil;
import org.apache.thrift.orig.protocol.TStruct;
import org.apache.thrift.orig.protocol.TTupleProtocol;
import org.apache.thrift.orig.scheme.SchemeFactory;
import org.apache.thrift.orig.scheme.StandardScheme;
import org.apache.thrift.orig.scheme.TupleScheme;
import org.apache.thrift.orig.transport.TIOStreamTransport;

public class LAppsList implements TBase<LAppsList, LAppsList._Fields>, Serializable, Cloneable {
  public static final TStruct STRUCT_DESC = new TStruct("LAppsList");

  /**
   * Type 15 is list and the field id is 1; the standard read switch matches on these same numbers.
   */
  public static final TField FIELD_DESC = new TField("applications", (byte)15, (short)1);

  /**
   * Looked up by read and write with the protocol's scheme class. A class that is not a key gets
   * null and fails with NullPointerException.
   */
  public static final Map<Class<?>, SchemeFactory> SCHEMES = new HashMap<Class<?>, SchemeFactory>();
  static {
    SCHEMES.put(StandardScheme.class, new LAppsListStandardSchemeFactory());
    SCHEMES.put(TupleScheme.class, new LAppsListTupleSchemeFactory());
  }

  /**
   * Reading replaces this reference with a new ArrayList, so any list held before is not appended
   * to.
   */
  public List<LApplication> applications; // required

  /** The set of fields this struct contains. */
  public enum _Fields implements TFieldIdEnum {
    APPLICATIONS((short)1, "applications");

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

    public String getFieldName() {
      return _fieldName;
    }
  }
  public static final Map<_Fields, FieldMetaData> META_DATA_MAP;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // requirement 1 = required; 15 = list, 12 = struct
    tmpMap.put(_Fields.APPLICATIONS, new FieldMetaData("applications", (byte)1, 
        new ListMetaData((byte)15, 
            new StructMetaData((byte)12, LApplication.class))));
    META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
    // Registers the unmodifiable metadata under this class, recording the field as a required list
    // of LApplication structs.
    FieldMetaData.addStructMetaDataMap(LAppsList.class, META_DATA_MAP);
  }

  public static TStruct getStructDesc() {
    return STRUCT_DESC;
  }

  public static TField getApplicationsFieldDesc() {
    return FIELD_DESC;
  }

  /** Returns true if field applications is set (has been assigned a value) and false otherwise */
  public boolean isSetApplications() {
    return this.applications != null;
  }

  /**
   * true is a no-op, since presence comes from the list being non-null; false drops the list by
   * setting it to null.
   */
  public void setApplicationsIsSet(boolean value) {
    if (!value) {
      this.applications = null;
    }
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LAppsList)
      return this.deepEquals((LAppsList)that);
    return false;
  }

  public boolean deepEquals(LAppsList that) {
    if (that == null)
      return false;

    boolean this_present_applications = true && this.isSetApplications();
    boolean that_present_applications = true && that.isSetApplications();
    // Both null counts as equal and one null as unequal; otherwise List.equals compares the
    // elements pairwise in order, using LApplication.equals.
    if (this_present_applications || that_present_applications) {
      if (!(this_present_applications && that_present_applications))
        return false;
      if (!this.applications.equals(that.applications))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public int compareTo(LAppsList other) {
    // Different runtime classes are ordered by class name. Otherwise an unset list sorts before a
    // set one, and two set lists are compared through TBaseHelper.compareTo.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetApplications()).compareTo(other.isSetApplications());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetApplications()) {
      lastComparison = TBaseHelper.compareTo(this.applications, other.applications);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void read(TProtocol iprot) throws IOException, TException {
    // The scheme fills this object in place; the standard scheme also validates afterwards, so a
    // stream without the list field throws.
    SCHEMES.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    SCHEMES.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LAppsList(");

    sb.append("applications:");
    if (this.applications == null) {
      sb.append("null");
    } else {
      sb.append(this.applications);
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TProtocolException {
    // check for required fields
    if (applications == null) {
      throw new TProtocolException("Required field 'applications' was not present! Struct: " + toString());
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Encodes with the compact protocol, so the Java stream carries the standard-scheme form,
      // and validate runs before any bytes are written.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    try {
      // A TException from decoding, including a failed validate, is rethrown wrapped in
      // IOException.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  public static class LAppsListStandardSchemeFactory implements SchemeFactory {
    private LAppsListStandardSchemeFactory() {}

    @Override
    public LAppsListStandardScheme getScheme() {
      return new LAppsListStandardScheme();
    }
  }

  public static class LAppsListStandardScheme extends StandardScheme<LAppsList> {
    private LAppsListStandardScheme() {}

    @Override
    public void read(TProtocol iprot, LAppsList struct) throws IOException, TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == 0) { // stop
            break;
          }
          switch (schemeField.id) {
            case 1: // APPLICATIONS
              // A field with id 1 but a type other than list is skipped, which leaves applications
              // null, so the validate call after the loop throws.
              if (schemeField.type == 15) {
                {
                  // appList.size is both the initial capacity and the loop bound. A negative value
                  // makes the ArrayList constructor throw IllegalArgumentException.
                  TList appList = iprot.readListBegin();
                  struct.applications = new ArrayList<LApplication>(appList.size);
                  // Each element is decoded in order by LApplication.read on the same protocol.
                  // Example: a header of size 3 leads to three element reads and a list of three
                  // entries.
                  for (int i = 0; i < appList.size; ++i)
                  {
                    LApplication application;
                    application = new LApplication();
                    application.read(iprot);
                    struct.applications.add(application);
                  }
                  iprot.readListEnd();
                }
                struct.setApplicationsIsSet(true);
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

      // validate only requires the list to be present, so a list of size 0 passes.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LAppsList struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(LAppsList.getStructDesc());
      if (struct.applications != null) {
        oprot.writeFieldBegin(LAppsList.getApplicationsFieldDesc());
        {
          // The header declares element type 12 (struct) and the current size, and the loop then
          // writes exactly that many elements, so the list must not change size during the write.
          oprot.writeListBegin(new TList((byte)12, struct.applications.size()));
          for (LApplication application : struct.applications)
          {
            application.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static class LAppsListTupleSchemeFactory implements SchemeFactory {
    private LAppsListTupleSchemeFactory() {}

    @Override
    public LAppsListTupleScheme getScheme() {
      return new LAppsListTupleScheme();
    }
  }

  public static class LAppsListTupleScheme extends TupleScheme<LAppsList> {
    private LAppsListTupleScheme() {}

    @Override
    public void write(TProtocol prot, LAppsList struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      {
        // The tuple form has no field header: the size goes out as a bare i32, followed by each
        // element, and read relies on this count-first order.
        oprot.writeI32(struct.applications.size());
        for (LApplication application : struct.applications)
        {
          application.write(oprot);
        }
      }
    }

    @Override
    public void read(TProtocol prot, LAppsList struct) throws IOException, TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      {
        // The element type 12 is fixed here rather than read, and the bare i32 count alone drives
        // the loop. A count of 0 yields an empty list, which is still marked set.
        TList appList = new TList((byte)12, iprot.readI32());
        struct.applications = new ArrayList<LApplication>(appList.size);
        for (int i = 0; i < appList.size; ++i)
        {
          LApplication application;
          application = new LApplication();
          application.read(iprot);
          struct.applications.add(application);
        }
      }
      struct.setApplicationsIsSet(true);
    }
  }

}
