/*
 * Holds one change record made of an int position and a package-name string, and moves it through
 * Thrift protocols and Java serialization. read and write look up a scheme factory in SCHEMES by
 * the protocol's scheme class. The standard scheme writes tagged fields and skips ones it does not
 * know; the tuple scheme writes both values bare, in a fixed order. Whether changedPosition was
 * assigned is kept in a bit of __isset_bitfield, while packageName counts as set whenever it is
 * non-null. Java serialization wraps the same read and write paths in a compact protocol over the
 * object stream.
 */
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

import org.apache.thrift.orig.EncodingUtils;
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

public class LAppsChange implements TBase<LAppsChange, LAppsChange._Fields>, Serializable, Cloneable {
  public static final TStruct STRUCT_DESC = new TStruct("LAppsChange");

  /**
   * Each descriptor pairs a name with its wire type code (8 is i32, 11 is string) and its field
   * id. The standard scheme writes these ids, and its read switch matches on the same numbers 1
   * and 2.
   */
  public static final TField CHANGED_POSITION_FIELD_DESC = new TField("changedPosition", (byte)8, (short)1);
  public static final TField PACKAGE_NAME_FIELD_DESC = new TField("packageName", (byte)11, (short)2);

  /**
   * Keyed by scheme class, and read and write look the factory up here. If a protocol's key is missing,
   * get returns null and the call fails with a NullPointerException.
   */
  public static final Map<Class<?>, SchemeFactory> SCHEMES = new HashMap<Class<?>, SchemeFactory>();
  static {
    SCHEMES.put(StandardScheme.class, new LAppsChangeStandardSchemeFactory());
    SCHEMES.put(TupleScheme.class, new LAppsChangeTupleSchemeFactory());
  }

  /**
   * A primitive that defaults to 0, so its value cannot show whether it was ever read;
   * isSetChangedPosition consults the isset bit instead.
   */
  public int changedPosition; // required
  public String packageName; // required

  /** The set of fields this struct contains. */
  public enum _Fields implements TFieldIdEnum {
    CHANGED_POSITION((short)1, "changedPosition"),
    PACKAGE_NAME((short)2, "packageName");

    /**
     * Filled once in the static block below with every enum constant, keyed by its field name.
     */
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

  // isset id assignments
  private static final int __CHANGEDPOSITION_ISSET_ID = 0;
  /**
   * Bit 0 (__CHANGEDPOSITION_ISSET_ID) records whether changedPosition was assigned, and it is the
   * only bit used.
   */
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> META_DATA_MAP;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // requirement 1 = required; value types 8 = i32, 11 = string
    tmpMap.put(_Fields.CHANGED_POSITION, new FieldMetaData("changedPosition", (byte)1, 
        new FieldValueMetaData((byte)8)));
    tmpMap.put(_Fields.PACKAGE_NAME, new FieldMetaData("packageName", (byte)1, 
        new FieldValueMetaData((byte)11)));
    META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
    // Registers the unmodifiable map under this class, so metadata lookups by class can find these
    // two fields.
    FieldMetaData.addStructMetaDataMap(LAppsChange.class, META_DATA_MAP);
  }

  public static TStruct getStructDesc() {
    return STRUCT_DESC;
  }

  public static TField getChangedPositionFieldDesc() {
    return CHANGED_POSITION_FIELD_DESC;
  }

  public static TField getPackageNameFieldDesc() {
    return PACKAGE_NAME_FIELD_DESC;
  }

  /** Returns true if field changedPosition is set (has been assigned a value) and false otherwise */
  public boolean isSetChangedPosition() {
    return EncodingUtils.testBit(__isset_bitfield, __CHANGEDPOSITION_ISSET_ID);
  }

