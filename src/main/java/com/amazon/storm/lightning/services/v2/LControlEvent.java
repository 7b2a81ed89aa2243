/*
 * Holds one event record of eight optional fields, two booleans and six strings, and turns it into
 * Thrift bytes and back. Each string counts as present when it is non-null. Each boolean counts as
 * present when its bit in a shared byte of flags is set. read and write pick one of two codecs
 * from schemeFactories by the protocol's scheme class. The standard codec tags each field with its
 * id and type, while the tuple codec writes a presence bitset followed by the bare values. Java
 * serialization sends the same data through the compact protocol, and equality, ordering and
 * toString all look only at the fields marked present.
 */
package com.amazon.storm.lightning.services.v2;

import com.amazon.whisperplay.thrift.TFieldMetadata;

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
import org.apache.thrift.orig.protocol.TCompactProtocol;
import org.apache.thrift.orig.protocol.TField;
import org.apache.thrift.orig.protocol.TProtocol;
import org.apache.thrift.orig.protocol.TProtocolUtil;
import org.apache.thrift.orig.protocol.TStruct;
import org.apache.thrift.orig.protocol.TTupleProtocol;
import org.apache.thrift.orig.scheme.SchemeFactory;
import org.apache.thrift.orig.scheme.StandardScheme;
import org.apache.thrift.orig.scheme.TupleScheme;
import org.apache.thrift.orig.transport.TIOStreamTransport;

/**
 * Ordering comes from TBase's compareTo, and cloning has no override here. Java serialization goes
 * through the private writeObject and readObject methods rather than the default field dump.
 */
@SuppressWarnings("all") public class LControlEvent implements TBase<LControlEvent, LControlEvent._Fields>, Serializable, Cloneable {
  /**
   * A primitive cannot be null, so this field's presence lives in bit 0 of __isset_bitfield.
   * Assigning the field directly does not set that bit, so both write schemes skip the value until
   * setShowTutorialIsSet(true) is called.
   */
  @TFieldMetadata(id=1, isSetIndex=0)  public boolean showTutorial; // optional
  /**
   * For this field and the five other strings, assigning any non-null value marks the field
   * present, and assigning null marks it absent. No separate flag is kept.
   */
  @TFieldMetadata(id=2)  public String installationUuid; // optional
  @TFieldMetadata(id=3)  public String appVersion; // optional
  @TFieldMetadata(id=4)  public String buildInfo; // optional
  @TFieldMetadata(id=5)  public String osVersion; // optional
  @TFieldMetadata(id=6)  public String friendlyName; // optional
  @TFieldMetadata(id=7)  public String dsn; // optional
  /**
   * Presence lives in bit 1 of __isset_bitfield, so a direct assignment needs
   * setUnencryptedInputsIsSet(true) before either scheme writes it.
   */
  @TFieldMetadata(id=8, isSetIndex=1)  public boolean unencryptedInputs; // optional

  /**
   * The standard scheme passes this name to writeStructBegin. Tagged protocols take the field ids
   * from the descriptors below, not from this name.
   */
  public static final TStruct structDesc = new TStruct("LControlEvent");
  /**
   * Each descriptor holds a name, a Thrift type byte (2 for BOOL, 11 for STRING) and an id. The
   * ids here must match the _Fields ids and the case labels in the standard read, or the tagged
   * format stops matching peers.
   */
  public static final TField showTutorialField = new TField("showTutorial", (byte)2, (short)1);
  public static final TField installationUuidField = new TField("installationUuid", (byte)11, (short)2);
  public static final TField appVersionField = new TField("appVersion", (byte)11, (short)3);
  public static final TField buildInfoField = new TField("buildInfo", (byte)11, (short)4);
  public static final TField osVersionField = new TField("osVersion", (byte)11, (short)5);
  public static final TField friendlyNameField = new TField("friendlyName", (byte)11, (short)6);
  public static final TField dsnField = new TField("dsn", (byte)11, (short)7);
  public static final TField unencryptedInputsField = new TField("unencryptedInputs", (byte)2, (short)8);

  /**
   * The standard scheme's write fetches its descriptors through these static getters, so it emits
   * exactly the ids and types above.
   */
  public static TStruct getStructDesc() {
    return structDesc;
  }

