/*
 * Wraps a list of LShortcut structs for transfer over Thrift. read and write pick a standard or
 * tuple scheme from the static schemes map, keyed by the protocol's scheme class. Each scheme
 * handles the list header or count itself and passes every element to LShortcut's own read or
 * write. validate rejects a null list after every standard read and before every standard write,
 * but an empty list passes. Java serialization reuses write and read over the compact protocol.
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
import org.apache.thrift.orig.protocol.TType;
import org.apache.thrift.orig.scheme.SchemeFactory;
import org.apache.thrift.orig.scheme.StandardScheme;
import org.apache.thrift.orig.scheme.TupleScheme;
import org.apache.thrift.orig.transport.TIOStreamTransport;

@SuppressWarnings({"unused"})
public class LShortcutList implements TBase<LShortcutList, LShortcutList._Fields>, Serializable, Cloneable {
  public static final TStruct STRUCT_DESC = new TStruct("LShortcutList");
  // Type byte 15 is Thrift's LIST code; id 1 is the one the reader's switch matches.
  public static final TField SHORTCUTS_FIELD_DESC = new TField("shortcuts",(byte)15,(short)1);

  public static final Map<Class<?>, SchemeFactory> schemes = new HashMap<Class<?>, SchemeFactory>();

  // Null means unset; an empty list still counts as set and passes validation.
  public List<LShortcut> shortcuts;

  /**
   * The set of fields this struct contains.
   */
  public enum _Fields implements TFieldIdEnum {
    SHORTCUTS((short)1, "shortcuts");

    /**
     * Built once from every constant, mapping "shortcuts" to SHORTCUTS.
     */
    public static final Map<String, _Fields> byName;
    private final short _thriftId;
    private final String _fieldName;

    private _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    static {
      byName = new HashMap<String, _Fields>();
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }
    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }
    public String getFieldName() {
      return _fieldName;
    }
  }


  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // Registers both schemes during class initialisation; read and write look them up by scheme
    // class.
    schemes.put(StandardScheme.class, new LShortcutListStandardSchemeFactory());
    schemes.put(TupleScheme.class, new LShortcutListTupleSchemeFactory());
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // The metadata describes a list (15) whose elements are structs (12) of type LShortcut.
    tmpMap.put(_Fields.SHORTCUTS, new FieldMetaData("shortcuts", (byte)1, 
        new ListMetaData((byte)15, 
            new StructMetaData((byte)12, LShortcut.class))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(LShortcutList.class, metaDataMap);
  }
  public static TStruct getStructDesc() {
    return STRUCT_DESC;
  }

  public static TField getShortcutsField() {
    return SHORTCUTS_FIELD_DESC;
  }



  public LShortcutList() {
  }

  /** Returns true if field shortcuts is set (has been assigned a value) and false otherwise */
  public boolean isSetShortcuts() {
    return this.shortcuts != null;
  }

  // False drops the list. True does nothing, since a non-null list already counts as set.
  public void setShortcutsIsSet(boolean value) {
    if (!value) {
      this.shortcuts = null;
    }
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) return false;
    if (that instanceof LShortcutList) return this.deepEquals((LShortcutList)that);
    return false;
  }

  // Lists are compared with List.equals, so element order matters and each pair of elements is
  // compared with LShortcut's equals.
  public boolean deepEquals(LShortcutList that) {
    if (that == null) {
      return false;
    }

    boolean this_present_shortcuts = this.isSetShortcuts();
    boolean that_present_shortcuts = that.isSetShortcuts();
    if (this_present_shortcuts || that_present_shortcuts) {
      if (!(this_present_shortcuts && that_present_shortcuts)) {
        return false;
      }
      if (!this.shortcuts.equals(that.shortcuts)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance gets the same value, which keeps it consistent with equals.
    return 0;
  }

  @Override
  public int compareTo(LShortcutList other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // An unset list sorts before a set one; two set lists are ordered by TBaseHelper.compareTo.
    lastComparison = Boolean.valueOf(isSetShortcuts()).compareTo(other.isSetShortcuts());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShortcuts()) {
      lastComparison = TBaseHelper.compareTo(this.shortcuts, other.shortcuts);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void read(TProtocol iprot) throws IOException, TException {
	  // Dispatches on the protocol's scheme class; a new scheme object is made on each call.
	  schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws TException {
	  schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LShortcutList(");

    sb.append("shortcuts:");
    if (this.shortcuts == null) {
      sb.append("null");
    } else {
      sb.append(this.shortcuts);
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TProtocolException {
    // check for required fields
	  if (isSetShortcuts() == false)
      throw new TProtocolException("Required field 'shortcuts' was not present! Struct: " + toString());
  }

  // Java serialization emits compact-protocol bytes, and a TException is rethrown as IOException.
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  // There are no set flags to reset here, since presence is just whether the list is null.
  private void readObject(ObjectInputStream in) throws IOException {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  @SuppressWarnings("rawtypes")
  public static class LShortcutListStandardSchemeFactory implements SchemeFactory {
    private LShortcutListStandardSchemeFactory() {
    }

    @Override
    public LShortcutListStandardScheme getScheme() {
      return new LShortcutListStandardScheme();
    }
  }

  public static class LShortcutListStandardScheme extends StandardScheme<LShortcutList> {
    private LShortcutListStandardScheme() {
    }

    @Override
    public void read(TProtocol iprot, LShortcutList struct) throws IOException, TException {
      TField schemeField;
      iprot.readStructBegin();
      // Reads tagged fields until STOP. An unknown id, or field 1 with the wrong type, is skipped.
      // If field 1 never arrives as a list, shortcuts stays as it was.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // SHORTCUTS
            if (schemeField.type == TType.LIST) {
              {
                // The header gives the element count. The ArrayList is sized to it and exactly
                // that many LShortcut structs are read, in order. Example: a header of size 3
                // yields three elements in wire order, and size 0 yields an empty list that still
                // counts as set.
                TList shortcutList = iprot.readListBegin();
                struct.shortcuts = new ArrayList<LShortcut>(shortcutList.size);
                for (int i = 0; i < shortcutList.size; ++i)
                {
                  LShortcut shortcut;
                  shortcut = new LShortcut();
                  // Each element parses itself from the same protocol, which moves the protocol
                  // past that struct.
                  shortcut.read(iprot);
                  struct.shortcuts.add(shortcut);
                }
                iprot.readListEnd();
              }
              struct.setShortcutsIsSet(true);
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
      // Runs after the whole struct is consumed, so a missing list throws only once all fields
      // have been read.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LShortcutList struct) throws TException {
      // Validating first makes the null check below always true when it is reached.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.shortcuts != null) {
        oprot.writeFieldBegin(SHORTCUTS_FIELD_DESC);
        {
          // The header carries element type 12 (STRUCT) and the current size, which must equal the
          // number of elements written after it.
          oprot.writeListBegin(new TList((byte)12, struct.shortcuts.size()));
          for (LShortcut shortcut : struct.shortcuts)
          {
            shortcut.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  @SuppressWarnings("rawtypes")
  public static class LShortcutListTupleSchemeFactory implements SchemeFactory {
    private LShortcutListTupleSchemeFactory() {
    }

    @Override
    public LShortcutListTupleScheme getScheme() {
      return new LShortcutListTupleScheme();
    }
  }

  public static class LShortcutListTupleScheme extends TupleScheme<LShortcutList> {
    private LShortcutListTupleScheme() {
    }

    @Override
    public void write(TProtocol prot, LShortcutList struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      {
        // There is no field tag or element type, just an i32 count followed by that many LShortcut
        // structs, which the tuple reader reads back the same way.
        oprot.writeI32(struct.shortcuts.size());
        for (LShortcut shortcut : struct.shortcuts)
        {
          shortcut.write(oprot);
        }
      }
    }

    @Override
    public void read(TProtocol prot, LShortcutList struct) throws IOException, TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      {
        // The element type is fixed at 12 rather than read, because the tuple form carries only
        // the count.
        TList shortcutList = new TList((byte)12, iprot.readI32());
        struct.shortcuts = new ArrayList<LShortcut>(shortcutList.size);
        for (int i = 0; i < shortcutList.size; ++i)
        {
          LShortcut shortcut;
          shortcut = new LShortcut();
          shortcut.read(iprot);
          struct.shortcuts.add(shortcut);
        }
      }
      // Always marked set, since the tuple form always carries the list.
      struct.setShortcutsIsSet(true);
    }
  }

}
