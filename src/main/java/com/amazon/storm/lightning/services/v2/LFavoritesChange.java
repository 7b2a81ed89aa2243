/*
 * Carries two lists of LShortcut values, addList and removeList, and moves them to and from Thrift
 * protocols. read and write look up a factory in SCHEME_FACTORIES by the protocol's scheme class.
 * The work then goes to one of two schemes: a standard scheme, which writes tagged fields and
 * checks both lists after reading, or a tuple scheme, which writes the two lists back to back with
 * no field headers. A list counts as set exactly when it is non-null. Java serialization reuses
 * read and write through a compact protocol, so both lists must be non-null for an instance to
 * serialize.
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

public class LFavoritesChange implements TBase<LFavoritesChange, LFavoritesChange._Fields>, Serializable, Cloneable{
  public static final TStruct STRUCT_DESC;
  public static final TField ADD_LIST_FIELD_DESC;
  public static final TField REMOVE_LIST_FIELD_DESC;
  /**
   * Shortcuts to add. Null means unset, and validate rejects null before a standard write and
   * after a standard read.
   */
  public List<LShortcut> addList;
  /**
   * Shortcuts to remove, with the same null-means-unset rule as addList.
   */
  public List<LShortcut> removeList;

  public static TStruct getStructDesc()
  {
    return STRUCT_DESC;
  }

  public static TField getAddListFieldDesc() {
    return ADD_LIST_FIELD_DESC;
  }

  public static TField getRemoveListFieldDesc() {
    return REMOVE_LIST_FIELD_DESC;
  }

  /**
   * Keyed by scheme class. It is built at its declaration so that it exists before the static
   * block below adds the two factories, since static initializers run in textual order.
   */
  public static final Map SCHEME_FACTORIES = new HashMap();
  /**
   * Field-to-metadata map, assigned once in the static block and unmodifiable from then on.
   */
  public static final Map<_Fields, FieldMetaData> METADATA_MAP;

  /**
   * Java deserialization reads the fields through a compact Thrift protocol over the object stream
   * instead of using default field serialization. Any Thrift error surfaces as an IOException with
   * the TException as its cause.
   */
  private void readObject(ObjectInputStream in) throws IOException
  {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Writes the state with the compact protocol. That protocol selects the standard scheme, which
   * validates first, so a null list makes this throw an IOException.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    try
    {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  public boolean equals(Object that) {
    if (that == null)
      return false;
    if ((that instanceof LFavoritesChange)) {
      return equalsTo((LFavoritesChange)that);
    }
    return false;
  }

  /**
   * Orders by class name when the classes differ, then field by field in id order. For each list,
   * an unset list sorts before a set one, and two set lists are compared with
   * TBaseHelper.compareTo. Example: this.addList is null and other.addList is set, so Boolean
   * false compared to true gives -1, and removeList is never looked at.
   */
  public int compareTo(LFavoritesChange other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetAddList()).compareTo(Boolean.valueOf(other.isSetAddList()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAddList()) {
      lastComparison = TBaseHelper.compareTo(this.addList, other.addList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRemoveList()).compareTo(Boolean.valueOf(other.isSetRemoveList()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRemoveList()) {
      lastComparison = TBaseHelper.compareTo(this.removeList, other.removeList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * The factory is looked up by the protocol's getScheme() value. Only a value equal to
   * StandardScheme.class or TupleScheme.class finds one, since those are the only keys put in
   * SCHEME_FACTORIES.
   */
  @Override
  public void read(TProtocol iprot) throws IOException, TException
  {
    ((SchemeFactory)SCHEME_FACTORIES.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  /**
   * Same dispatch as read: the protocol's scheme class picks the factory, and a fresh scheme
   * object does the writing.
   */
  @Override
  public void write(TProtocol oprot)
    throws TException
  {
    ((SchemeFactory)SCHEME_FACTORIES.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  /**
   * Each list must be either unset on both sides, or set on both and equal by List.equals, which
   * compares element by element in order. Two instances with both lists null are equal.
   */
  public boolean equalsTo(LFavoritesChange that)
  {
    if (that == null) {
      return false;
    }

    boolean this_present_addList = isSetAddList();
    boolean that_present_addList = that.isSetAddList();
    if ((this_present_addList) || (that_present_addList)) {
      if (!(this_present_addList) || (!that_present_addList)) {
        return false;
      }
      if (!this.addList.equals(that.addList)) {
        return false;
      }
    }
    boolean this_present_removeList = isSetRemoveList();
    boolean that_present_removeList = that.isSetRemoveList();
    if ((this_present_removeList) || (that_present_removeList)) {
      if (!(this_present_removeList) || (!that_present_removeList)) {
        return false;
      }
      if (!this.removeList.equals(that.removeList)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the same value for every instance, so any two instances that equalsTo reports equal
   * share a hash code.
   */
  public int hashCode()
  {
    return 0;
  }

  public boolean isSetAddList()
  {
    return this.addList != null;
  }

  public boolean isSetRemoveList() {
    return this.removeList != null;
  }

  /**
   * Passing true changes nothing, because a list becomes set only when a non-null list is
   * assigned. Passing false clears the list.
   */
  public void setAddListIsSet(boolean value) {
    if (!value)
      this.addList = null;
  }

  public void setRemoveListIsSet(boolean value)
  {
    if (!value)
      this.removeList = null;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("LFavoritesChange(");
    sb.append("addList:");
    if (this.addList == null)
      sb.append("null");
    else {
      sb.append(this.addList);
    }
    sb.append(", ");
    sb.append("removeList:");
    if (this.removeList == null)
      sb.append("null");
    else {
      sb.append(this.removeList);
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Both lists are required. A null in either one throws, and the message includes the current
   * field values.
   */
  public void validate()
    throws TProtocolException
  {

    if (this.addList == null)
      throw new TProtocolException("Required field 'addList' was not present! Struct: " + toString());
    if (this.removeList == null)
      throw new TProtocolException("Required field 'removeList' was not present! Struct: " + toString());
  }

  static
  {
    STRUCT_DESC = new TStruct("LFavoritesChange");

    // Field id 1 with Thrift type code 15, the list type. This is the same code the standard
    // reader checks before reading addList.
    ADD_LIST_FIELD_DESC = new TField("addList", (byte)15, (short)1);

    REMOVE_LIST_FIELD_DESC = new TField("removeList", (byte)15, (short)2);

    // The keys must match what a protocol's getScheme returns, or read and write find no factory.
    SCHEME_FACTORIES.put(StandardScheme.class, new LFavoritesChangeStandardSchemeFactory());
    SCHEME_FACTORIES.put(TupleScheme.class, new LFavoritesChangeTupleSchemeFactory());

    Map tmpMap = new EnumMap(_Fields.class);
    // Registered with FieldMetaData.addStructMetaDataMap for this class at the end of the static block, after
    // METADATA_MAP is made unmodifiable.
    tmpMap.put(_Fields.ADD_LIST, new FieldMetaData("addList", (byte)1, new ListMetaData((byte)15, new StructMetaData((byte)12, LShortcut.class))));

    tmpMap.put(_Fields.REMOVE_LIST, new FieldMetaData("removeList", (byte)1, new ListMetaData((byte)15, new StructMetaData((byte)12, LShortcut.class))));

    METADATA_MAP = Collections.unmodifiableMap(tmpMap);

    FieldMetaData.addStructMetaDataMap(LFavoritesChange.class, METADATA_MAP);
  }

  public static enum _Fields
    implements TFieldIdEnum
  {
    /**
     * These ids must stay in step with the TField descriptors and with the literal ids in the
     * standard reader's switch.
     */
    ADD_LIST((short)1, "addList"), REMOVE_LIST((short)2, "removeList");

    /**
     * Filled by the enum's static block once all constants exist. For example, "removeList" maps
     * to REMOVE_LIST.
     */
    public static final Map<String, _Fields> BY_NAME = new HashMap();
    private final short _thriftId;
    private final String _fieldName;

    private _Fields(short thriftId, String fieldName) {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return this._thriftId;
    }

    public String getFieldName() {
      return this._fieldName;
    }

    static {
      for (_Fields type : EnumSet.allOf(_Fields.class)) {
        BY_NAME.put(type.getFieldName(), type);
      }
    }
  }

  public static class LFavoritesChangeTupleSchemeFactory
    implements SchemeFactory
  {
    /**
     * Private, so only code inside LFavoritesChange can create a factory.
     */
    private LFavoritesChangeTupleSchemeFactory() {}

    @Override
    public LFavoritesChange.LFavoritesChangeTupleScheme getScheme()
    {
      return new LFavoritesChange.LFavoritesChangeTupleScheme();
    }
  }

  public static class LFavoritesChangeStandardSchemeFactory
    implements SchemeFactory
  {
    private LFavoritesChangeStandardSchemeFactory() {}

    @Override
    public LFavoritesChange.LFavoritesChangeStandardScheme getScheme()
    {
      return new LFavoritesChange.LFavoritesChangeStandardScheme();
    }
  }

  /**
   * Writes no field ids, types or stop marker, so reader and writer must agree on the exact order:
   * the addList count and elements, then the removeList count and elements.
   */
  public static class LFavoritesChangeTupleScheme extends TupleScheme<LFavoritesChange>
  {
    private LFavoritesChangeTupleScheme() {}

    @Override
    public void read(TProtocol prot, LFavoritesChange struct)
      throws IOException, TException
    {
      // The cast holds for a TTupleProtocol, whose scheme class is what selects this scheme.
      TTupleProtocol iprot = (TTupleProtocol)prot;
      // The count is a bare i32, and element type 12 is assumed rather than read. A negative count
      // makes the ArrayList constructor throw IllegalArgumentException.
      TList addListHeader = new TList((byte)12, iprot.readI32());
      struct.addList = new ArrayList(addListHeader.size);
      for (int i = 0; i < addListHeader.size; i++) {
        LShortcut shortcut = new LShortcut();
        shortcut.read(iprot);
        struct.addList.add(shortcut);
      }

      // No validate call follows, because both lists are assigned by this method.
      struct.setAddListIsSet(true);
      TList removeListHeader = new TList((byte)12, iprot.readI32());
      struct.removeList = new ArrayList(removeListHeader.size);
      for (int i = 0; i < removeListHeader.size; i++) {
        LShortcut shortcut = new LShortcut();
        shortcut.read(iprot);
        struct.removeList.add(shortcut);
      }

      struct.setRemoveListIsSet(true);
    }

    @Override
    public void write(TProtocol prot, LFavoritesChange struct)
      throws TException
    {
      TTupleProtocol oprot = (TTupleProtocol)prot;

      // Example: an addList of two shortcuts and an empty removeList writes 2, both shortcut
      // bodies, then 0.
      oprot.writeI32(struct.addList.size());
      for (LShortcut shortcut : struct.addList) {
        shortcut.write(oprot);
      }

      oprot.writeI32(struct.removeList.size());
      for (LShortcut shortcut : struct.removeList)
        shortcut.write(oprot);
    }
  }

  public static class LFavoritesChangeStandardScheme extends StandardScheme<LFavoritesChange>
  {
    private LFavoritesChangeStandardScheme() {}

    /**
     * Fields may arrive in any order, and the loop ends when a field's type code is 0. A repeated
     * id replaces the earlier list with a fresh one. Any other id, or a code other than 15, goes
     * to TProtocolUtil.skip and leaves that list untouched.
     */
    @Override
    public void read(TProtocol iprot, LFavoritesChange struct)
      throws IOException, TException
    {
      iprot.readStructBegin();
      while (true) {
        TField schemeField = iprot.readFieldBegin();
        if (schemeField.type == 0)
        {
          break;
        }
        switch (schemeField.id) {
        case 1:
          if (schemeField.type == 15) {
            // The element type in the header is not checked; every element is read as an
            // LShortcut.
            TList listHeader = iprot.readListBegin();
            struct.addList = new ArrayList(listHeader.size);
            for (int i = 0; i < listHeader.size; i++) {
              LShortcut shortcut = new LShortcut();
              shortcut.read(iprot);
              struct.addList.add(shortcut);
            }

            iprot.readListEnd();
            struct.setAddListIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 2:
          if (schemeField.type == 15) {
            TList listHeader = iprot.readListBegin();
            struct.removeList = new ArrayList(listHeader.size);
            for (int i = 0; i < listHeader.size; i++) {
              LShortcut shortcut = new LShortcut();
              shortcut.read(iprot);
              struct.removeList.add(shortcut);
            }

            iprot.readListEnd();
            struct.setRemoveListIsSet(true);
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

      // Runs after the stop field. A stream lacking either list field therefore throws here, even
      // though the other list was read.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LFavoritesChange struct)
      throws TException
    {
      // Validation comes first, so nothing is written for an instance with a null list, and the
      // null checks below then always pass.
      struct.validate();

      oprot.writeStructBegin(LFavoritesChange.getStructDesc());
      if (struct.addList != null) {
        oprot.writeFieldBegin(LFavoritesChange.getAddListFieldDesc());
        oprot.writeListBegin(new TList((byte)12, struct.addList.size()));
        for (LShortcut shortcut : struct.addList) {
          shortcut.write(oprot);
        }

        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }

      if (struct.removeList != null) {
        oprot.writeFieldBegin(LFavoritesChange.getRemoveListFieldDesc());
        oprot.writeListBegin(new TList((byte)12, struct.removeList.size()));
        for (LShortcut shortcut : struct.removeList) {
          shortcut.write(oprot);
        }

        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }

      // The stop field is what lets the standard reader end its loop on type 0.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