  public static TField getShowTutorialField() {
    return showTutorialField;
  }

  public static TField getInstallationUuidField() {
    return installationUuidField;
  }

  public static TField getAppVersionField() {
    return appVersionField;
  }

  public static TField getBuildInfoField() {
    return buildInfoField;
  }

  public static TField getOsVersionField() {
    return osVersionField;
  }

  public static TField getFriendlyNameField() {
    return friendlyNameField;
  }

  public static TField getDsnField() {
    return dsnField;
  }

  public static TField getUnencryptedInputsField() {
    return unencryptedInputsField;
  }

  /**
   * read and write look up the codec in this map by the protocol's getScheme() key. Only the two
   * scheme classes put in the static block below are present.
   */
  public static final Map<Class<?>, SchemeFactory> schemeFactories = new HashMap<>();
  static {
    schemeFactories.put(StandardScheme.class, new LControlEventStandardSchemeFactory());
    schemeFactories.put(TupleScheme.class, new LControlEventTupleSchemeFactory());
  }

  /** The set of fields this struct contains. */
  public enum _Fields implements TFieldIdEnum {
    SHOW_TUTORIAL((short)1, "showTutorial"),
    INSTALLATION_UUID((short)2, "installationUuid"),
    APP_VERSION((short)3, "appVersion"),
    BUILD_INFO((short)4, "buildInfo"),
    OS_VERSION((short)5, "osVersion"),
    FRIENDLY_NAME((short)6, "friendlyName"),
    DSN((short)7, "dsn"),
    UNENCRYPTED_INPUTS((short)8, "unencryptedInputs");

