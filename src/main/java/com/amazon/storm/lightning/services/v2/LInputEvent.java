/*
 * Holds one input event made of optional parts (a key event, a control event, a transport flag and
 * two client timestamps) and converts it to and from Thrift protocols. read and write look up a
 * scheme factory by the protocol's scheme class. The standard scheme writes tagged fields and
 * skips unknown or mistyped ones. The tuple scheme writes a 5-bit presence mask, then only the
 * present values in fixed order. Presence of the three primitive fields lives in a shared
 * bitfield, while the two struct fields count as present when non-null. Equality, ordering,
 * toString and serialization all consult these presence checks.
 */
package com.amazon.storm.lightning.services.v2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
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
import org.apache.thrift.orig.meta_data.StructMetaData;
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

public class LInputEvent implements TBase<LInputEvent, LInputEvent._Fields>, Serializable, Cloneable {
  public static final TStruct STRUCT_DESC = new TStruct("LInputEvent");

  /**
   * Each descriptor pairs a wire name with a Thrift type code (2 bool, 12 struct, 10 i64) and a
   * field id; the standard scheme's read switch relies on these same ids.
   */
  public static final TField UNRELIABLE_TRANSPORT_FIELD_DESC = new TField("unreliableTransport", (byte)2, (short)3);
  public static final TField L_KEY_EVENT_FIELD_DESC = new TField("lKeyEvent", (byte)12, (short)1);
  public static final TField L_CONTROL_EVENT_FIELD_DESC = new TField("lControlEvent", (byte)12, (short)6);
  public static final TField CLIENT_TIME_IN_MS_FIELD_DESC = new TField("clientTimeInMs", (byte)10, (short)4);
  public static final TField CLIENT_TIME_IN_MS_SYNCED_TIME_FIELD_DESC = new TField("clientTimeInMsSyncedTime", (byte)10, (short)5);

