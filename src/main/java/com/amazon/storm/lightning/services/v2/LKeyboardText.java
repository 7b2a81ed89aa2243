/*
 * Holds a text string with an integer sequence number and moves it through Thrift protocols. read
 * and write look up the protocol's scheme class in the static schemes map and hand off to one of
 * two schemes. The standard scheme tags each field with its id and type; the tuple scheme writes
 * the two values back to back with no tags. The standard reader rejects input that lacks
 * sequenceId, and validate, run after every standard read and before every standard write, rejects
 * a null keyboardText. Java serialization goes through the same write and read, using the compact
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
import org.apache.thrift.orig.protocol.TType;
import org.apache.thrift.orig.scheme.SchemeFactory;
import org.apache.thrift.orig.scheme.StandardScheme;
import org.apache.thrift.orig.scheme.TupleScheme;
import org.apache.thrift.orig.transport.TIOStreamTransport;

@SuppressWarnings({"unused"})
public class LKeyboardText implements TBase<LKeyboardText, LKeyboardText._Fields>, Serializable, Cloneable {
	// Descriptors used by the standard writer. Type bytes 11 and 8 are Thrift's STRING and I32
	// codes, and the shorts are the field ids matched in the reader's switch.
	public static final TStruct STRUCT_DESC = new TStruct("LKeyboardText");
	public static final TField KEYBOARD_TEXT_FIELD_DESC = new TField("keyboardText",(byte)11,(short)1);
	public static final TField SEQUENCE_ID_FIELD_DESC = new TField("sequenceId",(byte)8,(short)2);

	// Filled in the static block below with one factory per scheme class. read and write look up
	// the protocol's scheme class here, so only StandardScheme and TupleScheme protocols are
	// handled.
	public static final Map<Class<?>, SchemeFactory> schemes = new HashMap<Class<?>, SchemeFactory>();

	// Null means unset; isSetKeyboardText tests only this reference.
	public String keyboardText;
	// An int cannot be null, so whether it is set is kept in bit 0 of __isset_bitfield, not in the
	// value.
	public int sequenceId;

	/**
	 * The set of fields this struct contains.
	 */
	public enum _Fields implements TFieldIdEnum {
		KEYBOARD_TEXT((short)1, "keyboardText"),
		SEQUENCE_ID((short)2, "sequenceId");

		/**
		 * Built once in the static block from every constant, mapping the name string to its
		 * constant, e.g. "sequenceId" to SEQUENCE_ID.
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


	// isset id assignments
	private static final int __SEQUENCEID_ISSET_ID = 0;
	// Bit flags for primitive fields. Only bit __SEQUENCEID_ISSET_ID (0) is used; the readers set
	// it and readObject clears it.
	private byte __isset_bitfield = 0;
	public static final Map<_Fields, FieldMetaData> metaDataMap;
	static {
		// Runs during class initialisation, so both scheme factories are registered before any
		// read or write can look them up.
		schemes.put(StandardScheme.class, new LKeyboardTextStandardSchemeFactory());
		schemes.put(TupleScheme.class, new LKeyboardTextTupleSchemeFactory());
		Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
		tmpMap.put(_Fields.KEYBOARD_TEXT, new FieldMetaData("keyboardText", (byte)1, 
				new FieldValueMetaData((byte)11)));
		tmpMap.put(_Fields.SEQUENCE_ID, new FieldMetaData("sequenceId", (byte)1, 
				new FieldValueMetaData((byte)8)));
		metaDataMap = Collections.unmodifiableMap(tmpMap);
		// Registers the read-only map under this class, so field metadata can be looked up by
		// struct class.
		FieldMetaData.addStructMetaDataMap(LKeyboardText.class, metaDataMap);
	}
	public static TStruct getStructDesc() {
		return STRUCT_DESC;
	}

	public static TField getKeyboardTextField() {
		return KEYBOARD_TEXT_FIELD_DESC;
	}

	public static TField getSequenceIdField() {
		return SEQUENCE_ID_FIELD_DESC;
	}



	public LKeyboardText() {
	}

	/** Returns true if field keyboardText is set (has been assigned a value) and false otherwise */
	public boolean isSetKeyboardText() {
		return this.keyboardText != null;
	}

	// Passing false clears the text to null. Passing true does nothing, since a non-null reference
	// already counts as set.
	public void setKeyboardTextIsSet(boolean value) {
		if (!value) {
			this.keyboardText = null;
		}
	}

	/** Returns true if field sequenceId is set (has been assigned a value) and false otherwise */
	public boolean isSetSequenceId() {
		return EncodingUtils.testBit(__isset_bitfield, __SEQUENCEID_ISSET_ID);
	}

	// Sets or clears only bit 0; sequenceId keeps its value either way.
	public void setSequenceIdIsSet(boolean value) {
		__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SEQUENCEID_ISSET_ID, value);
	}

	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (that instanceof LKeyboardText) {
			return this.deepEquals((LKeyboardText)that);
		}
		return false;
	}

	// Text counts as equal when both are null or both hold equal strings. sequenceId values are
	// compared directly, without checking its set flag.
	public boolean deepEquals(LKeyboardText that) {
		if (that == null) {
			return false;
		}

		boolean this_present_keyboardText = this.isSetKeyboardText();
		boolean that_present_keyboardText = that.isSetKeyboardText();
		if (this_present_keyboardText || that_present_keyboardText) {
			if (!(this_present_keyboardText && that_present_keyboardText)) {
				return false;
			}
			if (!this.keyboardText.equals(that.keyboardText)) {
				return false;
			}
		}

		if (this.sequenceId != that.sequenceId) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Every instance gets the same value, which keeps it consistent with equals.
		return 0;
	}

	@Override
	public int compareTo(LKeyboardText other) {
		// Fields are ordered in id order, set-ness first and then value. Example: if this text is
		// unset and the other's is set, false compared to true gives -1, so this sorts first and
		// sequenceId is never looked at.
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}

		int lastComparison = 0;

		lastComparison = Boolean.valueOf(isSetKeyboardText()).compareTo(other.isSetKeyboardText());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetKeyboardText()) {
			lastComparison = TBaseHelper.compareTo(this.keyboardText, other.keyboardText);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetSequenceId()).compareTo(other.isSetSequenceId());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetSequenceId()) {
			lastComparison = TBaseHelper.compareTo(this.sequenceId, other.sequenceId);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	@Override
	public void read(TProtocol iprot) throws IOException, TException {
		// Dispatches on the protocol's scheme class; the factory builds a new scheme object on
		// each call.
		schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
	}

	@Override
	public void write(TProtocol oprot) throws TException {
		schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("LKeyboardText(");

		sb.append("keyboardText:");
		if (this.keyboardText == null) {
			sb.append("null");
		} else {
			sb.append(this.keyboardText);
		}
		sb.append(", ");
		sb.append("sequenceId:");
		sb.append(this.sequenceId);
		sb.append(")");
		return sb.toString();
	}

	// Only keyboardText is checked here. The standard reader checks sequenceId's flag on its own,
	// because an int field has no null to test.
	public void validate() throws TProtocolException {
		if (isSetKeyboardText() == false)
			throw new TProtocolException("Required field 'keyboardText' was not present! Struct: " + toString());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			// Encodes with the compact protocol over the object stream, so Java serialization
			// emits Thrift bytes. A TException is wrapped in IOException to fit the method's
			// signature.
			write(new TCompactProtocol(new TIOStreamTransport(out)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException {
		try {
			// Clears the set flags before reading, so bit 0 ends up set only when the stream
			// carries sequenceId.
			__isset_bitfield = 0;
			read(new TCompactProtocol(new TIOStreamTransport(in)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	public static class LKeyboardTextStandardSchemeFactory implements SchemeFactory {
		private LKeyboardTextStandardSchemeFactory() {
		}

		@Override
		public LKeyboardTextStandardScheme getScheme() {
			return new LKeyboardTextStandardScheme();
		}
	}

	public static class LKeyboardTextStandardScheme extends StandardScheme<LKeyboardText> {
		private LKeyboardTextStandardScheme() {
		}

		@Override
		public void read(TProtocol iprot, LKeyboardText struct) throws IOException, TException {
			TField schemeField;
			iprot.readStructBegin();
			// Reads tagged fields until the STOP marker. Fields may arrive in any order. An
			// unknown id, or a known id with the wrong wire type, is skipped rather than failing.
			while (true)
			{
				schemeField = iprot.readFieldBegin();
				if (schemeField.type == TType.STOP) { 
					break;
				}
				switch (schemeField.id) {
				case 1: // KEYBOARD_TEXT
					if (schemeField.type == TType.STRING) {
						struct.keyboardText = iprot.readString();
						struct.setKeyboardTextIsSet(true);
					} else { 
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				case 2: // SEQUENCE_ID
					if (schemeField.type == TType.I32) {
						struct.sequenceId = iprot.readI32();
						struct.setSequenceIdIsSet(true);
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

			// sequenceId has no null form, so presence is checked through the bit that case 2
			// sets; validate then checks the text.
			if (!struct.isSetSequenceId()) 
				throw new TProtocolException("Required field 'sequenceId' was not found in serialized data! Struct: " + toString());
			struct.validate();
		}

		@Override
		public void write(TProtocol oprot, LKeyboardText struct) throws TException {
			// Validating first means a null text throws before any bytes are written, so the null
			// check below always passes when it is reached.
			struct.validate();

			oprot.writeStructBegin(STRUCT_DESC);
			if (struct.keyboardText != null) {
				oprot.writeFieldBegin(KEYBOARD_TEXT_FIELD_DESC);
				oprot.writeString(struct.keyboardText);
				oprot.writeFieldEnd();
			}
			// Written unconditionally, since an int always holds a value.
			oprot.writeFieldBegin(SEQUENCE_ID_FIELD_DESC);
			oprot.writeI32(struct.sequenceId);
			oprot.writeFieldEnd();
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}

	}

	public static class LKeyboardTextTupleSchemeFactory implements SchemeFactory {
		private LKeyboardTextTupleSchemeFactory() {
		}

		@Override
		public LKeyboardTextTupleScheme getScheme() {
			return new LKeyboardTextTupleScheme();
		}
	}

	public static class LKeyboardTextTupleScheme extends TupleScheme<LKeyboardText> {
		private LKeyboardTextTupleScheme() {
		}

		@Override
		public void write(TProtocol prot, LKeyboardText struct) throws TException {
			// There are no field tags or presence bits: the text and the int go out in a fixed
			// order, and the reader must consume them in that same order.
			TTupleProtocol oprot = (TTupleProtocol) prot;
			oprot.writeString(struct.keyboardText);
			oprot.writeI32(struct.sequenceId);
		}

		@Override
		public void read(TProtocol prot, LKeyboardText struct) throws TException {
			TTupleProtocol iprot = (TTupleProtocol) prot;
			// Both flags are set unconditionally, because the tuple form always carries both
			// values.
			struct.keyboardText = iprot.readString();
			struct.setKeyboardTextIsSet(true);
			struct.sequenceId = iprot.readI32();
			struct.setSequenceIdIsSet(true);
		}
	}

};
