/*
 * Holds a URI string plus integer width and height, and moves them across Thrift protocols. read
 * and write pick a standard or tuple scheme from SCHEME_FACTORIES by the protocol's scheme class.
 * The standard form tags each field with an id and a type, while the tuple form writes the three
 * values in a fixed order. URI counts as set when it is non-null, whereas width and height keep
 * their set state in two bits of __isset_bitfield, since an int cannot be null. The standard
 * reader requires all three fields, and Java serialization reuses the same path through a compact
 * protocol.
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

public class LImageRequest
  implements TBase<LImageRequest, LImageRequest._Fields>, Serializable, Cloneable
{
  /**
   * Required. Null means unset and fails validate.
   */
  public String URI;
  /**
   * Whether width was read is tracked by bit 0 of __isset_bitfield rather than by its value, so 0
   * can be a real width.
   */
  public int width;
  public int height;

  public static TStruct getStructDesc()
  {
    return STRUCT_DESC;
  }

  public static TField getUriFieldDesc() {
    return URI_FIELD_DESC;
  }

  public static TField getWidthFieldDesc() {
    return WIDTH_FIELD_DESC;
  }

  public static TField getHeightFieldDesc() {
    return HEIGHT_FIELD_DESC;
  }

  public static final TStruct STRUCT_DESC;
  public static final TField URI_FIELD_DESC;
  public static final TField WIDTH_FIELD_DESC;
  public static final TField HEIGHT_FIELD_DESC;
  public static final Map SCHEME_FACTORIES;
  /**
   * Bit 0 marks width as set and bit 1 marks height as set.
   */
  private byte __isset_bitfield;
  public static final Map<_Fields, FieldMetaData> METADATA_MAP;

  public boolean isSetUri()
  {
    return this.URI != null;
  }

  /**
   * URI has no flag bit, so passing true has no effect and passing false nulls the string.
   */
  public void setUriIsSet(boolean value) {
    if (!value)
      this.URI = null;
  }

  public boolean isSetWidth()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 0);
  }

  /**
   * Changes only bit 0. Example: with both bits set (3), passing false leaves 2, and height stays
   * set.
   */
  public void setWidthIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0, value);
  }

  public boolean isSetHeight()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 1);
  }

  public void setHeightIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 1, value);
  }

  public boolean equals(Object that)
  {
    if (that == null)
      return false;
    if ((that instanceof LImageRequest)) {
      return equalsTo((LImageRequest)that);
    }
    return false;
  }

  /**
   * URI must be absent on both sides or equal as strings. Width and height are compared by value
   * alone, and their set bits play no part.
   */
  public boolean equalsTo(LImageRequest that) {
    if (that == null) {
      return false;
    }

    boolean this_present_URI = isSetUri();
    boolean that_present_URI = that.isSetUri();
    if ((this_present_URI) || (that_present_URI)) {
      if (!(this_present_URI) || (!that_present_URI)) {
        return false;
      }
      if (!this.URI.equals(that.URI)) {
        return false;
      }
    }
    if (this.width != that.width) {
      return false;
    }
    if (this.height != that.height) {
      return false;
    }
    return true;
  }

  /**
   * The same for every instance, so objects that equalsTo reports equal hash alike.
   */
  public int hashCode()
  {
    return 0;
  }

  /**
   * Orders by class name when the classes differ, then by URI, width and height in turn. For each
   * field, an unset one sorts before a set one, and set values go to TBaseHelper.compareTo.
   * Example: with equal URIs and widths 100 and 200 both set, the result is negative and height is
   * never looked at.
   */
  public int compareTo(LImageRequest other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    LImageRequest typedOther = other;

    lastComparison = Boolean.valueOf(isSetUri()).compareTo(Boolean.valueOf(typedOther.isSetUri()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUri()) {
      lastComparison = TBaseHelper.compareTo(this.URI, typedOther.URI);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWidth()).compareTo(Boolean.valueOf(typedOther.isSetWidth()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWidth()) {
      lastComparison = TBaseHelper.compareTo(this.width, typedOther.width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHeight()).compareTo(Boolean.valueOf(typedOther.isSetHeight()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHeight()) {
      lastComparison = TBaseHelper.compareTo(this.height, typedOther.height);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void read(TProtocol iprot)
    throws IOException, TException
  {
    ((SchemeFactory)SCHEME_FACTORIES.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot)
    throws TException
  {
    ((SchemeFactory)SCHEME_FACTORIES.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("LImageRequest(");
    sb.append("URI:");
    if (this.URI == null)
      sb.append("null");
    else {
      sb.append(this.URI);
    }
    sb.append(", ");
    sb.append("width:");
    sb.append(this.width);
    sb.append(", ");
    sb.append("height:");
    sb.append(this.height);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only URI is checked here. The standard reader checks width and height before it calls this.
   */
  public void validate()
    throws TProtocolException
  {

    if (this.URI == null) {
      throw new TProtocolException("Required field 'URI' was not present! Struct: " + toString());
    }
  }

  /**
   * The compact protocol selects the standard scheme, so a null URI makes its validate throw, and
   * that surfaces as an IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    try
    {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    try {
      // Clears both set bits before reading, so only fields present in the stream count as set.
      this.__isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  static
  {
    STRUCT_DESC = new TStruct("LImageRequest");

    // In Thrift, type code 11 is string and 8 is i32. The standard reader checks these same codes
    // before accepting a field.
    URI_FIELD_DESC = new TField("URI", (byte)11, (short)1);

    WIDTH_FIELD_DESC = new TField("width", (byte)8, (short)2);

    HEIGHT_FIELD_DESC = new TField("height", (byte)8, (short)3);

    // The keys must equal the scheme class a protocol reports, or read and write find no factory.
    SCHEME_FACTORIES = new HashMap();
    SCHEME_FACTORIES.put(StandardScheme.class, new LImageRequestStandardSchemeFactory());
    SCHEME_FACTORIES.put(TupleScheme.class, new LImageRequestTupleSchemeFactory());

    Map tmpMap = new EnumMap(_Fields.class);
    // All three entries carry requirement code 1, matching the required checks made on the
    // standard read path.
    tmpMap.put(_Fields.URI, new FieldMetaData("URI", (byte)1, new FieldValueMetaData((byte)11)));

    tmpMap.put(_Fields.WIDTH, new FieldMetaData("width", (byte)1, new FieldValueMetaData((byte)8)));

    tmpMap.put(_Fields.HEIGHT, new FieldMetaData("height", (byte)1, new FieldValueMetaData((byte)8)));

    METADATA_MAP = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(LImageRequest.class, METADATA_MAP);
  }

  public static enum _Fields
    implements TFieldIdEnum
  {
    URI((short)1, "URI"), 
    WIDTH((short)2, "width"), 
    HEIGHT((short)3, "height");

    /**
     * Name-to-constant lookup, filled once all constants exist. For example, "URI" maps to URI.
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

  public static class LImageRequestTupleSchemeFactory
    implements SchemeFactory
  {
    private LImageRequestTupleSchemeFactory() {}

    @Override
    public LImageRequest.LImageRequestTupleScheme getScheme()
    {
      return new LImageRequest.LImageRequestTupleScheme();
    }
  }

  public static class LImageRequestStandardSchemeFactory
    implements SchemeFactory
  {
    private LImageRequestStandardSchemeFactory() {}

    @Override
    public LImageRequest.LImageRequestStandardScheme getScheme()
    {
      return new LImageRequest.LImageRequestStandardScheme();
    }
  }

  /**
   * Has no headers, so the order URI, width, height is fixed and all three values are always
   * present. Reading sets both bits.
   */
  public static class LImageRequestTupleScheme extends TupleScheme<LImageRequest>
  {
    private LImageRequestTupleScheme() {}

    @Override
    public void read(TProtocol prot, LImageRequest struct)
      throws TException
    {
      TTupleProtocol iprot = (TTupleProtocol)prot;
      struct.URI = iprot.readString();
      struct.setUriIsSet(true);
      struct.width = iprot.readI32();
      struct.setWidthIsSet(true);
      struct.height = iprot.readI32();
      struct.setHeightIsSet(true);
    }

    @Override
    public void write(TProtocol prot, LImageRequest struct) throws TException
    {
      TTupleProtocol oprot = (TTupleProtocol)prot;
      // Example: URI "a", width 10 and height 20 write the string, then the ints 10 and 20, with
      // nothing marking field ids.
      oprot.writeString(struct.URI);
      oprot.writeI32(struct.width);
      oprot.writeI32(struct.height);
    }
  }

  public static class LImageRequestStandardScheme extends StandardScheme<LImageRequest>
  {
    private LImageRequestStandardScheme() {}

    /**
     * An id outside 1 to 3, or a mismatched code, goes to TProtocolUtil.skip, and a repeated id keeps
     * the last value. For example, a stream carrying only URI and width throws for height after
     * the struct end.
     */
    @Override
    public void read(TProtocol iprot, LImageRequest struct)
      throws IOException, TException
    {
      iprot.readStructBegin();
      while (true) {
        TField schemeField = iprot.readFieldBegin();
        if (schemeField.type == 0) {
          break;
        }
        // The ids follow _Fields: 1 is URI, 2 is width and 3 is height.
        switch (schemeField.id) {
        case 1:
          if (schemeField.type == 11) {
            struct.URI = iprot.readString();
            struct.setUriIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 2:
          if (schemeField.type == 8) {
            struct.width = iprot.readI32();
            struct.setWidthIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 3:
          if (schemeField.type == 8) {
            struct.height = iprot.readI32();
            struct.setHeightIsSet(true);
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

      // These checks live here rather than in validate because an int field has no null. They run
      // only on the standard read path.
      if (!struct.isSetWidth()) {
        throw new TProtocolException("Required field 'width' was not found in serialized data! Struct: " + toString());
      }

      if (!struct.isSetHeight()) {
        throw new TProtocolException("Required field 'height' was not found in serialized data! Struct: " + toString());
      }

      // Ends with the URI check, so a stream without a string URI also fails.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, LImageRequest struct)
      throws TException
    {
      // Validation runs before any output, so a null URI writes nothing, and the null check below
      // then always passes.
      struct.validate();

      oprot.writeStructBegin(LImageRequest.getStructDesc());
      if (struct.URI != null) {
        oprot.writeFieldBegin(LImageRequest.getUriFieldDesc());
        oprot.writeString(struct.URI);
        oprot.writeFieldEnd();
      }
      // Width and height are written whatever their set bits say, so a width that was never
      // assigned goes out as 0.
      oprot.writeFieldBegin(LImageRequest.getWidthFieldDesc());
      oprot.writeI32(struct.width);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LImageRequest.getHeightFieldDesc());
      oprot.writeI32(struct.height);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