  /**
   * read and write pick the factory whose key equals the protocol's getScheme() class; the static
   * block registers only the standard and tuple schemes.
   */
  public static final Map<Class<?>, SchemeFactory> schemes = new HashMap<Class<?>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new LInputEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new LInputEventTupleSchemeFactory());
  }

  /**
   * Primitive fields can't be null, so assigning them directly is not enough: their presence bit
   * must also be set, or write, equality, ordering and toString treat them as absent.
   */
  public boolean unreliableTransport; // optional
  public LKeyEvent lKeyEvent; // optional
  public LControlEvent lControlEvent; // optional
  public long clientTimeInMs; // optional
  public long clientTimeInMsSyncedTime; // optional

  /** The set of fields this struct contains. */
  public enum _Fields implements TFieldIdEnum {
    UNRELIABLE_TRANSPORT((short)3, "unreliableTransport"),
    L_KEY_EVENT((short)1, "lKeyEvent"),
    L_CONTROL_EVENT((short)6, "lControlEvent"),
    CLIENT_TIME_IN_MS((short)4, "clientTimeInMs"),
    CLIENT_TIME_IN_MS_SYNCED_TIME((short)5, "clientTimeInMsSyncedTime");

    /**
     * Filled once in the static block from every constant, so a field can be looked up by its wire
     * name.
     */
    public static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * This is the Thrift field id, not the ordinal; declaration order (3, 1, 6, 4, 5) differs from
     * id order.
     */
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
  private static final int __UNRELIABLETRANSPORT_ISSET_ID = 0;
  /**
   * Bit positions in __isset_bitfield: transport uses bit 0, the two timestamps bits 1 and 2; the
   * two struct fields need no bit.
   */
  private static final int __CLIENTTIMEINMS_ISSET_ID = 1;
  private static final int __CLIENTTIMEINMSSYNCEDTIME_ISSET_ID = 2;
  /**
   * Starts at 0, so a new instance reports all three primitive fields unset even though their
   * values read false or 0.
   */
  private byte __isset_bitfield = 0;
  private _Fields optionals[];
  /**
   * Built once in an EnumMap, made read-only and registered with FieldMetaData so generic Thrift
   * code can find this struct's field types; every field is marked optional (requirement 2).
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.UNRELIABLE_TRANSPORT, new FieldMetaData("unreliableTransport", (byte)2, 
        new FieldValueMetaData((byte)2)));
    tmpMap.put(_Fields.L_KEY_EVENT, new FieldMetaData("lKeyEvent", (byte)2, 
        new StructMetaData((byte)12, LKeyEvent.class)));
    tmpMap.put(_Fields.L_CONTROL_EVENT, new FieldMetaData("lControlEvent", (byte)2, 
        new StructMetaData((byte)12, LControlEvent.class)));
    tmpMap.put(_Fields.CLIENT_TIME_IN_MS, new FieldMetaData("clientTimeInMs", (byte)2, 
        new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.CLIENT_TIME_IN_MS_SYNCED_TIME, new FieldMetaData("clientTimeInMsSyncedTime", (byte)2, 
        new FieldValueMetaData((byte)10)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(LInputEvent.class, metaDataMap);
  }

  public static TStruct getStructDesc() {
    return STRUCT_DESC;
  }

  public static TField getLKeyEventFieldDesc() {
    return L_KEY_EVENT_FIELD_DESC;
  }

  public static TField getUnreliableTransportFieldDesc() {
    return UNRELIABLE_TRANSPORT_FIELD_DESC;
  }

  public static TField getClientTimeInMsFieldDesc() {
    return CLIENT_TIME_IN_MS_FIELD_DESC;
  }

  public static TField getClientTimeInMsSyncedTimeFieldDesc() {
    return CLIENT_TIME_IN_MS_SYNCED_TIME_FIELD_DESC;
  }

  public static TField getLControlEventFieldDesc() {
    return L_CONTROL_EVENT_FIELD_DESC;
  }

  /** Returns true if field unreliableTransport is set (has been assigned a value) and false otherwise */
  public boolean isSetUnreliableTransport() {
    // Only the bit is consulted, so a value assigned without setUnreliableTransportIsSet(true)
    // stays invisible to write and equals.
    return EncodingUtils.testBit(__isset_bitfield, __UNRELIABLETRANSPORT_ISSET_ID);
  }

  public void setUnreliableTransportIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __UNRELIABLETRANSPORT_ISSET_ID, value);
  }

  /** Returns true if field lKeyEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetLKeyEvent() {
    return this.lKeyEvent != null;
  }

  /**
   * Passing true has no effect; this field becomes set only when a non-null LKeyEvent is assigned.
   */
  public void setLKeyEventIsSet(boolean value) {
    if (!value) {
      this.lKeyEvent = null;
    }
  }

  /** Returns true if field lControlEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetLControlEvent() {
    return this.lControlEvent != null;
  }

  /**
   * Same rule as the key event: false clears the field, true does nothing.
   */
  public void setLControlEventIsSet(boolean value) {
    if (!value) {
      this.lControlEvent = null;
    }
  }

  /** Returns true if field clientTimeInMs is set (has been assigned a value) and false otherwise */
  public boolean isSetClientTimeInMs() {
    return EncodingUtils.testBit(__isset_bitfield, __CLIENTTIMEINMS_ISSET_ID);
  }

  public void setClientTimeInMsIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CLIENTTIMEINMS_ISSET_ID, value);
  }

  /** Returns true if field clientTimeInMsSyncedTime is set (has been assigned a value) and false otherwise */
  public boolean isSetClientTimeInMsSyncedTime() {
    return EncodingUtils.testBit(__isset_bitfield, __CLIENTTIMEINMSSYNCEDTIME_ISSET_ID);
  }

  public void setClientTimeInMsSyncedTimeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CLIENTTIMEINMSSYNCEDTIME_ISSET_ID, value);
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LInputEvent)
      return this.isEqualTo((LInputEvent)that);
    return false;
  }

  public boolean isEqualTo(LInputEvent that) {
    if (that == null)
      return false;

    // For each field, presence on only one side makes the objects unequal, while absence on both
    // sides counts as equal whatever the stored values are. For example, two instances with
    // transport unset are equal here even if one holds true.
    boolean this_present_unreliableTransport = true && this.isSetUnreliableTransport();
    boolean that_present_unreliableTransport = true && that.isSetUnreliableTransport();
    if (this_present_unreliableTransport || that_present_unreliableTransport) {
      if (!(this_present_unreliableTransport && that_present_unreliableTransport))
        return false;
      if (this.unreliableTransport != that.unreliableTransport)
        return false;
    }

    boolean this_present_lKeyEvent = true && this.isSetLKeyEvent();
    boolean that_present_lKeyEvent = true && that.isSetLKeyEvent();
    if (this_present_lKeyEvent || that_present_lKeyEvent) {
      if (!(this_present_lKeyEvent && that_present_lKeyEvent))
        return false;
      // Nested structs are compared with deepEquals, not by reference.
      if (!this.lKeyEvent.deepEquals(that.lKeyEvent))
        return false;
    }

    boolean this_present_lControlEvent = true && this.isSetLControlEvent();
    boolean that_present_lControlEvent = true && that.isSetLControlEvent();
    if (this_present_lControlEvent || that_present_lControlEvent) {
      if (!(this_present_lControlEvent && that_present_lControlEvent))
        return false;
      if (!this.lControlEvent.deepEquals(that.lControlEvent))
        return false;
    }

    boolean this_present_clientTimeInMs = true && this.isSetClientTimeInMs();
    boolean that_present_clientTimeInMs = true && that.isSetClientTimeInMs();
    if (this_present_clientTimeInMs || that_present_clientTimeInMs) {
      if (!(this_present_clientTimeInMs && that_present_clientTimeInMs))
        return false;
      if (this.clientTimeInMs != that.clientTimeInMs)
        return false;
    }

    boolean this_present_clientTimeInMsSyncedTime = true && this.isSetClientTimeInMsSyncedTime();
    boolean that_present_clientTimeInMsSyncedTime = true && that.isSetClientTimeInMsSyncedTime();
    if (this_present_clientTimeInMsSyncedTime || that_present_clientTimeInMsSyncedTime) {
      if (!(this_present_clientTimeInMsSyncedTime && that_present_clientTimeInMsSyncedTime))
        return false;
      if (this.clientTimeInMsSyncedTime != that.clientTimeInMsSyncedTime)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(LInputEvent other) {
    // Objects of different runtime classes are ordered by class name.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Per field, an unset side sorts before a set one (false < true), and only then are values
    // compared. Fields are checked in the order transport, key event, control event, time, synced
    // time. For example, if this lacks a key event and other has one, the result is negative.
    lastComparison = Boolean.valueOf(isSetUnreliableTransport()).compareTo(other.isSetUnreliableTransport());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUnreliableTransport()) {
      lastComparison = TBaseHelper.compareTo(this.unreliableTransport, other.unreliableTransport);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLKeyEvent()).compareTo(other.isSetLKeyEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLKeyEvent()) {
      lastComparison = TBaseHelper.compareTo(this.lKeyEvent, other.lKeyEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLControlEvent()).compareTo(other.isSetLControlEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLControlEvent()) {
      lastComparison = TBaseHelper.compareTo(this.lControlEvent, other.lControlEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientTimeInMs()).compareTo(other.isSetClientTimeInMs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientTimeInMs()) {
      lastComparison = TBaseHelper.compareTo(this.clientTimeInMs, other.clientTimeInMs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientTimeInMsSyncedTime()).compareTo(other.isSetClientTimeInMsSyncedTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientTimeInMsSyncedTime()) {
      lastComparison = TBaseHelper.compareTo(this.clientTimeInMsSyncedTime, other.clientTimeInMsSyncedTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * The scheme is chosen by the protocol's scheme class, so the same object can be read in
   * standard or tuple form.
   */
  @Override
  public void read(TProtocol iprot) throws IOException, TException {
    ((SchemeFactory) schemes.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    ((SchemeFactory) schemes.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Only set fields are printed, and first decides whether a ", " separator is needed; with only
    // clientTimeInMs=5 set, the result is "LInputEvent(clientTimeInMs:5)".
    StringBuilder sb = new StringBuilder("LInputEvent(");
    boolean first = true;

    if (isSetUnreliableTransport()) {
      sb.append("unreliableTransport:");
      sb.append(this.unreliableTransport);
      first = false;
    }
    if (isSetLKeyEvent()) {
      if (!first) sb.append(", ");
      sb.append("lKeyEvent:");
      if (this.lKeyEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.lKeyEvent);
      }
      first = false;
    }
    if (isSetLControlEvent()) {
      if (!first) sb.append(", ");
      sb.append("lControlEvent:");
      if (this.lControlEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.lControlEvent);
      }
      first = false;
    }
    if (isSetClientTimeInMs()) {
      if (!first) sb.append(", ");
      sb.append("clientTimeInMs:");
      sb.append(this.clientTimeInMs);
      first = false;
    }
    if (isSetClientTimeInMsSyncedTime()) {
      if (!first) sb.append(", ");
      sb.append("clientTimeInMsSyncedTime:");
      sb.append(this.clientTimeInMsSyncedTime);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * This struct has no required fields of its own, so validation only recurses into the nested
   * structs that are present.
   */
  public void validate() throws TProtocolException {
    if (lKeyEvent != null) {
      lKeyEvent.validate();
    }
    if (lControlEvent != null) {
      lControlEvent.validate();
    }
  }

  /**
   * Java serialization stores the compact-protocol bytes; a TException is wrapped so it fits the
   * IOException signature.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    try {
      // Clears all presence bits first, so only fields found in the stream count as set.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  public static class LInputEventStandardSchemeFactory implements SchemeFactory {
    /**
     * The private constructor means instances come only from the static schemes map; each
     * getScheme call returns a new scheme.
     */
    private LInputEventStandardSchemeFactory() {}

    @Override
    public LInputEventStandardScheme getScheme() {
      return new LInputEventStandardScheme();
    }
  }

  public static class LInputEventStandardScheme extends StandardScheme<LInputEvent> {
    private LInputEventStandardScheme() {}

    @Override
    public void read(TProtocol iprot, LInputEvent struct) throws IOException, TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // type 0 marks the end of the struct
        if (schemeField.type == 0) { 
          break;
        }
        // Fields are matched by id, not by position, so they may arrive in any order. An unknown
        // id, or a known id with the wrong type, is skipped instead of failing.
        switch (schemeField.id) {
          case 3: // UNRELIABLE_TRANSPORT
            if (schemeField.type == 2) {
              struct.unreliableTransport = iprot.readBool();
              struct.setUnreliableTransportIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 1: // L_KEY_EVENT
            if (schemeField.type == 12) {
              // A fresh nested object is created before reading, so any earlier value is replaced,
              // not merged.
              struct.lKeyEvent = new LKeyEvent();
              struct.lKeyEvent.read(iprot);
              struct.setLKeyEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // L_CONTROL_EVENT
            if (schemeField.type == 12) {
              struct.lControlEvent = new LControlEvent();
              struct.lControlEvent.read(iprot);
              struct.setLControlEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // CLIENT_TIME_IN_MS
            if (schemeField.type == 10) {
              struct.clientTimeInMs = iprot.readI64();
              struct.setClientTimeInMsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // CLIENT_TIME_IN_MS_SYNCED_TIME
            if (schemeField.type == 10) {
              struct.clientTimeInMsSyncedTime = iprot.readI64();
              struct.setClientTimeInMsSyncedTimeIsSet(true);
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
      // Validation runs only after the whole struct has been consumed, so the stream is already
      // positioned past it if this throws.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LInputEvent struct) throws TException {
      // Validating before writeStructBegin means nothing is written when a nested struct fails
      // validation.
      struct.validate();

      oprot.writeStructBegin(LInputEvent.getStructDesc());
      // Fields go out in ascending id order: key event 1, transport 3, times 4 and 5, control
      // event 6.
      if (struct.lKeyEvent != null) {
        if (struct.isSetLKeyEvent()) {
          oprot.writeFieldBegin(LInputEvent.getLKeyEventFieldDesc());
          struct.lKeyEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.isSetUnreliableTransport()) {
        oprot.writeFieldBegin(LInputEvent.getUnreliableTransportFieldDesc());
        oprot.writeBool(struct.unreliableTransport);
        oprot.writeFieldEnd();
      }
      if (struct.isSetClientTimeInMs()) {
        oprot.writeFieldBegin(LInputEvent.getClientTimeInMsFieldDesc());
        oprot.writeI64(struct.clientTimeInMs);
        oprot.writeFieldEnd();
      }
      if (struct.isSetClientTimeInMsSyncedTime()) {
        oprot.writeFieldBegin(LInputEvent.getClientTimeInMsSyncedTimeFieldDesc());
        oprot.writeI64(struct.clientTimeInMsSyncedTime);
        oprot.writeFieldEnd();
      }
      if (struct.lControlEvent != null) {
        if (struct.isSetLControlEvent()) {
          oprot.writeFieldBegin(LInputEvent.getLControlEventFieldDesc());
          struct.lControlEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      // The stop marker (type 0) is what ends the reader's field loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static class LInputEventTupleSchemeFactory implements SchemeFactory {
    private LInputEventTupleSchemeFactory() {}

    @Override
    public LInputEventTupleScheme getScheme() {
      return new LInputEventTupleScheme();
    }
  }

  /**
   * The tuple form carries no field headers, so writer and reader must agree exactly on the bit
   * order and the value order.
   */
  public static class LInputEventTupleScheme extends TupleScheme<LInputEvent> {
    private LInputEventTupleScheme() {}

    @Override
    public void write(TProtocol prot, LInputEvent struct) throws TException {
      // The cast requires a TTupleProtocol; any other protocol throws ClassCastException.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i marks one present field, in the order transport, key event, control event, time,
      // synced time; for example, only a key event and clientTimeInMs give bits 1 and 3.
      BitSet optionals = new BitSet();
      if (struct.isSetUnreliableTransport()) {
        optionals.set(0);
      }
      if (struct.isSetLKeyEvent()) {
        optionals.set(1);
      }
      if (struct.isSetLControlEvent()) {
        optionals.set(2);
      }
      if (struct.isSetClientTimeInMs()) {
        optionals.set(3);
      }
      if (struct.isSetClientTimeInMsSyncedTime()) {
        optionals.set(4);
      }
      // Exactly 5 bits are written, one per field, matching readBitSet(5) on the read side.
      oprot.writeBitSet(optionals, 5);
      // Values follow in the same order as the bits, and absent fields take no space at all.
      if (struct.isSetUnreliableTransport()) {
        oprot.writeBool(struct.unreliableTransport);
      }
      if (struct.isSetLKeyEvent()) {
        struct.lKeyEvent.write(oprot);
      }
      if (struct.isSetLControlEvent()) {
        struct.lControlEvent.write(oprot);
      }
      if (struct.isSetClientTimeInMs()) {
        oprot.writeI64(struct.clientTimeInMs);
      }
      if (struct.isSetClientTimeInMsSyncedTime()) {
        oprot.writeI64(struct.clientTimeInMsSyncedTime);
      }
    }

    @Override
    public void read(TProtocol prot, LInputEvent struct) throws IOException, TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Each set bit means the matching value comes next in the stream, so these reads must stay
      // in the same order as the writes.
      BitSet incoming = iprot.readBitSet(5);
      if (incoming.get(0)) {
        struct.unreliableTransport = iprot.readBool();
        struct.setUnreliableTransportIsSet(true);
      }
      if (incoming.get(1)) {
        struct.lKeyEvent = new LKeyEvent();
        struct.lKeyEvent.read(iprot);
        struct.setLKeyEventIsSet(true);
      }
      if (incoming.get(2)) {
        struct.lControlEvent = new LControlEvent();
        struct.lControlEvent.read(iprot);
        struct.setLControlEventIsSet(true);
      }
      if (incoming.get(3)) {
        struct.clientTimeInMs = iprot.readI64();
        struct.setClientTimeInMsIsSet(true);
      }
      if (incoming.get(4)) {
        struct.clientTimeInMsSyncedTime = iprot.readI64();
        struct.setClientTimeInMsSyncedTimeIsSet(true);
      }
    }
  }

}
