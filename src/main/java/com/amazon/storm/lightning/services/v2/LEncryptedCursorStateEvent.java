/*
 * Holds a pair of binary buffers, an initialization vector and an encrypted state event, as a
 * Thrift struct that both fields must fill. read and write look up a scheme factory by the
 * protocol's getScheme() value and hand this instance to the scheme they get. The standard scheme
 * writes tagged fields 1 and 2 plus a stop marker, and reads them back in any order. The tuple
 * scheme writes the two buffers untagged in a fixed order. Java serialization is routed through
 * the standard scheme via TCompactProtocol. equals and compareTo look at each field's presence
 * first and then its bytes.
 */
package com.amazon.storm.lightning.services.v2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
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

public class LEncryptedCursorStateEvent
    implements TBase<LEncryptedCursorStateEvent, LEncryptedCursorStateEvent._Fields>,
        Serializable,
        Cloneable {
  /**
   * Null means unset; the isSet and setIsSet methods test and clear this reference, and there is
   * no separate flag.
   */
  public ByteBuffer initVector;
  public ByteBuffer encryptedStateEvent;
  /**
   * Passed to writeStructBegin by the standard scheme.
   */
  public static final TStruct structDesc =
      new TStruct("LEncryptedCursorStateEvent");
  /**
   * Ids 1 and 2 here must match the case labels in the standard scheme's read and the _Fields ids,
   * or written fields will be skipped on reading.
   */
  public static final TField initVectorField =
      new TField("initVector", (byte) 11, (short) 1);
  public static final TField encryptedStateEventField =
      new TField("encryptedStateEvent", (byte) 11, (short) 2);
  /**
   * Keyed by scheme class. read and write look up the serializer by the protocol's getScheme()
   * value, so a scheme that is not registered gets null here and fails with a NullPointerException.
   */
  public static final Map schemeFactories = new HashMap();

  static {
    // Runs during class initialization, so both schemes are registered before any read or write
    // can run.
    schemeFactories.put(
        StandardScheme.class, new LEncryptedCursorStateEventStandardSchemeFactory());
    schemeFactories.put(TupleScheme.class, new LEncryptedCursorStateEventTupleSchemeFactory());
  }

  /**
   * The set of fields this struct contains.
   */
  public static enum _Fields implements TFieldIdEnum {
    /**
     * Ids and names mirror initVectorField and encryptedStateEventField.
     */
    INIT_VECTOR((short) 1, "initVector"), ENCRYPTED_STATE_EVENT((short) 2, "encryptedStateEvent");

    // fields keyed by their field name
    public static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Fills byName once at enum initialization, so each field can be found by its name string,
      // for example "initVector" maps to INIT_VECTOR.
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

  public static final Map<_Fields, FieldMetaData> metaDataMap;

  static {
    // EnumMap keeps the entries in declaration order; it is then wrapped read-only.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.INIT_VECTOR, new FieldMetaData("initVector",
        (byte) 1,
        new FieldValueMetaData((byte) 11, true)));
    tmpMap.put(_Fields.ENCRYPTED_STATE_EVENT, new FieldMetaData("encryptedStateEvent",
        (byte) 1,
        new FieldValueMetaData((byte) 11, true)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map globally under this class so Thrift metadata lookups by class can find it.
    FieldMetaData.addStructMetaDataMap(LEncryptedCursorStateEvent.class, metaDataMap);
  }

  public static TStruct getStructDesc() {
    return structDesc;
  }

  public static TField getInitVectorField() {
    return initVectorField;
  }

  public static TField getEncryptedStateEventField() {
    return encryptedStateEventField;
  }

  /** Returns true if field initVector is set (has been assigned a value) and false otherwise */
  public boolean isSetInitVector() {
    return this.initVector != null;
  }

  /**
   * Passing true changes nothing; a field only becomes set when a buffer is assigned. Passing
   * false clears it to null.
   */
  public void setInitVectorIsSet(boolean value) {
    if (!value) {
      this.initVector = null;
    }
  }

  /** Returns true if field encryptedStateEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptedStateEvent() {
    return this.encryptedStateEvent != null;
  }

  public void setEncryptedStateEventIsSet(boolean value) {
    if (!value) {
      this.encryptedStateEvent = null;
    }
  }

  /**
   * Any LEncryptedCursorStateEvent, subclasses included, goes to deepEquals; other types and null
   * are unequal.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LEncryptedCursorStateEvent)
      return this.deepEquals((LEncryptedCursorStateEvent)that);
    return false;
  }

  /**
   * For each field, both unset counts as equal and exactly one unset as unequal. When both are
   * set, ByteBuffer.equals compares only the remaining bytes between position and limit, so two
   * buffers with the same contents but different positions can compare unequal.
   */
  public boolean deepEquals(LEncryptedCursorStateEvent that) {
    if (that == null)
      return false;

    boolean this_present_initVector = true && this.isSetInitVector();
    boolean that_present_initVector = true && that.isSetInitVector();
    if (this_present_initVector || that_present_initVector) {
      if (!(this_present_initVector && that_present_initVector))
        return false;
      if (!this.initVector.equals(that.initVector))
        return false;
    }

    boolean this_present_encryptedStateEvent = true && this.isSetEncryptedStateEvent();
    boolean that_present_encryptedStateEvent = true && that.isSetEncryptedStateEvent();
    if (this_present_encryptedStateEvent || that_present_encryptedStateEvent) {
      if (!(this_present_encryptedStateEvent && that_present_encryptedStateEvent))
        return false;
      if (!this.encryptedStateEvent.equals(that.encryptedStateEvent))
        return false;
    }

    return true;
  }

  /**
   * A constant keeps hashCode consistent with equals, since equal instances always return the same
   * value.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(LEncryptedCursorStateEvent other) {
    // Different classes, for example two subclasses, are ordered by their class names before any
    // field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so an instance whose initVector is unset sorts
    // before one where it is set; for example, set against unset gives 1.
    lastComparison = Boolean.valueOf(isSetInitVector()).compareTo(other.isSetInitVector());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // The bytes are compared only when both sides are set, because the presence check above has
    // already returned if they differ.
    if (isSetInitVector()) {
      lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.initVector, other.initVector);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptedStateEvent()).compareTo(other.isSetEncryptedStateEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptedStateEvent()) {
      lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.encryptedStateEvent, other.encryptedStateEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * The looked-up scheme fills this instance's fields in place from the protocol.
   */
  @Override
  public void read(TProtocol iprot) throws IOException, TException {
    ((SchemeFactory) schemeFactories.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    ((SchemeFactory) schemeFactories.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LEncryptedCursorStateEvent(");

    sb.append("initVector:");
    if (this.initVector == null) {
      sb.append("null");
    } else {
      org.apache.thrift.orig.TBaseHelper.toString(this.initVector, sb);
    }
    sb.append(", ");
    sb.append("encryptedStateEvent:");
    if (this.encryptedStateEvent == null) {
      sb.append("null");
    } else {
      org.apache.thrift.orig.TBaseHelper.toString(this.encryptedStateEvent, sb);
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Both standard scheme methods call this: write calls it before emitting anything, so an
   * incomplete struct produces no output, and read calls it after consuming the whole struct. The
   * message includes toString of the instance.
   */
  public void validate() throws TProtocolException {
    // check for required fields
    if (initVector == null) {
      throw new TProtocolException("Required field 'initVector' was not present! Struct: " + toString());
    }
    if (encryptedStateEvent == null) {
      throw new TProtocolException("Required field 'encryptedStateEvent' was not present! Struct: " + toString());
    }
  }

  /**
   * ByteBuffer does not implement Serializable, so this hook writes the fields through
   * TCompactProtocol, whose scheme is StandardScheme, instead of default field serialization;
   * TException is wrapped because writeObject may only throw IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Mirror of writeObject; the standard scheme's read validates, so a stream missing either field
   * fails here as an IOException.
   */
  private void readObject(ObjectInputStream in) throws IOException {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Constructor is private; each getScheme call returns a new, stateless scheme.
   */
  public static class LEncryptedCursorStateEventStandardSchemeFactory implements SchemeFactory {
    private LEncryptedCursorStateEventStandardSchemeFactory() { }

    @Override
    public LEncryptedCursorStateEventStandardScheme getScheme() {
      return new LEncryptedCursorStateEventStandardScheme();
    }
  }

  public static class LEncryptedCursorStateEventStandardScheme extends StandardScheme<LEncryptedCursorStateEvent> {
    private LEncryptedCursorStateEventStandardScheme() { }

    @Override
    public void read(TProtocol iprot, LEncryptedCursorStateEvent struct) throws IOException, TException {
      TField schemeField;
      iprot.readStructBegin();
      // Loops until the stop marker, which the writer appends after the last field.
      while (true) {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == 0) { // stop marker
          break;
        }
        // A known id with an unexpected type, or an unknown id, is skipped rather than rejected,
        // so data carrying extra fields still parses.
        switch (schemeField.id) {
          case 1: // INIT_VECTOR
            if (schemeField.type == 11) { // binary
              struct.initVector = iprot.readBinary();
              // Has no effect with true; the assignment above is what marks the field set.
              struct.setInitVectorIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // ENCRYPTED_STATE_EVENT
            if (schemeField.type == 11) { // binary
              struct.encryptedStateEvent = iprot.readBinary();
              struct.setEncryptedStateEventIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Called for every field, skipped ones included, to keep the protocol's field framing
        // balanced.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Reading succeeds only if both fields arrived; otherwise TProtocolException is thrown after
      // the input has been consumed.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LEncryptedCursorStateEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(LEncryptedCursorStateEvent.getStructDesc());
      // validate has already rejected nulls, so both fields are always written here.
      if (struct.initVector != null) {
        oprot.writeFieldBegin(LEncryptedCursorStateEvent.getInitVectorField());
        oprot.writeBinary(struct.initVector);
        oprot.writeFieldEnd();
      }
      if (struct.encryptedStateEvent != null) {
        oprot.writeFieldBegin(LEncryptedCursorStateEvent.getEncryptedStateEventField());
        oprot.writeBinary(struct.encryptedStateEvent);
        oprot.writeFieldEnd();
      }
      // The stop marker is what ends the reader's loop; without it the reader would go on to the
      // next bytes as another field.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static class LEncryptedCursorStateEventTupleSchemeFactory implements SchemeFactory {
    private LEncryptedCursorStateEventTupleSchemeFactory() { }

    @Override
    public LEncryptedCursorStateEventTupleScheme getScheme() {
      return new LEncryptedCursorStateEventTupleScheme();
    }
  }

  /**
   * Writes no field tags and no stop marker, so reader and writer must agree on field order and
   * both fields must be present.
   */
  public static class LEncryptedCursorStateEventTupleScheme extends TupleScheme<LEncryptedCursorStateEvent> {
    private LEncryptedCursorStateEventTupleScheme() { }

    @Override
    public void write(TProtocol prot, LEncryptedCursorStateEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // The order is initVector, then encryptedStateEvent, and it must match read below.
      oprot.writeBinary(struct.initVector);
      oprot.writeBinary(struct.encryptedStateEvent);
    }

    @Override
    public void read(TProtocol prot, LEncryptedCursorStateEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads both buffers unconditionally in the written order; no validate call follows.
      struct.initVector = iprot.readBinary();
      struct.setInitVectorIsSet(true);
      struct.encryptedStateEvent = iprot.readBinary();
      struct.setEncryptedStateEventIsSet(true);
    }
  }

}