    /**
     * This map is filled once in the static block below, keyed by each constant's name string. A
     * lookup for an unknown name gets null from the HashMap.
     */
    public static final Map<String, _Fields> fieldNameMap = new HashMap<>();
    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        fieldNameMap.put(field.getFieldName(), field);
      }
    }

    /**
     * This is the Thrift field id returned by getThriftFieldId, ranging from 1 to 8 in declaration
     * order.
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
  private static final int __SHOWTUTORIAL_ISSET_ID = 0;
  /**
   * These are the bit positions inside __isset_bitfield for the two primitive fields. The strings
   * need no bit because null already means absent.
   */
  private static final int __UNENCRYPTEDINPUTS_ISSET_ID = 1;
  /**
   * One byte has room for eight flags, and only bits 0 and 1 are used. It starts at 0, meaning
   * both booleans are absent, and readObject resets it because deserialization skips field
   * initialisers.
   */
  private byte __isset_bitfield = 0;
  private _Fields optionals[] = {_Fields.SHOW_TUTORIAL,_Fields.INSTALLATION_UUID,_Fields.APP_VERSION,_Fields.BUILD_INFO,_Fields.OS_VERSION,_Fields.FRIENDLY_NAME,_Fields.DSN,_Fields.UNENCRYPTED_INPUTS};
  /**
   * Metadata is keyed by field and wrapped unmodifiable. It is registered with FieldMetaData under
   * this class, so generic Thrift code can look it up by class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
    // The second argument, 2, is Thrift's code for an optional field. The inner FieldValueMetaData
    // carries the value type: 2 for bool here, 11 for the strings.
    tmpMap.put(_Fields.SHOW_TUTORIAL, new FieldMetaData("showTutorial", (byte)2, 
        new FieldValueMetaData((byte)2)));
    tmpMap.put(_Fields.INSTALLATION_UUID, new FieldMetaData("installationUuid", (byte)2, 
        new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.APP_VERSION, new FieldMetaData("appVersion", (byte)2, 
        new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.BUILD_INFO, new FieldMetaData("buildInfo", (byte)2, 
        new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.OS_VERSION, new FieldMetaData("osVersion", (byte)2, 
        new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.FRIENDLY_NAME, new FieldMetaData("friendlyName", (byte)2, 
        new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.DSN, new FieldMetaData("dsn", (byte)2, 
        new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.UNENCRYPTED_INPUTS, new FieldMetaData("unencryptedInputs", (byte)2, 
        new FieldValueMetaData((byte)2)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(LControlEvent.class, metaDataMap);
  }

  /**
   * A new instance has every string null and the flag byte 0, so all eight fields are absent and
   * write emits an empty struct.
   */
  public LControlEvent() {
  }

  /** Returns true if field showTutorial is set (has been assigned a value) and false otherwise */
  public boolean isSetShowTutorial() {
    // This tests bit 0 only. For example, with the flag byte at 0b10, this returns false while
    // isSetUnencryptedInputs returns true, whatever showTutorial holds.
    return EncodingUtils.testBit(__isset_bitfield, __SHOWTUTORIAL_ISSET_ID);
  }

  /**
   * This changes only the presence bit, not showTutorial. Clearing it makes both write schemes
   * omit the field even though the old value stays in memory.
   */
  public void setShowTutorialIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SHOWTUTORIAL_ISSET_ID, value);
  }

  /** Returns true if field installationUuid is set (has been assigned a value) and false otherwise */
  public boolean isSetInstallationUuid() {
    return this.installationUuid != null;
  }

  /**
   * Passing true does nothing, because presence for a string follows from a non-null value.
   * Passing false nulls the field, which drops the stored value.
   */
  public void setInstallationUuidIsSet(boolean value) {
    if (!value) {
      this.installationUuid = null;
    }
  }

  /** Returns true if field appVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetAppVersion() {
    return this.appVersion != null;
  }

  public void setAppVersionIsSet(boolean value) {
    if (!value) {
      this.appVersion = null;
    }
  }

  /** Returns true if field buildInfo is set (has been assigned a value) and false otherwise */
  public boolean isSetBuildInfo() {
    return this.buildInfo != null;
  }

  public void setBuildInfoIsSet(boolean value) {
    if (!value) {
      this.buildInfo = null;
    }
  }

  /** Returns true if field osVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetOsVersion() {
    return this.osVersion != null;
  }

  public void setOsVersionIsSet(boolean value) {
    if (!value) {
      this.osVersion = null;
    }
  }

  /** Returns true if field friendlyName is set (has been assigned a value) and false otherwise */
  public boolean isSetFriendlyName() {
    return this.friendlyName != null;
  }

  public void setFriendlyNameIsSet(boolean value) {
    if (!value) {
      this.friendlyName = null;
    }
  }

  /** Returns true if field dsn is set (has been assigned a value) and false otherwise */
  public boolean isSetDsn() {
    return this.dsn != null;
  }

  public void setDsnIsSet(boolean value) {
    if (!value) {
      this.dsn = null;
    }
  }

  /** Returns true if field unencryptedInputs is set (has been assigned a value) and false otherwise */
  public boolean isSetUnencryptedInputs() {
    return EncodingUtils.testBit(__isset_bitfield, __UNENCRYPTEDINPUTS_ISSET_ID);
  }

  public void setUnencryptedInputsIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __UNENCRYPTEDINPUTS_ISSET_ID, value);
  }

  @Override
  public boolean equals(Object that) {
    // Null input and objects of other types are unequal. Every other case goes to deepEquals.
    if (that == null) {
      return false;
    }
    if (that instanceof LControlEvent) {
      return this.deepEquals((LControlEvent)that);
    }
    return false;
  }

  /**
   * The fields are checked in id order. A field absent on both sides is ignored, and one present
   * on only one side makes the objects unequal. For example, two events with showTutorial bits
   * clear but values true and false still compare equal.
   */
  public boolean deepEquals(LControlEvent that) {
    if (that == null) {
      return false;
    }

    boolean this_present_showTutorial = isSetShowTutorial();
    boolean that_present_showTutorial = that.isSetShowTutorial();
    if (this_present_showTutorial || that_present_showTutorial) {
      if (!(this_present_showTutorial && that_present_showTutorial)) {
        return false;
      }
      if (this.showTutorial != that.showTutorial) {
        return false;
      }
    }

    boolean this_present_installationUuid = isSetInstallationUuid();
    boolean that_present_installationUuid = that.isSetInstallationUuid();
    if (this_present_installationUuid || that_present_installationUuid) {
      if (!(this_present_installationUuid && that_present_installationUuid)) {
        return false;
      }
      // Reaching here means both sides passed isSetInstallationUuid, so both strings are non-null
      // and equals cannot throw. The same holds for the later string checks.
      if (!this.installationUuid.equals(that.installationUuid)) {
        return false;
      }
    }

    boolean this_present_appVersion = isSetAppVersion();
    boolean that_present_appVersion = that.isSetAppVersion();
    if (this_present_appVersion || that_present_appVersion) {
      if (!(this_present_appVersion && that_present_appVersion)) {
        return false;
      }
      if (!this.appVersion.equals(that.appVersion)) {
        return false;
      }
    }

    boolean this_present_buildInfo = isSetBuildInfo();
    boolean that_present_buildInfo = that.isSetBuildInfo();
    if (this_present_buildInfo || that_present_buildInfo) {
      if (!(this_present_buildInfo && that_present_buildInfo)) {
        return false;
      }
      if (!this.buildInfo.equals(that.buildInfo)) {
        return false;
      }
    }

    boolean this_present_osVersion = isSetOsVersion();
    boolean that_present_osVersion = that.isSetOsVersion();
    if (this_present_osVersion || that_present_osVersion) {
      if (!(this_present_osVersion && that_present_osVersion)) {
        return false;
      }
      if (!this.osVersion.equals(that.osVersion)) {
        return false;
      }
    }

    boolean this_present_friendlyName = isSetFriendlyName();
    boolean that_present_friendlyName = that.isSetFriendlyName();
    if (this_present_friendlyName || that_present_friendlyName) {
      if (!(this_present_friendlyName && that_present_friendlyName)) {
        return false;
      }
      if (!this.friendlyName.equals(that.friendlyName)) {
        return false;
      }
    }

    boolean this_present_dsn = isSetDsn();
    boolean that_present_dsn = that.isSetDsn();
    if (this_present_dsn || that_present_dsn) {
      if (!(this_present_dsn && that_present_dsn)) {
        return false;
      }
      if (!this.dsn.equals(that.dsn)) {
        return false;
      }
    }

    boolean this_present_unencryptedInputs = isSetUnencryptedInputs();
    boolean that_present_unencryptedInputs = that.isSetUnencryptedInputs();
    if (this_present_unencryptedInputs || that_present_unencryptedInputs) {
      if (!(this_present_unencryptedInputs && that_present_unencryptedInputs)) {
        return false;
      }
      if (this.unencryptedInputs != that.unencryptedInputs) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance hashes to 0, which stays consistent with equals for any field values.
    // However, all instances land in the same bucket of a hash-based collection.
    return 0;
  }

  /**
   * The fields are compared in id order, presence first and then value, using only present values.
   * Because Boolean false sorts before true, an absent field orders before a present one. For
   * example, an event missing installationUuid sorts before one that has it, whatever comes later.
   */
  @Override
  public int compareTo(LControlEvent other) {
    // The class check dereferences other, so passing null throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetShowTutorial()).compareTo(other.isSetShowTutorial());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShowTutorial()) {
      // Both sides are present at this point, so the raw booleans are compared, with false before
      // true. Values of absent fields never take part.
      lastComparison = TBaseHelper.compareTo(this.showTutorial, other.showTutorial);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetInstallationUuid()).compareTo(other.isSetInstallationUuid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInstallationUuid()) {
      lastComparison = TBaseHelper.compareTo(this.installationUuid, other.installationUuid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAppVersion()).compareTo(other.isSetAppVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppVersion()) {
      lastComparison = TBaseHelper.compareTo(this.appVersion, other.appVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBuildInfo()).compareTo(other.isSetBuildInfo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBuildInfo()) {
      lastComparison = TBaseHelper.compareTo(this.buildInfo, other.buildInfo);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOsVersion()).compareTo(other.isSetOsVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOsVersion()) {
      lastComparison = TBaseHelper.compareTo(this.osVersion, other.osVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFriendlyName()).compareTo(other.isSetFriendlyName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFriendlyName()) {
      lastComparison = TBaseHelper.compareTo(this.friendlyName, other.friendlyName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDsn()).compareTo(other.isSetDsn());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDsn()) {
      lastComparison = TBaseHelper.compareTo(this.dsn, other.dsn);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUnencryptedInputs()).compareTo(other.isSetUnencryptedInputs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUnencryptedInputs()) {
      lastComparison = TBaseHelper.compareTo(this.unencryptedInputs, other.unencryptedInputs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void read(TProtocol iProt) throws IOException, TException {
    // The scheme is looked up by the key returned from iProt.getScheme(). Only StandardScheme and
    // TupleScheme are registered, and any other key gives null from get, so the call throws
    // NullPointerException.
    schemeFactories.get(iProt.getScheme()).getScheme().read(iProt, this);
  }

  @Override
  public void write(TProtocol oProt) throws TException {
    // The lookup works as in read, and the chosen scheme writes every present field into oProt.
    schemeFactories.get(oProt.getScheme()).getScheme().write(oProt, this);
  }

  @Override
  public String toString() {
    // Only present fields appear, in id order, separated by ", ". For example, showTutorial set to
    // true plus friendlyName "tv" gives "LControlEvent(showTutorial:true, friendlyName:tv)", and
    // an empty event gives "LControlEvent()".
    StringBuilder sb = new StringBuilder("LControlEvent(");
    boolean first = true;

    // As the first candidate, this field needs no leading separator. Each later block checks first
    // before adding ", ".
    if (isSetShowTutorial()) {
      sb.append("showTutorial:");
      sb.append(this.showTutorial);
      first = false;
    }
    if (isSetInstallationUuid()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("installationUuid:");
      if (this.installationUuid == null) {
        sb.append("null");
      } else {
        sb.append(this.installationUuid);
      }
      first = false;
    }
    if (isSetAppVersion()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("appVersion:");
      if (this.appVersion == null) {
        sb.append("null");
      } else {
        sb.append(this.appVersion);
      }
      first = false;
    }
    if (isSetBuildInfo()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("buildInfo:");
      if (this.buildInfo == null) {
        sb.append("null");
      } else {
        sb.append(this.buildInfo);
      }
      first = false;
    }
    if (isSetOsVersion()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("osVersion:");
      if (this.osVersion == null) {
        sb.append("null");
      } else {
        sb.append(this.osVersion);
      }
      first = false;
    }
    if (isSetFriendlyName()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("friendlyName:");
      if (this.friendlyName == null) {
        sb.append("null");
      } else {
        sb.append(this.friendlyName);
      }
      first = false;
    }
    if (isSetDsn()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("dsn:");
      if (this.dsn == null) {
        sb.append("null");
      } else {
        sb.append(this.dsn);
      }
      first = false;
    }
    if (isSetUnencryptedInputs()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("unencryptedInputs:");
      // Nothing follows the last field, so first is left unchanged.
      sb.append(this.unencryptedInputs);
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so there is nothing to check. The standard scheme calls this after
   * reading and before writing, and any future required-field checks would run at those points.
   */
  public void validate() {
    // no required fields to check
  }

  /**
   * The object goes into the serialization stream as Thrift compact-protocol bytes. A TException
   * is wrapped in IOException, because that is the only checked exception this hook may throw.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // The compact protocol is not the tuple protocol, so the scheme lookup should give the
      // field-tagged standard scheme. readObject must use the same protocol to decode these bytes.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * This mirrors writeObject, reading the compact-protocol bytes back into this instance and
   * wrapping a TException the same way.
   */
  private void readObject(ObjectInputStream in) throws IOException {
    try {
      // Java serialization does not call the default constructor.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * The constructor is private, so the static block of LControlEvent creates the only instance.
   * Each getScheme call returns a fresh scheme, which holds no state between calls.
   */
  public static class LControlEventStandardSchemeFactory implements SchemeFactory {
    private LControlEventStandardSchemeFactory() {
    }

    @Override
    public LControlEventStandardScheme getScheme() {
      return new LControlEventStandardScheme();
    }
  }

  /**
   * The format tags each field with a header and ends with a stop marker. A reader can therefore
   * skip ids it does not know and accept fields in any order.
   */
  public static class LControlEventStandardScheme extends StandardScheme<LControlEvent> {

    private LControlEventStandardScheme() {
    }

    @Override
    public void read(TProtocol iprot, LControlEvent struct) throws IOException, TException {
      TField schemeField;
      // Fields already set on struct are not cleared first, so reading into a reused instance
      // keeps earlier values for any ids missing from the input.
      iprot.readStructBegin();
      while (true) {
        schemeField = iprot.readFieldBegin();
        // Type 0 is the stop marker that the matching write emits with writeFieldStop, and it ends
        // the loop.
        if (schemeField.type == 0) { // STOP
          break;
        }
        // The field id picks the target field. An unknown id, or a known id whose type byte is not
        // the expected one, leaves the struct unchanged and passes the type to TProtocolUtil.skip.
        switch (schemeField.id) {
          case 1: // SHOW_TUTORIAL
            if (schemeField.type == 2) { // BOOL
              // The bit must be set after the value is read, because the primitive alone cannot
              // show that the field arrived.
              struct.showTutorial = iprot.readBool();
              struct.setShowTutorialIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // INSTALLATION_UUID
            if (schemeField.type == 11) { // STRING
              struct.installationUuid = iprot.readString();
              // This call is a no-op for true, because the non-null string assigned on the
              // previous line is what marks the field present.
              struct.setInstallationUuidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // APP_VERSION
            if (schemeField.type == 11) {
              struct.appVersion = iprot.readString();
              struct.setAppVersionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // BUILD_INFO
            if (schemeField.type == 11) {
              struct.buildInfo = iprot.readString();
              struct.setBuildInfoIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // OS_VERSION
            if (schemeField.type == 11) {
              struct.osVersion = iprot.readString();
              struct.setOsVersionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // FRIENDLY_NAME
            if (schemeField.type == 11) {
              struct.friendlyName = iprot.readString();
              struct.setFriendlyNameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // DSN
            if (schemeField.type == 11) {
              struct.dsn = iprot.readString();
              struct.setDsnIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // UNENCRYPTED_INPUTS
            if (schemeField.type == 2) {
              struct.unencryptedInputs = iprot.readBool();
              struct.setUnencryptedInputsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // readFieldEnd is called after every field, including skipped and unknown ones, to keep
        // the protocol's field framing balanced.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Validation runs only after readStructEnd, so it sees the struct with all input applied.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LControlEvent struct) throws TException {
      // Validation comes first, so nothing reaches oprot if a check were to fail.
      struct.validate();

      oprot.writeStructBegin(LControlEvent.getStructDesc());
      // Fields are written in id order, each only when present. A boolean assigned without its
      // presence bit is left out here.
      if (struct.isSetShowTutorial()) {
        oprot.writeFieldBegin(LControlEvent.getShowTutorialField());
        oprot.writeBool(struct.showTutorial);
        oprot.writeFieldEnd();
      }
      // A string is written only when non-null, which is the same condition isSetInstallationUuid
      // tests. The same pattern repeats for the other five strings.
      if (struct.installationUuid != null) {
        if (struct.isSetInstallationUuid()) {
          oprot.writeFieldBegin(LControlEvent.getInstallationUuidField());
          oprot.writeString(struct.installationUuid);
          oprot.writeFieldEnd();
        }
      }
      if (struct.appVersion != null) {
        if (struct.isSetAppVersion()) {
          oprot.writeFieldBegin(LControlEvent.getAppVersionField());
          oprot.writeString(struct.appVersion);
          oprot.writeFieldEnd();
        }
      }
      if (struct.buildInfo != null) {
        if (struct.isSetBuildInfo()) {
          oprot.writeFieldBegin(LControlEvent.getBuildInfoField());
          oprot.writeString(struct.buildInfo);
          oprot.writeFieldEnd();
        }
      }
      if (struct.osVersion != null) {
        if (struct.isSetOsVersion()) {
          oprot.writeFieldBegin(LControlEvent.getOsVersionField());
          oprot.writeString(struct.osVersion);
          oprot.writeFieldEnd();
        }
      }
      if (struct.friendlyName != null) {
        if (struct.isSetFriendlyName()) {
          oprot.writeFieldBegin(LControlEvent.getFriendlyNameField());
          oprot.writeString(struct.friendlyName);
          oprot.writeFieldEnd();
        }
      }
      if (struct.dsn != null) {
        if (struct.isSetDsn()) {
          oprot.writeFieldBegin(LControlEvent.getDsnField());
          oprot.writeString(struct.dsn);
          oprot.writeFieldEnd();
        }
      }
      if (struct.isSetUnencryptedInputs()) {
        oprot.writeFieldBegin(LControlEvent.getUnencryptedInputsField());
        oprot.writeBool(struct.unencryptedInputs);
        oprot.writeFieldEnd();
      }
      // The stop marker is what ends the reader's loop. Without it, the reader would take the
      // following bytes as another field header.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * This mirrors the standard factory. The private constructor and per-call scheme instances
   * follow the same rules.
   */
  public static class LControlEventTupleSchemeFactory implements SchemeFactory {
    private LControlEventTupleSchemeFactory() {
    }

    @Override
    public LControlEventTupleScheme getScheme() {
      return new LControlEventTupleScheme();
    }
  }

  /**
   * No ids or types are written, only an 8-bit presence mask followed by the present values in a
   * fixed order. Both ends must therefore share this field order exactly, and unknown fields
   * cannot be skipped. The casts below throw ClassCastException unless the protocol is a
   * TTupleProtocol.
   */
  public static class LControlEventTupleScheme extends TupleScheme<LControlEvent> {

    private LControlEventTupleScheme() {
    }

    @Override
    public void write(TProtocol prot, LControlEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // The bit index is the field's position, which is its Thrift id minus 1. For example, an
      // event with only installationUuid and unencryptedInputs present sets bits 1 and 7.
      BitSet optionals = new BitSet();
      if (struct.isSetShowTutorial()) {
        optionals.set(0);
      }
      if (struct.isSetInstallationUuid()) {
        optionals.set(1);
      }
      if (struct.isSetAppVersion()) {
        optionals.set(2);
      }
      if (struct.isSetBuildInfo()) {
        optionals.set(3);
      }
      if (struct.isSetOsVersion()) {
        optionals.set(4);
      }
      if (struct.isSetFriendlyName()) {
        optionals.set(5);
      }
      if (struct.isSetDsn()) {
        optionals.set(6);
      }
      if (struct.isSetUnencryptedInputs()) {
        optionals.set(7);
      }
      // The width of 8 must equal the readBitSet(8) width in read, or the reader will misjudge
      // where the values start.
      oprot.writeBitSet(optionals, 8);
      // Values follow in the same order as their bits. An absent field takes no bytes at all.
      if (struct.isSetShowTutorial()) {
        oprot.writeBool(struct.showTutorial);
      }
      if (struct.isSetInstallationUuid()) {
        oprot.writeString(struct.installationUuid);
      }
      if (struct.isSetAppVersion()) {
        oprot.writeString(struct.appVersion);
      }
      if (struct.isSetBuildInfo()) {
        oprot.writeString(struct.buildInfo);
      }
      if (struct.isSetOsVersion()) {
        oprot.writeString(struct.osVersion);
      }
      if (struct.isSetFriendlyName()) {
        oprot.writeString(struct.friendlyName);
      }
      if (struct.isSetDsn()) {
        oprot.writeString(struct.dsn);
      }
      if (struct.isSetUnencryptedInputs()) {
        oprot.writeBool(struct.unencryptedInputs);
      }
    }

    @Override
    public void read(TProtocol prot, LControlEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Each bit decides whether the next value belongs to that field, so the reads must follow
      // exactly the order that write used.
      BitSet incoming = iprot.readBitSet(8);
      if (incoming.get(0)) {
        // Fields whose bits are clear keep whatever value struct already held, because nothing is
        // reset here. The booleans still need their presence bits set explicitly.
        struct.showTutorial = iprot.readBool();
        struct.setShowTutorialIsSet(true);
      }
      if (incoming.get(1)) {
        struct.installationUuid = iprot.readString();
        struct.setInstallationUuidIsSet(true);
      }
      if (incoming.get(2)) {
        struct.appVersion = iprot.readString();
        struct.setAppVersionIsSet(true);
      }
      if (incoming.get(3)) {
        struct.buildInfo = iprot.readString();
        struct.setBuildInfoIsSet(true);
      }
      if (incoming.get(4)) {
        struct.osVersion = iprot.readString();
        struct.setOsVersionIsSet(true);
      }
      if (incoming.get(5)) {
        struct.friendlyName = iprot.readString();
        struct.setFriendlyNameIsSet(true);
      }
      if (incoming.get(6)) {
        struct.dsn = iprot.readString();
        struct.setDsnIsSet(true);
      }
      if (incoming.get(7)) {
        struct.unencryptedInputs = iprot.readBool();
        struct.setUnencryptedInputsIsSet(true);
      }
    }
  }

}
