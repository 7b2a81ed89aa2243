/*
 * Holds one key input event as a Thrift struct: an input type, a key code, an optional key action
 * and an optional flag for whether the key code is a character. It moves that event to and from a
 * Thrift protocol. Calls to read and write look up the protocol's scheme class in the schemes map,
 * then hand off to either the field-tagged standard scheme or the compact tuple scheme, which fill
 * or drain the public fields directly. Enum fields count as set when non-null, while the int and
 * boolean fields use bits in a shared byte that both schemes, ordering and printing consult. Java
 * serialization goes through the same write and read, using a compact protocol over the object
 * stream.
 */
package com.amazon.storm.lightning.services.v2;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.orig.protocol.TTupleProtocol;
import org.apache.thrift.orig.scheme.SchemeFactory;
import org.apache.thrift.orig.scheme.StandardScheme;
import org.apache.thrift.orig.scheme.TupleScheme;

@SuppressWarnings("all") public class LKeyEvent implements org.apache.thrift.orig.TBase<LKeyEvent, com.amazon.storm.lightning.services.v2.LKeyEvent._Fields>, java.io.Serializable, Cloneable {
  public static final org.apache.thrift.orig.protocol.TStruct STRUCT_DESC = new org.apache.thrift.orig.protocol.TStruct("LKeyEvent");

  // Thrift type codes: 2 = bool, 8 = i32
  public static final org.apache.thrift.orig.protocol.TField INPUT_TYPE_FIELD_DESC = new org.apache.thrift.orig.protocol.TField("inputType", (byte)8, (short)1);
  public static final org.apache.thrift.orig.protocol.TField KEY_CODE_FIELD_DESC = new org.apache.thrift.orig.protocol.TField("keyCode", (byte)8, (short)2);
  public static final org.apache.thrift.orig.protocol.TField KEY_ACTION_FIELD_DESC = new org.apache.thrift.orig.protocol.TField("keyAction", (byte)8, (short)3);
  public static final org.apache.thrift.orig.protocol.TField IS_KEY_CODE_CHAR_FIELD_DESC = new org.apache.thrift.orig.protocol.TField("isKeyCodeChar", (byte)2, (short)5);

