/*
 * Carries a five-field record (sequence, clientTimeInMs, x, y, touchState) as a Thrift struct and
 * moves it through Thrift protocols. read and write look up the protocol's scheme class in
 * STANDARD_SCHEMES and hand off to either the field-tagged standard scheme or the header-less
 * tuple scheme. Both schemes fill the public fields and mark each one in a shared one-byte isset
 * bitfield. The standard reader rejects input that lacks any of the five fields, matching their
 * required status in META_DATA_MAP. Java serialization goes through the same write and read, using
 * the compact protocol.
 */
package com.amazon.storm.lightning.services.v2;

import java.io.IOException;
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

@SuppressWarnings({ "rawtypes", "unchecked" })
public class LCursorStateEvent implements
		TBase<LCursorStateEvent, LCursorStateEvent._Fields>, Serializable,
		Cloneable {
	public static final TStruct STRUCT_DESC = new TStruct(
			"LCursorStateEvent");

	// The type byte is the Thrift wire type (10 is I64, 4 is DOUBLE, 8 is I32), and the short is
	// the field id written on the wire; both must agree with _Fields and with the case labels in
	// the standard reader.
	public static final TField SEQUENCE_FIELD_DESC = new TField(
			"sequence", (byte) 10, (short) 1);
	public static final TField CLIENT_TIME_IN_MS_FIELD_DESC = new TField(
			"clientTimeInMs", (byte) 10, (short) 2);
	public static final TField X_FIELD_DESC = new TField("x",
			(byte) 4, (short) 3);
	public static final TField Y_FIELD_DESC = new TField("y",
			(byte) 4, (short) 4);
	public static final TField TOUCH_STATE_FIELD_DESC = new TField(
			"touchState", (byte) 8, (short) 5);

	// Keyed by the scheme class that a protocol reports from getScheme(); read and write index it
	// that way, and only StandardScheme and TupleScheme are registered here.
	public static final Map<Class<?>, SchemeFactory> STANDARD_SCHEMES = new HashMap<Class<?>, SchemeFactory>();

	static {
		STANDARD_SCHEMES.put(StandardScheme.class,
				new LCursorStateEventStandardSchemeFactory());
		STANDARD_SCHEMES.put(TupleScheme.class,
				new LCursorStateEventTupleSchemeFactory());
	}

	public long sequence;
	public long clientTimeInMs;
	public double x;
	public double y;
	public int touchState;

	// Bit 0 marks sequence, bit 1 clientTimeInMs, bit 2 x, bit 3 y and bit 4 touchState, so five
	// flags fit in one byte; for example, with only sequence and x set the byte holds 5.
	private byte issetBitfield;
	public static final Map<_Fields, FieldMetaData> META_DATA_MAP;

	// Ties each field's wire id to its name; BY_NAME is filled once from every constant, so a
	// lookup by field name finds the matching constant.
	public enum _Fields implements TFieldIdEnum {
		SEQUENCE((short) 1, "sequence"), CLIENT_TIME_IN_MS((short) 2,
				"clientTimeInMs"), X((short) 3, "x"), Y((short) 4,
				"y"), TOUCH_STATE((short) 5, "touchState");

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

	static {
		// The requirement byte 1 marks each field as REQUIRED in Thrift metadata, and the value
		// type bytes repeat the wire types of the field descriptors above.
		Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(
				_Fields.class);
		tmpMap.put(
				_Fields.SEQUENCE,
				new FieldMetaData("sequence", (byte) 1, new FieldValueMetaData(
						(byte) 10)));
		tmpMap.put(
				_Fields.CLIENT_TIME_IN_MS,
				new FieldMetaData("clientTimeInMs", (byte) 1,
						new FieldValueMetaData((byte) 10)));
		tmpMap.put(
				_Fields.X,
				new FieldMetaData("x", (byte) 1, new FieldValueMetaData(
						(byte) 4)));
		tmpMap.put(
				_Fields.Y,
				new FieldMetaData("y", (byte) 1, new FieldValueMetaData(
						(byte) 4)));
		tmpMap.put(
				_Fields.TOUCH_STATE,
				new FieldMetaData("touchState", (byte) 1,
						new FieldValueMetaData((byte) 8)));
		// Wrapped as unmodifiable before it is published and registered for this class with
		// FieldMetaData, so callers can read the metadata but cannot change it.
		META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
		FieldMetaData.addStructMetaDataMap(LCursorStateEvent.class,
				META_DATA_MAP);
	}

	public static class LCursorStateEventStandardSchemeFactory implements
			SchemeFactory {
		/**
		 * Only the outer class's static initializer creates this factory, which returns a fresh
		 * scheme on each getScheme call.
		 */
		private LCursorStateEventStandardSchemeFactory() {
		}

		@Override
		public LCursorStateEventStandardScheme getScheme() {
			return new LCursorStateEventStandardScheme();
		}
	}

	public static class LCursorStateEventStandardScheme extends
			StandardScheme<LCursorStateEvent> {
		private LCursorStateEventStandardScheme() {
		}

		@Override
		public void read(TProtocol iprot, LCursorStateEvent struct)
				throws IOException, TException {
			iprot.readStructBegin();
			// Fields arrive tagged with type and id in any order; a field of type 0 (STOP) ends
			// the struct.
			while (true) {
				TField schemeField = iprot.readFieldBegin();
				byte schemeFieldType = schemeField.type;
				if (schemeFieldType == 0) {
					break;
				}

				// A known id that arrives with an unexpected wire type is skipped, so its isset
				// bit stays clear and the required-field checks below then throw.
				switch (schemeField.id) {
				case 1:
					if (schemeFieldType == 10) {
						struct.sequence = iprot.readI64();
						struct.setSequenceIsSet(true);
					} else {
						TProtocolUtil.skip(iprot, schemeFieldType);
					}
					break;
				case 2:
					if (schemeFieldType == 10) {
						struct.clientTimeInMs = iprot.readI64();
						struct.setClientTimeInMsIsSet(true);
					} else {
						TProtocolUtil.skip(iprot, schemeFieldType);
					}
					break;
				case 3:
					if (schemeFieldType == 4) {
						struct.x = iprot.readDouble();
						struct.setXIsSet(true);
					} else {
						TProtocolUtil.skip(iprot, schemeFieldType);
					}
					break;
				case 4:
					if (schemeFieldType == 4) {
						struct.y = iprot.readDouble();
						struct.setYIsSet(true);
					} else {
						TProtocolUtil.skip(iprot, schemeFieldType);
					}
					break;
				case 5:
					if (schemeFieldType == 8) {
						struct.touchState = iprot.readI32();
						struct.setTouchStateIsSet(true);
					} else {
						TProtocolUtil.skip(iprot, schemeFieldType);
					}
					break;
				// Ids outside 1 to 5 are skipped, so data carrying extra fields still reads.
				default:
					TProtocolUtil.skip(iprot, schemeFieldType);
				}

				iprot.readFieldEnd();
			}

			iprot.readStructEnd();

			// These checks run only after the whole struct has been consumed, because the fields
			// may come in any order.
			if (!struct.isSetSequence()) {
				throw new TProtocolException(
						"Required field 'sequence' was not found in serialized data! Struct: "
								+ toString());
			}

			if (!struct.isSetClientTimeInMs()) {
				throw new TProtocolException(
						"Required field 'clientTimeInMs' was not found in serialized data! Struct: "
								+ toString());
			}

			if (!struct.isSetX()) {
				throw new TProtocolException(
						"Required field 'x' was not found in serialized data! Struct: "
								+ toString());
			}

			if (!struct.isSetY()) {
				throw new TProtocolException(
						"Required field 'y' was not found in serialized data! Struct: "
								+ toString());
			}

			if (!struct.isSetTouchState()) {
				throw new TProtocolException(
						"Required field 'touchState' was not found in serialized data! Struct: "
								+ toString());
			}
			struct.validate();
		}

		@Override
		public void write(TProtocol oprot,
				LCursorStateEvent struct) throws TException {
			// Each of the five fields is written whether or not its isset bit is on, so an unset
			// field goes out as its Java default of 0 or 0.0.
			struct.validate();

			oprot.writeStructBegin(LCursorStateEvent.getStructDesc());
			oprot.writeFieldBegin(LCursorStateEvent.getSequenceFieldDesc());
			oprot.writeI64(struct.sequence);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(LCursorStateEvent.getClientTimeInMsFieldDesc());
			oprot.writeI64(struct.clientTimeInMs);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(LCursorStateEvent.getXFieldDesc());
			oprot.writeDouble(struct.x);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(LCursorStateEvent.getYFieldDesc());
			oprot.writeDouble(struct.y);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(LCursorStateEvent.getTouchStateFieldDesc());
			oprot.writeI32(struct.touchState);
			oprot.writeFieldEnd();
			// The STOP marker ends the field list; the reader's loop breaks on it.
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}

	public static class LCursorStateEventTupleSchemeFactory implements
			SchemeFactory {
		private LCursorStateEventTupleSchemeFactory() {
		}

		@Override
		public LCursorStateEventTupleScheme getScheme() {
			return new LCursorStateEventTupleScheme();
		}
	}

	public static class LCursorStateEventTupleScheme extends
			TupleScheme<LCursorStateEvent> {
		private LCursorStateEventTupleScheme() {
		}

		@Override
		public void write(TProtocol prot,
				LCursorStateEvent struct) throws TException {
			// The cast throws ClassCastException for any protocol that is not a TTupleProtocol.
			TTupleProtocol oprot = (TTupleProtocol) prot;
			// No ids, types or STOP marker are written, so the values must be read back in exactly
			// this order and number.
			oprot.writeI64(struct.sequence);
			oprot.writeI64(struct.clientTimeInMs);
			oprot.writeDouble(struct.x);
			oprot.writeDouble(struct.y);
			oprot.writeI32(struct.touchState);
		}

		@Override
		public void read(TProtocol prot,
				LCursorStateEvent struct) throws TException {
			// All five values are always present in tuple form, so every isset bit is set without
			// a presence check.
			TTupleProtocol iprot = (TTupleProtocol) prot;
			struct.sequence = iprot.readI64();
			struct.setSequenceIsSet(true);
			struct.clientTimeInMs = iprot.readI64();
			struct.setClientTimeInMsIsSet(true);
			struct.x = iprot.readDouble();
			struct.setXIsSet(true);
			struct.y = iprot.readDouble();
			struct.setYIsSet(true);
			struct.touchState = iprot.readI32();
			struct.setTouchStateIsSet(true);
		}
	}

	// Each isSet/setIsSet pair tests or flips its own bit in issetBitfield through EncodingUtils.
	public boolean isSetSequence() {
		return EncodingUtils.testBit(issetBitfield, 0);
	}

	public void setSequenceIsSet(boolean value) {
		issetBitfield = EncodingUtils.setBit(
				issetBitfield, 0, value);
	}

	public boolean isSetClientTimeInMs() {
		return EncodingUtils.testBit(issetBitfield, 1);
	}

	public void setClientTimeInMsIsSet(boolean value) {
		issetBitfield = EncodingUtils.setBit(
				issetBitfield, 1, value);
	}

	public boolean isSetX() {
		return EncodingUtils.testBit(issetBitfield, 2);
	}

	public void setXIsSet(boolean value) {
		issetBitfield = EncodingUtils.setBit(
				issetBitfield, 2, value);
	}

	public boolean isSetY() {
		return EncodingUtils.testBit(issetBitfield, 3);
	}

	public void setYIsSet(boolean value) {
		issetBitfield = EncodingUtils.setBit(
				issetBitfield, 3, value);
	}

	public boolean isSetTouchState() {
		return EncodingUtils.testBit(issetBitfield, 4);
	}

	public void setTouchStateIsSet(boolean value) {
		issetBitfield = EncodingUtils.setBit(
				issetBitfield, 4, value);
	}

	@Override
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (that instanceof LCursorStateEvent)
			return isEqualTo((LCursorStateEvent) that);
		return false;
	}

	// Every presence flag is the constant true because all fields are primitives, so the method
	// compares the five values in order and returns false at the first difference. Doubles use !=,
	// so NaN never equals itself, while 0.0 equals -0.0.
	public boolean isEqualTo(LCursorStateEvent that) {
		if (that == null)
			return false;

		boolean this_present_sequence = true;
		boolean that_present_sequence = true;
		if (this_present_sequence || that_present_sequence) {
			if (!(this_present_sequence && that_present_sequence))
				return false;
			if (this.sequence != that.sequence)
				return false;
		}

		boolean this_present_clientTimeInMs = true;
		boolean that_present_clientTimeInMs = true;
		if (this_present_clientTimeInMs || that_present_clientTimeInMs) {
			if (!(this_present_clientTimeInMs && that_present_clientTimeInMs))
				return false;
			if (this.clientTimeInMs != that.clientTimeInMs)
				return false;
		}

		boolean this_present_x = true;
		boolean that_present_x = true;
		if (this_present_x || that_present_x) {
			if (!(this_present_x && that_present_x))
				return false;
			if (this.x != that.x)
				return false;
		}

		boolean this_present_y = true;
		boolean that_present_y = true;
		if (this_present_y || that_present_y) {
			if (!(this_present_y && that_present_y))
				return false;
			if (this.y != that.y)
				return false;
		}

		boolean this_present_touchState = true;
		boolean that_present_touchState = true;
		if (this_present_touchState || that_present_touchState) {
			if (!(this_present_touchState && that_present_touchState))
				return false;
			if (this.touchState != that.touchState)
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	// Objects of different classes order by class name. Within the class, each field compares its
	// isset bit first and then its value, and the first nonzero result wins. For example, if only
	// this object has sequence set, Boolean.TRUE.compareTo(false) returns 1, so the unset side
	// sorts first.
	@Override
	public int compareTo(LCursorStateEvent other) {
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}

		int lastComparison = 0;

		lastComparison = Boolean.valueOf(isSetSequence()).compareTo(
				other.isSetSequence());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetSequence()) {
			lastComparison = TBaseHelper.compareTo(this.sequence, other.sequence);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetClientTimeInMs()).compareTo(
				other.isSetClientTimeInMs());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetClientTimeInMs()) {
			lastComparison = TBaseHelper
					.compareTo(this.clientTimeInMs, other.clientTimeInMs);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetX()).compareTo(
				other.isSetX());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetX()) {
			lastComparison = TBaseHelper
					.compareTo(this.x, other.x);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetY()).compareTo(
				other.isSetY());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetY()) {
			lastComparison = TBaseHelper
					.compareTo(this.y, other.y);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetTouchState())
				.compareTo(other.isSetTouchState());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetTouchState()) {
			lastComparison = TBaseHelper.compareTo(
					this.touchState, other.touchState);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		// All fields print unconditionally, for example LCursorStateEvent(sequence:7,
		// clientTimeInMs:1000, x:1.5, y:2.0, touchState:1).
		StringBuilder sb = new StringBuilder("LCursorStateEvent(");
		boolean first = true;
		sb.append("sequence:");
		sb.append(this.sequence);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("clientTimeInMs:");
		sb.append(this.clientTimeInMs);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("x:");
		sb.append(this.x);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("y:");
		sb.append(this.y);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("touchState:");
		sb.append(this.touchState);
		first = false;
		sb.append(")");
		return sb.toString();
	}

	public void validate() {
	}

	// The protocol's scheme class picks either the standard or the tuple reader, and that reader
	// fills this object in place.
	@Override
	public void read(TProtocol iprot) throws IOException,
			TException {
		STANDARD_SCHEMES.get(iprot.getScheme()).getScheme().read(iprot,
				this);
	}

	@Override
	public void write(TProtocol oprot) throws TException {
		STANDARD_SCHEMES.get(oprot.getScheme()).getScheme().write(oprot, this);
	}

	// The standard scheme's write fetches its struct and field descriptors through these static
	// getters.
	public static TStruct getStructDesc() {
		return STRUCT_DESC;
	}

	public static TField getSequenceFieldDesc() {
		return SEQUENCE_FIELD_DESC;
	}

	public static TField getClientTimeInMsFieldDesc() {
		return CLIENT_TIME_IN_MS_FIELD_DESC;
	}

	public static TField getXFieldDesc() {
		return X_FIELD_DESC;
	}

	public static TField getYFieldDesc() {
		return Y_FIELD_DESC;
	}

	public static TField getTouchStateFieldDesc() {
		return TOUCH_STATE_FIELD_DESC;
	}

	// Java serialization writes the object as compact-protocol bytes on the object stream, and any
	// TException is rethrown wrapped in an IOException.
	private void writeObject(java.io.ObjectOutputStream out)
			throws java.io.IOException {
		try {
			write(new TCompactProtocol(
					new TIOStreamTransport(out)));
		} catch (TException te) {
			throw new java.io.IOException(te);
		}
	}

	private void readObject(java.io.ObjectInputStream in)
			throws java.io.IOException {
		try {
			// The flags are cleared before reading, so the required-field checks depend only on
			// the fields found in this stream.
			issetBitfield = 0;
			read(new TCompactProtocol(
					new TIOStreamTransport(in)));
		} catch (TException te) {
			throw new java.io.IOException(te);
		}
	}

}