  /**
   * Only flips the bit and leaves the stored changedPosition untouched, so clearing the flag keeps
   * the old number in the field.
   */
  public void setChangedPositionIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CHANGEDPOSITION_ISSET_ID, value);
  }

  /** Returns true if field packageName is set (has been assigned a value) and false otherwise */
  public boolean isSetPackageName() {
    return this.packageName != null;
  }

  public void setPackageNameIsSet(boolean value) {
    // Passing true does nothing, because packageName's set state comes from being non-null. Only
    // false has an effect, and it clears the value to null.
    if (!value) {
      this.packageName = null;
    }
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LAppsChange)
      return this.deepEquals((LAppsChange)that);
    return false;
  }

  public boolean deepEquals(LAppsChange that) {
    if (that == null)
      return false;

    // changedPosition is compared by value and its isset bit is ignored. Two objects that both
    // hold 0 are equal even if only one of them was read from the wire.
    if (this.changedPosition != that.changedPosition)
      return false;

    boolean this_present_packageName = true && this.isSetPackageName();
    boolean that_present_packageName = true && that.isSetPackageName();
    // Two null packageNames count as equal, and one null against one non-null counts as unequal;
    // otherwise String.equals decides.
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
    // Every instance returns the same value, which stays consistent with equals, since equal
    // objects then always share a hash.
    return 0;
  }

  public int compareTo(LAppsChange other) {
    // Objects of different runtime classes are ordered by class name; the field comparisons below
    // only run when both have the same class.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Each field is first ordered by its isset flag, and Boolean false sorts before true, so an
    // unset field comes first. Values are compared only when both are set. Example: this with
    // position 3 against other with position 5 returns a negative result before packageName is
    // looked at.
    lastComparison = Boolean.valueOf(isSetChangedPosition()).compareTo(other.isSetChangedPosition());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetChangedPosition()) {
      lastComparison = TBaseHelper.compareTo(this.changedPosition, other.changedPosition);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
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
    // Dispatches to the standard or tuple scheme by the protocol's scheme class, and that scheme
    // overwrites this object's fields in place.
    SCHEMES.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    SCHEMES.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LAppsChange(");

    sb.append("changedPosition:");
    sb.append(this.changedPosition);
    sb.append(", ");
    sb.append("packageName:");
    if (this.packageName == null) {
      sb.append("null");
    } else {
      sb.append(this.packageName);
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only packageName can be checked here, because a null test is meaningless for the primitive
   * changedPosition.
   */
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
      // TException is wrapped because writeObject may only throw IOException; readObject below
      // wraps decoding and validate failures the same way.
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    try {
      // java serialization doesn't call the default constructor, so the isset bits are reset here
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  public static class LAppsChangeStandardSchemeFactory implements SchemeFactory {
    private LAppsChangeStandardSchemeFactory() {}

    @Override
    public LAppsChangeStandardScheme getScheme() {
      return new LAppsChangeStandardScheme();
    }
  }

  public static class LAppsChangeStandardScheme extends StandardScheme<LAppsChange> {
    private LAppsChangeStandardScheme() {}

    @Override
    public void read(TProtocol iprot, LAppsChange struct) throws IOException, TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
        {
          schemeField = iprot.readFieldBegin();
          // Type 0 is the stop marker that ends the struct, so the loop ends there.
          if (schemeField.type == 0) { // stop
            break;
          }
          switch (schemeField.id) {
            case 1: // CHANGED_POSITION
              // A field with id 1 but a different type is skipped rather than rejected.
              // changedPosition then stays unset, and the check after the loop throws.
              if (schemeField.type == 8) {
                struct.changedPosition = iprot.readI32();
                struct.setChangedPositionIsSet(true);
              } else { 
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 2: // PACKAGE_NAME
              if (schemeField.type == 11) {
                struct.packageName = iprot.readString();
                struct.setPackageNameIsSet(true);
              } else { 
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            // Unknown ids are skipped according to their type, so data that carries extra field
            // ids still decodes.
            default:
              TProtocolUtil.skip(iprot, schemeField.type);
          }
          iprot.readFieldEnd();
        }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetChangedPosition()) {
        throw new TProtocolException("Required field 'changedPosition' was not found in serialized data! Struct: " + struct.toString());
      }
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LAppsChange struct) throws TException {
      // validate runs before anything is written, so a null packageName throws before any part of
      // the struct is emitted.
      struct.validate();

      oprot.writeStructBegin(LAppsChange.getStructDesc());
      oprot.writeFieldBegin(LAppsChange.getChangedPositionFieldDesc());
      oprot.writeI32(struct.changedPosition);
      oprot.writeFieldEnd();
      // validate has already thrown on null, so here the test only guards the field block that
      // wraps the string.
      if (struct.packageName != null) {
        oprot.writeFieldBegin(LAppsChange.getPackageNameFieldDesc());
        oprot.writeString(struct.packageName);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static class LAppsChangeTupleSchemeFactory implements SchemeFactory {
    private LAppsChangeTupleSchemeFactory() {}

    @Override
    public LAppsChangeTupleScheme getScheme() {
      return new LAppsChangeTupleScheme();
    }
  }

  public static class LAppsChangeTupleScheme extends TupleScheme<LAppsChange> {
    private LAppsChangeTupleScheme() {}

    @Override
    public void write(TProtocol prot, LAppsChange struct) throws TException {
      // The tuple form has no field headers and no stop marker: it writes the int and then the
      // string, and read must take them in that same order. The cast throws ClassCastException for
      // any protocol that is not a TTupleProtocol.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.changedPosition);
      oprot.writeString(struct.packageName);
    }

    @Override
    public void read(TProtocol prot, LAppsChange struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.changedPosition = iprot.readI32();
      // Both fields are marked set unconditionally, because the tuple encoding carries no presence
      // information and no validate call follows.
      struct.setChangedPositionIsSet(true);
      struct.packageName = iprot.readString();
      struct.setPackageNameIsSet(true);
    }
  }

}