  /**
   * Keyed by scheme class so read and write can pick the matching scheme from getScheme() on the
   * protocol. Both factories are registered once when the class loads, and a protocol reporting
   * any other scheme class finds no entry here.
   */
  public static final Map<Class<?>, org.apache.thrift.orig.scheme.SchemeFactory> schemes = new HashMap<Class<?>, org.apache.thrift.orig.scheme.SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new LKeyEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new LKeyEventTupleSchemeFactory());
  }

  /**
   * The enum fields mark unset with null, so their presence needs no bit; the constructor gives
   * both a default, so a new instance starts with both reported as set.
   */
  public LInputType inputType; // required
  public KeyAction keyAction; // optional
  /**
   * The primitive fields cannot be null, so their presence lives in __isset_bitfield instead; a
   * plain assignment to keyCode or isKeyCodeChar does not flag it as set.
   */
  public int keyCode; // required
  public boolean isKeyCodeChar; // optional

  /** The set of fields this struct contains. */
  public enum _Fields implements org.apache.thrift.orig.TFieldIdEnum {
    INPUT_TYPE((short)1, "inputType"),
    KEY_CODE((short)2, "keyCode"),
    KEY_ACTION((short)3, "keyAction"),
    IS_KEY_CODE_CHAR((short)5, "isKeyCodeChar");

    /**
     * Maps each wire field name to its constant, filled from every constant in the static block
     * below; the ids in use are 1, 2, 3 and 5.
     */
    public static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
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
  private static final int __KEYCODE_ISSET_ID = 0;
  private static final int __ISKEYCODECHAR_ISSET_ID = 1;
  /**
   * Bit 0 records keyCode and bit 1 records isKeyCodeChar; for example, after a read that saw both
   * fields, the byte holds 3.
   */
  private byte __isset_bitfield = 0;
  private _Fields optionals[] = {_Fields.KEY_ACTION,_Fields.IS_KEY_CODE_CHAR};
  /**
   * Read-only per-field metadata, also registered with FieldMetaData under this class once the
   * static block runs.
   */
  public static final Map<_Fields, org.apache.thrift.orig.meta_data.FieldMetaData> metaDataMap;
  static {
    // Requirement: 1 = required, 2 = optional; type 16 = enum
    Map<_Fields, org.apache.thrift.orig.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.orig.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.INPUT_TYPE, new org.apache.thrift.orig.meta_data.FieldMetaData("inputType", (byte)1, 
        new org.apache.thrift.orig.meta_data.EnumMetaData((byte)16, LInputType.class)));
    tmpMap.put(_Fields.KEY_CODE, new org.apache.thrift.orig.meta_data.FieldMetaData("keyCode", (byte)1, 
        new org.apache.thrift.orig.meta_data.FieldValueMetaData((byte)8)));
    tmpMap.put(_Fields.KEY_ACTION, new org.apache.thrift.orig.meta_data.FieldMetaData("keyAction", (byte)2, 
        new org.apache.thrift.orig.meta_data.EnumMetaData((byte)16, KeyAction.class)));
    tmpMap.put(_Fields.IS_KEY_CODE_CHAR, new org.apache.thrift.orig.meta_data.FieldMetaData("isKeyCodeChar", (byte)2, 
        new org.apache.thrift.orig.meta_data.FieldValueMetaData((byte)2)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.orig.meta_data.FieldMetaData.addStructMetaDataMap(LKeyEvent.class, metaDataMap);
  }

  /**
   * inputType starts as EV_BTN and keyAction as ACTION_DOWN_UP, so both report set, while keyCode
   * is 0 and isKeyCodeChar false with neither bit raised.
   */
  public LKeyEvent() {
    this.inputType = com.amazon.storm.lightning.services.v2.LInputType.EV_BTN;

    this.keyAction = com.amazon.storm.lightning.services.v2.KeyAction.ACTION_DOWN_UP;

  }

  /** Returns true if field inputType is set (has been assigned a value) and false otherwise */
  public boolean isSetInputType() {
    return this.inputType != null;
  }

  /**
   * Passing true has no effect because an enum field counts as set only once a value is assigned;
   * passing false clears the field to null.
   */
  public void setInputTypeIsSet(boolean value) {
    if (!value) {
      this.inputType = null;
    }
  }

  /** Returns true if field keyCode is set (has been assigned a value) and false otherwise */
  public boolean isSetKeyCode() {
    return org.apache.thrift.orig.EncodingUtils.testBit(__isset_bitfield, __KEYCODE_ISSET_ID);
  }

  /**
   * Sets or clears bit 0 without touching keyCode itself, so a cleared field keeps its last value
   * in memory and still gets written by the standard scheme.
   */
  public void setKeyCodeIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.orig.EncodingUtils.setBit(__isset_bitfield, __KEYCODE_ISSET_ID, value);
  }

  /** Returns true if field keyAction is set (has been assigned a value) and false otherwise */
  public boolean isSetKeyAction() {
    return this.keyAction != null;
  }

  public void setKeyActionIsSet(boolean value) {
    if (!value) {
      this.keyAction = null;
    }
  }

  /** Returns true if field isKeyCodeChar is set (has been assigned a value) and false otherwise */
  public boolean isSetIsKeyCodeChar() {
    return org.apache.thrift.orig.EncodingUtils.testBit(__isset_bitfield, __ISKEYCODECHAR_ISSET_ID);
  }

  public void setIsKeyCodeCharIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.orig.EncodingUtils.setBit(__isset_bitfield, __ISKEYCODECHAR_ISSET_ID, value);
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LKeyEvent)
      return this.deepEquals((LKeyEvent)that);
    return false;
  }

  /**
   * Two events are equal when each field is either unset on both sides or set on both with equal
   * values. keyCode is treated as always present and compared by value even when its bit is clear,
   * so keyCode 0 unset equals keyCode 0 set.
   */
  public boolean deepEquals(LKeyEvent that) {
    if (that == null)
      return false;

    boolean this_present_inputType = true && this.isSetInputType();
    boolean that_present_inputType = true && that.isSetInputType();
    if (this_present_inputType || that_present_inputType) {
      if (!(this_present_inputType && that_present_inputType))
        return false;
      if (!this.inputType.equals(that.inputType))
        return false;
    }

    boolean this_present_keyCode = true;
    boolean that_present_keyCode = true;
    if (this_present_keyCode || that_present_keyCode) {
      if (!(this_present_keyCode && that_present_keyCode))
        return false;
      if (this.keyCode != that.keyCode)
        return false;
    }

    boolean this_present_keyAction = true && this.isSetKeyAction();
    boolean that_present_keyAction = true && that.isSetKeyAction();
    if (this_present_keyAction || that_present_keyAction) {
      if (!(this_present_keyAction && that_present_keyAction))
        return false;
      if (!this.keyAction.equals(that.keyAction))
        return false;
    }

    // The flags are compared only when both bits are set; an unset flag never equals a set one,
    // even a set false.
    boolean this_present_isKeyCodeChar = true && this.isSetIsKeyCodeChar();
    boolean that_present_isKeyCodeChar = true && that.isSetIsKeyCodeChar();
    if (this_present_isKeyCodeChar || that_present_isKeyCodeChar) {
      if (!(this_present_isKeyCodeChar && that_present_isKeyCodeChar))
        return false;
      if (this.isKeyCodeChar != that.isKeyCodeChar)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Compares fields in id order. For each field, an unset value sorts before a set one because
   * Boolean false compares below true, and values are compared only when both sides are set.
   * Unlike deepEquals, keyCode here goes through its isset bit.
   */
  @Override
  public int compareTo(LKeyEvent other) {
    // Objects of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetInputType()).compareTo(other.isSetInputType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInputType()) {
      lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.inputType, other.inputType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetKeyCode()).compareTo(other.isSetKeyCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetKeyCode()) {
      lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.keyCode, other.keyCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetKeyAction()).compareTo(other.isSetKeyAction());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetKeyAction()) {
      lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.keyAction, other.keyAction);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsKeyCodeChar()).compareTo(other.isSetIsKeyCodeChar());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsKeyCodeChar()) {
      lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.isKeyCodeChar, other.isKeyCodeChar);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void read(org.apache.thrift.orig.protocol.TProtocol iprot) throws java.io.IOException, org.apache.thrift.orig.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  @Override
  public void write(org.apache.thrift.orig.protocol.TProtocol oprot) throws org.apache.thrift.orig.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // inputType and keyCode are always printed, with null shown for a missing inputType, while the
    // two optional fields appear only when set. A fresh instance therefore prints
    // LKeyEvent(inputType:EV_BTN, keyCode:0, keyAction:ACTION_DOWN_UP).
    StringBuilder sb = new StringBuilder("LKeyEvent(");
    boolean first = true;

    sb.append("inputType:");
    if (this.inputType == null) {
      sb.append("null");
    } else {
      sb.append(this.inputType);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("keyCode:");
    sb.append(this.keyCode);
    first = false;
    if (isSetKeyAction()) {
      if (!first) sb.append(", ");
      sb.append("keyAction:");
      if (this.keyAction == null) {
        sb.append("null");
      } else {
        sb.append(this.keyAction);
      }
      first = false;
    }
    if (isSetIsKeyCodeChar()) {
      if (!first) sb.append(", ");
      sb.append("isKeyCodeChar:");
      sb.append(this.isKeyCodeChar);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only inputType can be checked here; keyCode is primitive and always has a value, so the
   * standard scheme reader checks its presence through the isset bit instead.
   */
  public void validate() throws org.apache.thrift.orig.protocol.TProtocolException {
    // check for required fields
    if (inputType == null) {
      throw new org.apache.thrift.orig.protocol.TProtocolException("Required field 'inputType' was not present! Struct: " + toString());
    }
  }

  /**
   * Writes the struct with TCompactProtocol straight onto the object stream and wraps any
   * TException in an IOException; readObject must use the same protocol to read it back.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.orig.protocol.TCompactProtocol(new org.apache.thrift.orig.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.orig.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      // No constructor defaults apply on this path, so fields absent from the stream stay null, 0
      // or false, and a missing inputType then fails validate inside the standard scheme read.
      read(new org.apache.thrift.orig.protocol.TCompactProtocol(new org.apache.thrift.orig.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.orig.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Each getScheme call returns a new scheme object; the scheme carries no fields, so nothing is
   * shared between calls.
   */
  public static class LKeyEventStandardSchemeFactory implements SchemeFactory {
    private LKeyEventStandardSchemeFactory() {}

    @Override
    public LKeyEventStandardScheme getScheme() {
      return new LKeyEventStandardScheme();
    }
  }

  public static class LKeyEventStandardScheme extends StandardScheme<LKeyEvent> {
    private LKeyEventStandardScheme() {}

    /**
     * Reads tagged fields in any order until the stop marker. A known id with an unexpected wire
     * type, and any unknown id such as 4, is skipped rather than rejected, so the instance keeps
     * its previous value for that field.
     */
    @Override
    public void read(org.apache.thrift.orig.protocol.TProtocol iprot, LKeyEvent struct) throws java.io.IOException, org.apache.thrift.orig.TException {
      org.apache.thrift.orig.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == 0) { // stop
          break;
        }
        switch (schemeField.id) {
          case 1: // INPUT_TYPE
            if (schemeField.type == 8) {
              struct.inputType = com.amazon.storm.lightning.services.v2.LInputType.findByValue(iprot.readI32());
              struct.setInputTypeIsSet(true);
            } else { 
              org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // KEY_CODE
            if (schemeField.type == 8) {
              struct.keyCode = iprot.readI32();
              struct.setKeyCodeIsSet(true);
            } else { 
              org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // KEY_ACTION
            if (schemeField.type == 8) {
              struct.keyAction = com.amazon.storm.lightning.services.v2.KeyAction.findByValue(iprot.readI32());
              struct.setKeyActionIsSet(true);
            } else { 
              org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // IS_KEY_CODE_CHAR
            if (schemeField.type == 2) {
              struct.isKeyCodeChar = iprot.readBool();
              struct.setIsKeyCodeCharIsSet(true);
            } else { 
              org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetKeyCode()) {
        throw new org.apache.thrift.orig.protocol.TProtocolException("Required field 'keyCode' was not found in serialized data! Struct: " + struct.toString());
      }
      // The reader fills an existing instance, so one built with the default constructor passes
      // this check even when field 1 was absent, because inputType still holds EV_BTN.
      struct.validate();
    }

    /**
     * Validation runs first, so a null inputType throws before any bytes are written. keyCode is
     * always written even when its bit is clear, while isKeyCodeChar is written only when its bit
     * is set, so a true value whose bit was never raised is dropped.
     */
    @Override
    public void write(org.apache.thrift.orig.protocol.TProtocol oprot, LKeyEvent struct) throws org.apache.thrift.orig.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.inputType != null) {
        oprot.writeFieldBegin(INPUT_TYPE_FIELD_DESC);
        oprot.writeI32(struct.inputType.getValue());
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(KEY_CODE_FIELD_DESC);
      oprot.writeI32(struct.keyCode);
      oprot.writeFieldEnd();
      // The null test and isSetKeyAction check the same condition, so keyAction is written exactly
      // when it is non-null.
      if (struct.keyAction != null) {
        if (struct.isSetKeyAction()) {
          oprot.writeFieldBegin(KEY_ACTION_FIELD_DESC);
          oprot.writeI32(struct.keyAction.getValue());
          oprot.writeFieldEnd();
        }
      }
      if (struct.isSetIsKeyCodeChar()) {
        oprot.writeFieldBegin(IS_KEY_CODE_CHAR_FIELD_DESC);
        oprot.writeBool(struct.isKeyCodeChar);
        oprot.writeFieldEnd();
      }
      // The stop marker ends the struct; the standard reader loops until it sees field type 0.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static class LKeyEventTupleSchemeFactory implements SchemeFactory {
    private LKeyEventTupleSchemeFactory() {}

    @Override
    public LKeyEventTupleScheme getScheme() {
      return new LKeyEventTupleScheme();
    }
  }

  public static class LKeyEventTupleScheme extends TupleScheme<LKeyEvent> {
    private LKeyEventTupleScheme() {}

    /**
     * Writes inputType and keyCode with no tags or flags, then a two-bit mask of which optional
     * fields follow, then only those values in bit order. For example, keyAction set and
     * isKeyCodeChar unset gives a mask with only bit 0 set and one trailing i32.
     */
    @Override
    public void write(org.apache.thrift.orig.protocol.TProtocol prot, LKeyEvent struct) throws org.apache.thrift.orig.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.inputType.getValue());
      oprot.writeI32(struct.keyCode);
      BitSet optionals = new BitSet();
      if (struct.isSetKeyAction()) {
        optionals.set(0);
      }
      if (struct.isSetIsKeyCodeChar()) {
        optionals.set(1);
      }
      // The width 2 must match readBitSet(2) on the read side, and the bit positions must stay in
      // step with the order in which the values are read.
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetKeyAction()) {
        oprot.writeI32(struct.keyAction.getValue());
      }
      if (struct.isSetIsKeyCodeChar()) {
        oprot.writeBool(struct.isKeyCodeChar);
      }
    }

    /**
     * Mirrors write step for step: both required fields are read unconditionally and flagged set,
     * then the mask decides whether each optional field follows. The layout carries no ids, so
     * unknown fields cannot be skipped and both ends must agree on the same field list; validate
     * is not called here.
     */
    @Override
    public void read(org.apache.thrift.orig.protocol.TProtocol prot, LKeyEvent struct) throws org.apache.thrift.orig.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.inputType = com.amazon.storm.lightning.services.v2.LInputType.findByValue(iprot.readI32());
      struct.setInputTypeIsSet(true);
      struct.keyCode = iprot.readI32();
      struct.setKeyCodeIsSet(true);
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.keyAction = com.amazon.storm.lightning.services.v2.KeyAction.findByValue(iprot.readI32());
        struct.setKeyActionIsSet(true);
      }
      if (incoming.get(1)) {
        struct.isKeyCodeChar = iprot.readBool();
        struct.setIsKeyCodeCharIsSet(true);
      }
    }
  }

}
