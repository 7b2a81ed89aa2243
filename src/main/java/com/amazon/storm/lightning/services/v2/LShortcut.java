/*
 * Holds one shortcut record as a Thrift struct and converts it to and from Thrift protocols. Three
 * strings and the pinned flag are required, and nine other fields are optional. A string field
 * counts as present when its reference is non-null. Each primitive field counts as present when
 * its bit in __isset_bitfield is set. read and write pass the work to a field-tagged standard
 * scheme or a positional tuple scheme, picked by the protocol's scheme key, and Java serialization
 * goes through the same path over a compact protocol. equals, compareTo and toString treat an
 * optional primitive whose bit is clear as absent, whatever value its Java field holds.
 */
package com.amazon.storm.lightning.services.v2;

import com.amazon.whisperplay.thrift.TFieldMetadata;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.orig.EncodingUtils;

/**
 * This class represents a single shortcut.
 */
public class LShortcut implements org.apache.thrift.orig.TBase<LShortcut, LShortcut._Fields>, java.io.Serializable, Cloneable {

    /**
     * Struct name handed to writeStructBegin by the standard scheme's write; the tuple scheme
     * never writes it.
     */
    public static final org.apache.thrift.orig.protocol.TStruct STRUCT_DESC = new org.apache.thrift.orig.protocol.TStruct("LShortcut");

    /**
     * Each descriptor pairs a wire name, a type code and a field id. The standard writer emits
     * that type code before the value. The standard reader's switch stores a value only when the
     * incoming code equals the one given here for that id, so a changed code makes every reader
     * skip the field.
     */
    public static final org.apache.thrift.orig.protocol.TField ID_FIELD_DESC = new org.apache.thrift.orig.protocol.TField("id",
            (byte) 11, (short) 1);
    public static final org.apache.thrift.orig.protocol.TField FRIENDLY_NAME_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "friendlyName", (byte) 11, (short) 2);
    public static final org.apache.thrift.orig.protocol.TField IMAGE_URI_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "imageUri", (byte) 11, (short) 3);
    /**
     * Code 2 is the code the standard reader pairs with readBool. The other five boolean
     * descriptors below use it too.
     */
    public static final org.apache.thrift.orig.protocol.TField PINNED_FIELD_DESC = new org.apache.thrift.orig.protocol.TField("pinned",
            (byte) 2, (short) 4);
    /**
     * Code 10 is paired with readI64 in the reader. lastUpdateTime and firstInstallTime use it as
     * well.
     */
    public static final org.apache.thrift.orig.protocol.TField LAST_ACCESS_DATE_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "lastAccessDate", (byte) 10, (short) 5);
    public static final org.apache.thrift.orig.protocol.TField IS_INSTALLED_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "isInstalled", (byte) 2, (short) 6);
    public static final org.apache.thrift.orig.protocol.TField IS_ADULT_ASIN_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "isAdultAsin", (byte) 2, (short) 7);
    public static final org.apache.thrift.orig.protocol.TField IS_FAVORITE_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "isFavorite", (byte) 2, (short) 8);
    public static final org.apache.thrift.orig.protocol.TField IS_SIDELOADED_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "isSideloaded", (byte) 2, (short) 9);
    public static final org.apache.thrift.orig.protocol.TField LAST_UPDATE_TIME_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "lastUpdateTime", (byte) 10, (short) 10);
    public static final org.apache.thrift.orig.protocol.TField FIRST_INSTALL_TIME_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "firstInstallTime", (byte) 10, (short) 11);
    /**
     * versionCode is the only field using code 8, which the reader pairs with readI32.
     */
    public static final org.apache.thrift.orig.protocol.TField VERSION_CODE_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "versionCode", (byte) 8, (short) 12);
    public static final org.apache.thrift.orig.protocol.TField VERSION_NAME_FIELD_DESC = new org.apache.thrift.orig.protocol.TField(
            "versionName", (byte) 11, (short) 13);

    /**
     * Maps each scheme class to this struct's factory for it. read and write select from this map by
     * the protocol's key, so both entries must stay registered.
     */
    public static final Map SCHEME_FACTORIES = new HashMap();
    static {
        // Keyed by StandardScheme.class. Field-tagged protocols such as the compact protocol used
        // in writeObject report that key from getScheme, so they land on this entry.
        SCHEME_FACTORIES.put(org.apache.thrift.orig.scheme.StandardScheme.class, new LShortcutStandardSchemeFactory());
        // Keyed by TupleScheme.class, which a TTupleProtocol reports from getScheme. The tuple
        // scheme casts the protocol to that type.
        SCHEME_FACTORIES.put(org.apache.thrift.orig.scheme.TupleScheme.class, new LShortcutTupleSchemeFactory());
    }

    /**
     * Required field, the identifier of this particular shortcut.
     */
    @TFieldMetadata(id = 1)
    public String id; // required
    /**
     * Required field, friendly name for this shortcut.
     */
    @TFieldMetadata(id = 2)
    public String friendlyName; // required
    /**
     * Required field, image URI for the image for this shortcut.
     */
    @TFieldMetadata(id = 3)
    public String imageUri; // required
    /**
     * Required field, indicates if this shortcut is pinned.
     */
    @TFieldMetadata(id = 4, isSetIndex = 0)
    public boolean pinned; // required
    /**
     * Optional field, last time this shortcut was accessed.
     */
    @TFieldMetadata(id = 5, isSetIndex = 1)
    public long lastAccessDate; // optional
    /**
     * Optional field, flag for if this shortcut has been installed.
     */
    @TFieldMetadata(id = 6, isSetIndex = 2)
    public boolean isInstalled; // optional
    /**
     * Optional field, flag for if this apk asin has been classified as AdultApp.
     */
    @TFieldMetadata(id = 7, isSetIndex = 3)
    public boolean isAdultAsin; // optional
    /**
     * Optional field, flag for if this shortcut comes from favorites.
     */
    @TFieldMetadata(id = 8, isSetIndex = 4)
    public boolean isFavorite; // optional
    /**
     * Optional field, flag for is this shortcut is sideloaded.
     */
    @TFieldMetadata(id = 9, isSetIndex = 5)
    public boolean isSideloaded; // optional
    /**
     * Optional field, last updated time of the App.
     */
    @TFieldMetadata(id = 10, isSetIndex = 6)
    public long lastUpdateTime; // optional
    /**
     * Optional field, first installed time of the App.
     */
    @TFieldMetadata(id = 11, isSetIndex = 7)
    public long firstInstallTime; // optional
    /**
     * Optional field, version code of the App.
     */
    @TFieldMetadata(id = 12, isSetIndex = 8)
    public int versionCode; // optional
    /**
     * Optional field, version name of the App.
     */
    @TFieldMetadata(id = 13)
    public String versionName; // optional

    /**
     * The set of fields this struct contains.
     */
    public enum _Fields implements org.apache.thrift.orig.TFieldIdEnum {
        /**
         * Ids 1 through 13 must match the TField descriptors above and the case labels in the
         * standard reader. The constants are declared in id order.
         */
        ID((short) 1, "id"), FRIENDLY_NAME((short) 2, "friendlyName"), IMAGE_URI((short) 3, "imageUri"), PINNED((short) 4, "pinned"), LAST_ACCESS_DATE(
                (short) 5, "lastAccessDate"), IS_INSTALLED((short) 6, "isInstalled"), IS_ADULT_ASIN((short) 7, "isAdultAsin"), IS_FAVORITE((short) 8,
                "isFavorite"), IS_SIDELOADED((short) 9, "isSideloaded"), LAST_UPDATE_TIME((short) 10, "lastUpdateTime"), FIRST_INSTALL_TIME((short) 11,
                "firstInstallTime"), VERSION_CODE((short) 12, "versionCode"), VERSION_NAME((short) 13, "versionName");

        /**
         * Maps a wire name such as "friendlyName" to FRIENDLY_NAME. The map is raw, so a get
         * returns Object and callers must cast it to _Fields.
         */
        public static final Map BY_NAME = new HashMap();

        static {
            // EnumSet.allOf yields all thirteen constants in declaration order. Every field name
            // is distinct, so no put replaces an earlier entry.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                BY_NAME.put(field.getFieldName(), field);
            }
        }

        private final short _thriftId;
        private final String _fieldName;

        /**
         * Each constant keeps its wire id and its name for the lifetime of the enum; neither can
         * change after construction.
         */
        _Fields(short thriftId, String fieldName) {
            this._thriftId = thriftId;
            this._fieldName = fieldName;
        }

        /**
         * Returns the id fixed at construction, for example 13 for VERSION_NAME.
         */
        @Override
        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }

    // isset id assignments
    private static final int __PINNED_ISSET_ID = 0;
    /**
     * Bit positions 0 through 8 in __isset_bitfield, one per primitive field. Each matches the
     * isSetIndex in that field's TFieldMetadata annotation. String fields need no bit because null
     * already marks them absent.
     */
    private static final int __LAST_ACCESS_DATE_ISSET_ID = 1;
    private static final int __IS_INSTALLED_ISSET_ID = 2;
    private static final int __IS_ADULT_ASIN_ISSET_ID = 3;
    private static final int __IS_FAVORITE_ISSET_ID = 4;
    private static final int __IS_SIDELOADED_ISSET_ID = 5;
    private static final int __LAST_UPDATE_TIME_ISSET_ID = 6;
    private static final int __FIRST_INSTALL_TIME_ISSET_ID = 7;
    /**
     * Bit 8 is the highest in use, so a new primitive field would take bit 9, still inside the 16
     * bits of the short.
     */
    private static final int __VERSION_CODE_ISSET_ID = 8;
    /**
     * Starts at 0, so pinned and every optional primitive read as unset until a setter or a reader
     * sets its bit. For example, setting pinned (bit 0) and versionCode (bit 8) leaves the value 1
     * + 256 = 257.
     */
    private short __isset_bitfield = 0;
    private _Fields optionals[] = { _Fields.LAST_ACCESS_DATE, _Fields.IS_INSTALLED, _Fields.IS_ADULT_ASIN, _Fields.IS_FAVORITE, _Fields.IS_SIDELOADED,
            _Fields.LAST_UPDATE_TIME, _Fields.FIRST_INSTALL_TIME, _Fields.VERSION_CODE, _Fields.VERSION_NAME };
    /**
     * Assigned once in the static block below and never reassigned.
     */
    public static final Map META_DATA_MAP;
    static {
        // An EnumMap iterates in _Fields order, so the metadata follows field id order.
        Map tmpMap = new EnumMap(_Fields.class);
        // The byte after the name is 1 for the four fields the declarations mark required: id,
        // friendlyName, imageUri and pinned. The inner value type repeats that field's descriptor
        // type code.
        tmpMap.put(_Fields.ID, new org.apache.thrift.orig.meta_data.FieldMetaData("id",
                (byte) 1, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 11)));
        tmpMap.put(_Fields.FRIENDLY_NAME, new org.apache.thrift.orig.meta_data.FieldMetaData("friendlyName",
                (byte) 1, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 11)));
        tmpMap.put(_Fields.IMAGE_URI, new org.apache.thrift.orig.meta_data.FieldMetaData("imageUri",
                (byte) 1, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 11)));
        tmpMap.put(_Fields.PINNED, new org.apache.thrift.orig.meta_data.FieldMetaData("pinned", (byte) 1,
                new org.apache.thrift.orig.meta_data.FieldValueMetaData((byte) 2)));
        // From here on the byte is 2, used for all nine fields the declarations mark optional.
        tmpMap.put(_Fields.LAST_ACCESS_DATE, new org.apache.thrift.orig.meta_data.FieldMetaData("lastAccessDate",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 10)));
        tmpMap.put(_Fields.IS_INSTALLED, new org.apache.thrift.orig.meta_data.FieldMetaData("isInstalled",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 2)));
        tmpMap.put(_Fields.IS_ADULT_ASIN, new org.apache.thrift.orig.meta_data.FieldMetaData("isAdultAsin",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 2)));
        tmpMap.put(_Fields.IS_FAVORITE, new org.apache.thrift.orig.meta_data.FieldMetaData("isFavorite",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 2)));
        tmpMap.put(_Fields.IS_SIDELOADED, new org.apache.thrift.orig.meta_data.FieldMetaData("isSideloaded",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 2)));
        tmpMap.put(_Fields.LAST_UPDATE_TIME, new org.apache.thrift.orig.meta_data.FieldMetaData("lastUpdateTime",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 10)));
        tmpMap.put(_Fields.FIRST_INSTALL_TIME, new org.apache.thrift.orig.meta_data.FieldMetaData("firstInstallTime",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 10)));
        tmpMap.put(_Fields.VERSION_CODE, new org.apache.thrift.orig.meta_data.FieldMetaData("versionCode",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 8)));
        tmpMap.put(_Fields.VERSION_NAME, new org.apache.thrift.orig.meta_data.FieldMetaData("versionName",
                (byte) 2, new org.apache.thrift.orig.meta_data.FieldValueMetaData(
                        (byte) 11)));
        // Wrapped as unmodifiable, so the map registered below cannot be changed through this
        // reference.
        META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
        // Registers the map under LShortcut.class so that library code can look up this struct's
        // field metadata by its class.
        org.apache.thrift.orig.meta_data.FieldMetaData.addStructMetaDataMap(LShortcut.class, META_DATA_MAP);
    }

    /** Returns true if field id is set (has been assigned a value) and false otherwise */
    public boolean isIdSet() {
        // A string field has no isset bit, so presence is just a non-null reference.
        return this.id != null;
    }

    /**
     * Only false has an effect: it drops the reference. Passing true does nothing, so a caller
     * must assign a non-null id to make it present, as both readers do before calling this.
     */
    public void setIdIsSet(boolean value) {
        if (!value) {
            this.id = null;
        }
    }

    /** Returns true if field friendlyName is set (has been assigned a value) and false otherwise */
    public boolean isFriendlyNameSet() {
        return this.friendlyName != null;
    }

    /**
     * Same rule as setIdIsSet: false clears the name, and true leaves it untouched.
     */
    public void setFriendlyNameIsSet(boolean value) {
        if (!value) {
            this.friendlyName = null;
        }
    }

    /** Returns true if field imageUri is set (has been assigned a value) and false otherwise */
    public boolean isImageUriSet() {
        return this.imageUri != null;
    }

    /**
     * Same rule as setIdIsSet, applied to imageUri.
     */
    public void setImageUriIsSet(boolean value) {
        if (!value) {
            this.imageUri = null;
        }
    }

    /** Returns true if field pinned is set (has been assigned a value) and false otherwise */
    public boolean isPinnedSet() {
        // Tests bit 0 of the shared bitfield. The pinned value itself plays no part, so a pinned
        // of false can still be set.
        return org.apache.thrift.orig.EncodingUtils.testBit(__isset_bitfield, __PINNED_ISSET_ID);
    }

    /**
     * Changes only bit 0 and leaves the pinned value and the other eight bits unchanged.
     */
    public void setPinnedIsSet(boolean value) {
        this.__isset_bitfield = org.apache.thrift.orig.EncodingUtils.setBit(__isset_bitfield, __PINNED_ISSET_ID, value);
    }

    /** Returns true if field lastAccessDate is set (has been assigned a value) and false otherwise */
    public boolean isLastAccessDateSet() {
        // Tests bit 1. lastAccessDate keeps whatever long it holds even while this returns false.
        return org.apache.thrift.orig.EncodingUtils.testBit(__isset_bitfield, __LAST_ACCESS_DATE_ISSET_ID);
    }

    public void setLastAccessDateIsSet(boolean value) {
        // Assigning lastAccessDate directly does not set this bit, so a caller must also call this
        // with true or the writers will leave the value out.
        this.__isset_bitfield = org.apache.thrift.orig.EncodingUtils.setBit(__isset_bitfield, __LAST_ACCESS_DATE_ISSET_ID, value);
    }

    /** Returns true if field isInstalled is set (has been assigned a value) and false otherwise */
    public boolean isInstalledSet() {
        // Tests bit 2. The accessor names drop the field's "is" prefix, so isInstalledSet reports
        // the presence of isInstalled, not its value.
        return EncodingUtils.testBit(__isset_bitfield, __IS_INSTALLED_ISSET_ID);
    }

    public void setInstalledIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __IS_INSTALLED_ISSET_ID, value);
    }
    
    /** Returns true if field isAdultAsin is set (has been assigned a value) and false otherwise */
    public boolean isAdultAsinSet() {
        return EncodingUtils.testBit(__isset_bitfield, __IS_ADULT_ASIN_ISSET_ID);
    }
    
    /**
     * Sets or clears bit 3 for isAdultAsin, leaving every other bit as it was.
     */
    public void setAdultAsinIsSet(boolean value) {
        this.__isset_bitfield = org.apache.thrift.orig.EncodingUtils.setBit(__isset_bitfield, __IS_ADULT_ASIN_ISSET_ID, value);
    }

    /** Returns true if field isFavorite is set (has been assigned a value) and false otherwise */
    public boolean isFavoriteSet() {
        return EncodingUtils.testBit(__isset_bitfield, __IS_FAVORITE_ISSET_ID);
    }

    /**
     * Sets or clears bit 4 for isFavorite.
     */
    public void setFavoriteIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __IS_FAVORITE_ISSET_ID, value);
    }

    /** Returns true if field isSideloaded is set (has been assigned a value) and false otherwise */
    public boolean isSideloadedSet() {
        return EncodingUtils.testBit(__isset_bitfield, __IS_SIDELOADED_ISSET_ID);
    }

    /**
     * Sets or clears bit 5 for isSideloaded.
     */
    public void setSideloadedIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __IS_SIDELOADED_ISSET_ID, value);
    }

    /** Returns true if field lastUpdateTime is set (has been assigned a value) and false otherwise */
    public boolean isLastUpdateTimeSet() {
        return org.apache.thrift.orig.EncodingUtils.testBit(__isset_bitfield, __LAST_UPDATE_TIME_ISSET_ID);
    }

    /**
     * Sets or clears bit 6 for lastUpdateTime.
     */
    public void setLastUpdateTimeIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LAST_UPDATE_TIME_ISSET_ID, value);
    }

    /** Returns true if field firstInstallTime is set (has been assigned a value) and false otherwise */
    public boolean isFirstInstallTimeSet() {
        return org.apache.thrift.orig.EncodingUtils.testBit(__isset_bitfield, __FIRST_INSTALL_TIME_ISSET_ID);
    }

    /**
     * Sets or clears bit 7 for firstInstallTime.
     */
    public void setFirstInstallTimeIsSet(boolean value) {
        this.__isset_bitfield = org.apache.thrift.orig.EncodingUtils.setBit(__isset_bitfield, __FIRST_INSTALL_TIME_ISSET_ID, value);
    }

    /** Returns true if field versionCode is set (has been assigned a value) and false otherwise */
    public boolean isVersionCodeSet() {
        return EncodingUtils.testBit(__isset_bitfield, __VERSION_CODE_ISSET_ID);
    }

    /**
     * Sets or clears bit 8, the highest bit in use, for versionCode.
     */
    public void setVersionCodeIsSet(boolean value) {
        this.__isset_bitfield = org.apache.thrift.orig.EncodingUtils.setBit(__isset_bitfield, __VERSION_CODE_ISSET_ID, value);
    }

    /** Returns true if field versionName is set (has been assigned a value) and false otherwise */
    public boolean isVersionNameSet() {
        // versionName is the one optional field tracked by reference rather than by a bit.
        return this.versionName != null;
    }

    /**
     * As with the other string fields, only false has an effect, and it drops the name.
     */
    public void setVersionNameIsSet(boolean value) {
        if (!value) {
            this.versionName = null;
        }
    }

    /**
     * Accepts any LShortcut, subclasses included, and compares fields only. Null and other types
     * return false.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof LShortcut) {
            return this.matchesFields((LShortcut) that);
        }
        return false;
    }

    /**
     * Walks the fields in id order and returns false at the first difference.
     */
    public boolean matchesFields(LShortcut that) {
        if (that == null) {
            return false;
        }

        boolean this_present_id = isIdSet();
        boolean that_present_id = that.isIdSet();
        // A field absent on both sides counts as matching. Present on one side only is a mismatch.
        if (this_present_id || that_present_id) {
            if (!(this_present_id && that_present_id)) {
                return false;
            }
            // Both references are known to be non-null here, so String.equals cannot be handed a
            // null receiver.
            if (!this.id.equals(that.id)) {
                return false;
            }
        }

        boolean this_present_friendlyName = isFriendlyNameSet();
        boolean that_present_friendlyName = that.isFriendlyNameSet();
        if (this_present_friendlyName || that_present_friendlyName) {
            if (!(this_present_friendlyName && that_present_friendlyName)) {
                return false;
            }
            if (!this.friendlyName.equals(that.friendlyName)) {
                return false;
            }
        }

        boolean this_present_imageUri = isImageUriSet();
        boolean that_present_imageUri = that.isImageUriSet();
        if (this_present_imageUri || that_present_imageUri) {
            if (!(this_present_imageUri && that_present_imageUri)) {
                return false;
            }
            if (!this.imageUri.equals(that.imageUri)) {
                return false;
            }
        }

        // pinned is compared by raw value with no presence check. Two structs that both hold false
        // match even if only one has bit 0 set.
        if (this.pinned != that.pinned) {
            return false;
        }

        boolean this_present_lastAccessDate = isLastAccessDateSet();
        boolean that_present_lastAccessDate = that.isLastAccessDateSet();
        // Optional primitives are compared only when both bits are set. Two structs with
        // lastAccessDate 5 and 9 but the bit clear on both still match here.
        if (this_present_lastAccessDate || that_present_lastAccessDate) {
            if (!(this_present_lastAccessDate && that_present_lastAccessDate)) {
                return false;
            }
            if (this.lastAccessDate != that.lastAccessDate) {
                return false;
            }
        }

        boolean this_present_isInstalled = isInstalledSet();
        boolean that_present_isInstalled = that.isInstalledSet();
        if (this_present_isInstalled || that_present_isInstalled) {
            if (!(this_present_isInstalled && that_present_isInstalled)) {
                return false;
            }
            if (this.isInstalled != that.isInstalled) {
                return false;
            }
        }

        boolean this_present_isAdultAsin = isAdultAsinSet();
        boolean that_present_isAdultAsin = that.isAdultAsinSet();
        if (this_present_isAdultAsin || that_present_isAdultAsin) {
            if (!(this_present_isAdultAsin && that_present_isAdultAsin)) {
                return false;
            }
            if (this.isAdultAsin != that.isAdultAsin) {
                return false;
            }
        }

        boolean this_present_isFavorite = isFavoriteSet();
        boolean that_present_isFavorite = that.isFavoriteSet();
        if (this_present_isFavorite || that_present_isFavorite) {
            if (!(this_present_isFavorite && that_present_isFavorite)) {
                return false;
            }
            if (this.isFavorite != that.isFavorite) {
                return false;
            }
        }

        boolean this_present_isSideloaded = isSideloadedSet();
        boolean that_present_isSideloaded = that.isSideloadedSet();
        if (this_present_isSideloaded || that_present_isSideloaded) {
            if (!(this_present_isSideloaded && that_present_isSideloaded)) {
                return false;
            }
            if (this.isSideloaded != that.isSideloaded) {
                return false;
            }
        }

        boolean this_present_lastUpdateTime = isLastUpdateTimeSet();
        boolean that_present_lastUpdateTime = that.isLastUpdateTimeSet();
        if (this_present_lastUpdateTime || that_present_lastUpdateTime) {
            if (!(this_present_lastUpdateTime && that_present_lastUpdateTime)) {
                return false;
            }
            if (this.lastUpdateTime != that.lastUpdateTime) {
                return false;
            }
        }

        boolean this_present_firstInstallTime = isFirstInstallTimeSet();
        boolean that_present_firstInstallTime = that.isFirstInstallTimeSet();
        if (this_present_firstInstallTime || that_present_firstInstallTime) {
            if (!(this_present_firstInstallTime && that_present_firstInstallTime)) {
                return false;
            }
            if (this.firstInstallTime != that.firstInstallTime) {
                return false;
            }
        }

        boolean this_present_versionCode = isVersionCodeSet();
        boolean that_present_versionCode = that.isVersionCodeSet();
        if (this_present_versionCode || that_present_versionCode) {
            if (!(this_present_versionCode && that_present_versionCode)) {
                return false;
            }
            if (this.versionCode != that.versionCode) {
                return false;
            }
        }

        // versionName follows the same null-based rule as the three required strings.
        boolean this_present_versionName = isVersionNameSet();
        boolean that_present_versionName = that.isVersionNameSet();
        if (this_present_versionName || that_present_versionName) {
            if (!(this_present_versionName && that_present_versionName)) {
                return false;
            }
            if (!this.versionName.equals(that.versionName)) {
                return false;
            }
        }

        // Reached only when every field matched under the rules above.
        return true;
    }

    @Override
    public int hashCode() {
        // Returns 0 for every instance, which keeps hashCode consistent with equals whatever
        // fields are set.
        return 0;
    }

    @Override
    public int compareTo(LShortcut other) {
        // When the two objects have different classes, they are ordered by the class names as
        // strings, and no field is compared.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        LShortcut typedOther = (LShortcut) other;

        // Presence is compared first. Boolean false sorts before true, so a struct lacking id
        // sorts before one that has it: Boolean.valueOf(true).compareTo(false) gives 1.
        lastComparison = Boolean.valueOf(isIdSet()).compareTo(typedOther.isIdSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        // The presence values are equal at this point, so values are compared only when both sides
        // have the field.
        if (isIdSet()) {
            // Strings are compared lexicographically, so for example "a" sorts before "b".
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.id, typedOther.id);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isFriendlyNameSet()).compareTo(typedOther.isFriendlyNameSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isFriendlyNameSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.friendlyName, typedOther.friendlyName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isImageUriSet()).compareTo(typedOther.isImageUriSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isImageUriSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.imageUri, typedOther.imageUri);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Unlike equals, ordering consults pinned's set bit before its value.
        lastComparison = Boolean.valueOf(isPinnedSet()).compareTo(typedOther.isPinnedSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isPinnedSet()) {
            // Booleans order false before true.
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.pinned, typedOther.pinned);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isLastAccessDateSet()).compareTo(typedOther.isLastAccessDateSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isLastAccessDateSet()) {
            // Longs compare numerically. The later primitive fields follow the same
            // presence-then-value pattern.
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.lastAccessDate, typedOther.lastAccessDate);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isInstalledSet()).compareTo(typedOther.isInstalledSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isInstalledSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.isInstalled, typedOther.isInstalled);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isAdultAsinSet()).compareTo(typedOther.isAdultAsinSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isAdultAsinSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.isAdultAsin, typedOther.isAdultAsin);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isFavoriteSet()).compareTo(typedOther.isFavoriteSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isFavoriteSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.isFavorite, typedOther.isFavorite);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSideloadedSet()).compareTo(typedOther.isSideloadedSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSideloadedSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.isSideloaded, typedOther.isSideloaded);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isLastUpdateTimeSet()).compareTo(typedOther.isLastUpdateTimeSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isLastUpdateTimeSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.lastUpdateTime, typedOther.lastUpdateTime);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isFirstInstallTimeSet()).compareTo(typedOther.isFirstInstallTimeSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isFirstInstallTimeSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.firstInstallTime, typedOther.firstInstallTime);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isVersionCodeSet()).compareTo(typedOther.isVersionCodeSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isVersionCodeSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.versionCode, typedOther.versionCode);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isVersionNameSet()).compareTo(typedOther.isVersionNameSet());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isVersionNameSet()) {
            lastComparison = org.apache.thrift.orig.TBaseHelper.compareTo(this.versionName, typedOther.versionName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Every field tied, which matches the case where equals also reports a match.
        return 0;
    }

    /**
     * Picks the scheme by the key that iprot.getScheme() returns and lets that scheme's read method
     * fill this struct. If the key is absent from SCHEME_FACTORIES, get returns null and the call throws
     * NullPointerException.
     */
    @Override
    public void read(org.apache.thrift.orig.protocol.TProtocol iprot) throws java.io.IOException, org.apache.thrift.orig.TException {
        ((org.apache.thrift.orig.scheme.SchemeFactory) SCHEME_FACTORIES.get(iprot.getScheme())).getScheme().read(iprot, this);
    }

    /**
     * Same lookup as read, but calls the scheme's write method to write this struct to oprot.
     */
    @Override
    public void write(org.apache.thrift.orig.protocol.TProtocol oprot) throws org.apache.thrift.orig.TException {
        ((org.apache.thrift.orig.scheme.SchemeFactory) SCHEME_FACTORIES.get(oprot.getScheme())).getScheme().write(oprot, this);
    }

    /**
     * Always prints the three strings (as "null" when absent) and pinned. Optional fields appear
     * only when present, for example "LShortcut(id:a, friendlyName:b, imageUri:c, pinned:false,
     * versionCode:3)".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("LShortcut(");
        boolean first = true;

        sb.append("id:");
        if (this.id == null) {
            sb.append("null");
        } else {
            sb.append(this.id);
        }
        // From here on first is false, so every later field is preceded by ", ".
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("friendlyName:");
        if (this.friendlyName == null) {
            sb.append("null");
        } else {
            sb.append(this.friendlyName);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("imageUri:");
        if (this.imageUri == null) {
            sb.append("null");
        } else {
            sb.append(this.imageUri);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("pinned:");
        sb.append(this.pinned);
        first = false;
        // lastAccessDate and each optional after it are printed only when its set check passes, so
        // a cleared bit hides the value.
        if (isLastAccessDateSet()) {
            if (!first)
                sb.append(", ");
            sb.append("lastAccessDate:");
            sb.append(this.lastAccessDate);
            first = false;
        }
        if (isInstalledSet()) {
            if (!first)
                sb.append(", ");
            sb.append("isInstalled:");
            sb.append(this.isInstalled);
            first = false;
        }
        if (isAdultAsinSet()) {
            if (!first)
                sb.append(", ");
            sb.append("isAdultAsin:");
            sb.append(this.isAdultAsin);
            first = false;
        }
        if (isFavoriteSet()) {
            if (!first)
                sb.append(", ");
            sb.append("isFavorite:");
            sb.append(this.isFavorite);
            first = false;
        }
        if (isSideloadedSet()) {
            if (!first)
                sb.append(", ");
            sb.append("isSideloaded:");
            sb.append(this.isSideloaded);
            first = false;
        }
        if (isLastUpdateTimeSet()) {
            if (!first)
                sb.append(", ");
            sb.append("lastUpdateTime:");
            sb.append(this.lastUpdateTime);
            first = false;
        }
        if (isFirstInstallTimeSet()) {
            if (!first)
                sb.append(", ");
            sb.append("firstInstallTime:");
            sb.append(this.firstInstallTime);
            first = false;
        }
        if (isVersionCodeSet()) {
            if (!first)
                sb.append(", ");
            sb.append("versionCode:");
            sb.append(this.versionCode);
            first = false;
        }
        // versionName is printed only when its reference is non-null.
        if (isVersionNameSet()) {
            if (!first)
                sb.append(", ");
            sb.append("versionName:");
            if (this.versionName == null) {
                sb.append("null");
            } else {
                sb.append(this.versionName);
            }
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Checks only the three required strings. pinned is a primitive that cannot be null, and its
     * presence is checked separately by the standard reader.
     */
    public void validate() throws org.apache.thrift.orig.protocol.TProtocolException {
        if (this.id == null) {
            // The message embeds toString output, so it shows every field present at the time of
            // failure.
            throw new org.apache.thrift.orig.protocol.TProtocolException("Required field 'id' was not present! Struct: " + toString());
        }
        if (this.friendlyName == null) {
            throw new org.apache.thrift.orig.protocol.TProtocolException("Required field 'friendlyName' was not present! Struct: " + toString());
        }
        if (this.imageUri == null) {
            throw new org.apache.thrift.orig.protocol.TProtocolException("Required field 'imageUri' was not present! Struct: " + toString());
        }
    }

    /**
     * Java serialization hook that sends the fields through the compact protocol over the object
     * stream. That protocol reports the standard scheme key, so the field-tagged format is used. A
     * TException, such as a validate failure, is rethrown as IOException with the original as
     * cause.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            write(new org.apache.thrift.orig.protocol.TCompactProtocol(new org.apache.thrift.orig.transport.TIOStreamTransport(out)));
        } catch (org.apache.thrift.orig.TException te) {
            throw new java.io.IOException(te);
        }
    }

    /**
     * Counterpart of writeObject: it fills this instance from the stream with the same compact
     * protocol and standard scheme.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException {
        try {
            // Deserialization does not run field initializers, so reset the isset flags.
            __isset_bitfield = 0;
            // read runs the standard reader, which also enforces pinned and the three required
            // strings. Any TException it throws surfaces as IOException.
            read(new org.apache.thrift.orig.protocol.TCompactProtocol(new org.apache.thrift.orig.transport.TIOStreamTransport(in)));
        } catch (org.apache.thrift.orig.TException te) {
            throw new java.io.IOException(te);
        }
    }

    /**
     * The private constructor limits creation to LShortcut itself, which makes the single instance
     * in SCHEME_FACTORIES.
     */
    public static class LShortcutStandardSchemeFactory implements org.apache.thrift.orig.scheme.SchemeFactory {
        private LShortcutStandardSchemeFactory() {
        }

        @Override
        public LShortcutStandardScheme getScheme() {
            // Returns a new scheme on each call. The scheme holds no state, so nothing is shared
            // between reads or writes.
            return new LShortcutStandardScheme();
        }
    }

    /**
     * Field-tagged format: each value follows a header carrying its id and type code, so fields
     * may arrive in any order and unknown ids can be skipped.
     */
    public static class LShortcutStandardScheme extends org.apache.thrift.orig.scheme.StandardScheme<LShortcut> {

        private LShortcutStandardScheme() {
        }

        @Override
        public void read(org.apache.thrift.orig.protocol.TProtocol iprot, LShortcut struct) throws java.io.IOException, org.apache.thrift.orig.TException {
            org.apache.thrift.orig.protocol.TField schemeField;
            // Struct framing must be read in matching begin/end pairs around the field loop.
            iprot.readStructBegin();
            while (true) {
                // Reads the next field header, whose id and type code choose the branch below.
                schemeField = iprot.readFieldBegin();
                // The loop ends on the field whose b is 0. Any id outside 1–13 is passed to
                // TProtocolUtil.skip instead of being stored. So is a known id whose b differs from
                // the code its TField descriptor declares. Either way that field keeps its
                // previous value and set flag.
                if (schemeField.type == 0) {
                    break;
                }
                switch (schemeField.id) {
                case 1: // ID
                    if (schemeField.type == 11) {
                        // The value is stored before its presence is marked. For this string field
                        // that call has no effect, since the non-null value alone makes it
                        // present.
                        struct.id = iprot.readString();
                        struct.setIdIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 2: // FRIENDLY_NAME
                    if (schemeField.type == 11) {
                        struct.friendlyName = iprot.readString();
                        struct.setFriendlyNameIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 3: // IMAGE_URI
                    if (schemeField.type == 11) {
                        struct.imageUri = iprot.readString();
                        struct.setImageUriIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 4: // PINNED
                    if (schemeField.type == 2) {
                        // Reading pinned is the only way this reader sets bit 0, which the check
                        // after the loop depends on.
                        struct.pinned = iprot.readBool();
                        struct.setPinnedIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 5: // LAST_ACCESS_DATE
                    if (schemeField.type == 10) {
                        // The long is stored and bit 1 is set, so the writers and equals will
                        // treat lastAccessDate as present.
                        struct.lastAccessDate = iprot.readI64();
                        struct.setLastAccessDateIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 6: // IS_INSTALLED
                    if (schemeField.type == 2) {
                        struct.isInstalled = iprot.readBool();
                        struct.setInstalledIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 7: // IS_ADULT_ASIN
                    if (schemeField.type == 2) {
                        struct.isAdultAsin = iprot.readBool();
                        struct.setAdultAsinIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 8: // IS_FAVORITE
                    if (schemeField.type == 2) {
                        struct.isFavorite = iprot.readBool();
                        struct.setFavoriteIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 9: // IS_SIDELOADED
                    if (schemeField.type == 2) {
                        struct.isSideloaded = iprot.readBool();
                        struct.setSideloadedIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 10: // LAST_UPDATE_TIME
                    if (schemeField.type == 10) {
                        struct.lastUpdateTime = iprot.readI64();
                        struct.setLastUpdateTimeIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 11: // FIRST_INSTALL_TIME
                    if (schemeField.type == 10) {
                        struct.firstInstallTime = iprot.readI64();
                        struct.setFirstInstallTimeIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 12: // VERSION_CODE
                    if (schemeField.type == 8) {
                        // Code 8 values are read with readI32 into the int field, and bit 8 is
                        // set.
                        struct.versionCode = iprot.readI32();
                        struct.setVersionCodeIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                case 13: // VERSION_NAME
                    if (schemeField.type == 11) {
                        // A string with the expected code becomes present simply by being
                        // non-null.
                        struct.versionName = iprot.readString();
                        struct.setVersionNameIsSet(true);
                    } else {
                        org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                    }
                    break;
                default:
                    // Unknown ids are skipped by type, so data carrying extra fields can still be
                    // read.
                    org.apache.thrift.orig.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                }
                // Closes each field header before the next readFieldBegin.
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

            // Required check for pinned after the whole struct is read, because only the set bit
            // shows whether the field arrived.
            if (!struct.isPinnedSet()) {
                throw new org.apache.thrift.orig.protocol.TProtocolException(
                        "Required field 'pinned' was not found in serialized data! Struct: " + toString());
            }
            // validate then requires the three strings and throws if any is still null.
            struct.validate();
        }

        @Override
        public void write(org.apache.thrift.orig.protocol.TProtocol oprot, LShortcut struct) throws org.apache.thrift.orig.TException {
            // validate runs before anything is written, so a missing required string throws before
            // any struct bytes reach oprot.
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            // The required strings are non-null after validate, so these guards pass for all
            // three.
            if (struct.id != null) {
                oprot.writeFieldBegin(ID_FIELD_DESC);
                oprot.writeString(struct.id);
                oprot.writeFieldEnd();
            }
            if (struct.friendlyName != null) {
                oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
                oprot.writeString(struct.friendlyName);
                oprot.writeFieldEnd();
            }
            if (struct.imageUri != null) {
                oprot.writeFieldBegin(IMAGE_URI_FIELD_DESC);
                oprot.writeString(struct.imageUri);
                oprot.writeFieldEnd();
            }
            // pinned is written every time, set bit or not, because it is required.
            oprot.writeFieldBegin(PINNED_FIELD_DESC);
            oprot.writeBool(struct.pinned);
            oprot.writeFieldEnd();
            // Each optional primitive is written only when its bit is set, so a value assigned
            // without its bit never reaches the wire.
            if (struct.isLastAccessDateSet()) {
                oprot.writeFieldBegin(LAST_ACCESS_DATE_FIELD_DESC);
                oprot.writeI64(struct.lastAccessDate);
                oprot.writeFieldEnd();
            }
            if (struct.isInstalledSet()) {
                oprot.writeFieldBegin(IS_INSTALLED_FIELD_DESC);
                oprot.writeBool(struct.isInstalled);
                oprot.writeFieldEnd();
            }
            if (struct.isAdultAsinSet()) {
                oprot.writeFieldBegin(IS_ADULT_ASIN_FIELD_DESC);
                oprot.writeBool(struct.isAdultAsin);
                oprot.writeFieldEnd();
            }
            if (struct.isFavoriteSet()) {
                oprot.writeFieldBegin(IS_FAVORITE_FIELD_DESC);
                oprot.writeBool(struct.isFavorite);
                oprot.writeFieldEnd();
            }
            if (struct.isSideloadedSet()) {
                oprot.writeFieldBegin(IS_SIDELOADED_FIELD_DESC);
                oprot.writeBool(struct.isSideloaded);
                oprot.writeFieldEnd();
            }
            if (struct.isLastUpdateTimeSet()) {
                oprot.writeFieldBegin(LAST_UPDATE_TIME_FIELD_DESC);
                oprot.writeI64(struct.lastUpdateTime);
                oprot.writeFieldEnd();
            }
            if (struct.isFirstInstallTimeSet()) {
                oprot.writeFieldBegin(FIRST_INSTALL_TIME_FIELD_DESC);
                oprot.writeI64(struct.firstInstallTime);
                oprot.writeFieldEnd();
            }
            if (struct.isVersionCodeSet()) {
                oprot.writeFieldBegin(VERSION_CODE_FIELD_DESC);
                oprot.writeI32(struct.versionCode);
                oprot.writeFieldEnd();
            }
            // versionName is written only when its reference is non-null.
            if (struct.versionName != null) {
                if (struct.isVersionNameSet()) {
                    oprot.writeFieldBegin(VERSION_NAME_FIELD_DESC);
                    oprot.writeString(struct.versionName);
                    oprot.writeFieldEnd();
                }
            }
            // The stop marker ends the struct. The standard reader's loop breaks when it meets it.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Private constructor for the same reason as the standard factory; each call to getScheme() returns a
     * new scheme.
     */
    public static class LShortcutTupleSchemeFactory implements org.apache.thrift.orig.scheme.SchemeFactory {
        private LShortcutTupleSchemeFactory() {
        }

        @Override
        public LShortcutTupleScheme getScheme() {
            return new LShortcutTupleScheme();
        }
    }

    /**
     * Positional format with no field headers or ids. Reader and writer must agree exactly on
     * field order and on the bit layout.
     */
    public static class LShortcutTupleScheme extends org.apache.thrift.orig.scheme.TupleScheme<LShortcut> {

        private LShortcutTupleScheme() {
        }

        @Override
        public void write(org.apache.thrift.orig.protocol.TProtocol prot, LShortcut struct) throws org.apache.thrift.orig.TException {
            // The cast requires a TTupleProtocol. SCHEME_FACTORIES routes here only for protocols
            // that report the tuple scheme key.
            org.apache.thrift.orig.protocol.TTupleProtocol oprot = (org.apache.thrift.orig.protocol.TTupleProtocol) prot;
            // The required fields are written first, in id order, with no presence marker. The
            // reader takes the first four values as these fields.
            oprot.writeString(struct.id);
            oprot.writeString(struct.friendlyName);
            oprot.writeString(struct.imageUri);
            oprot.writeBool(struct.pinned);
            // Bit i marks the i-th optional field in id order: lastAccessDate is bit 0 and
            // versionName is bit 8.
            BitSet optionals = new BitSet();
            if (struct.isLastAccessDateSet()) {
                optionals.set(0);
            }
            if (struct.isInstalledSet()) {
                optionals.set(1);
            }
            if (struct.isAdultAsinSet()) {
                optionals.set(2);
            }
            if (struct.isFavoriteSet()) {
                optionals.set(3);
            }
            if (struct.isSideloadedSet()) {
                optionals.set(4);
            }
            if (struct.isLastUpdateTimeSet()) {
                optionals.set(5);
            }
            if (struct.isFirstInstallTimeSet()) {
                optionals.set(6);
            }
            if (struct.isVersionCodeSet()) {
                optionals.set(7);
            }
            if (struct.isVersionNameSet()) {
                optionals.set(8);
            }
            // Writes exactly nine bits. For example, with only lastAccessDate and versionCode
            // present, bits 0 and 7 are set.
            oprot.writeBitSet(optionals, 9);
            // Values follow in the same order as their bits, and absent fields take no space at
            // all.
            if (struct.isLastAccessDateSet()) {
                oprot.writeI64(struct.lastAccessDate);
            }
            if (struct.isInstalledSet()) {
                oprot.writeBool(struct.isInstalled);
            }
            if (struct.isAdultAsinSet()) {
                oprot.writeBool(struct.isAdultAsin);
            }
            if (struct.isFavoriteSet()) {
                oprot.writeBool(struct.isFavorite);
            }
            if (struct.isSideloadedSet()) {
                oprot.writeBool(struct.isSideloaded);
            }
            if (struct.isLastUpdateTimeSet()) {
                oprot.writeI64(struct.lastUpdateTime);
            }
            if (struct.isFirstInstallTimeSet()) {
                oprot.writeI64(struct.firstInstallTime);
            }
            if (struct.isVersionCodeSet()) {
                oprot.writeI32(struct.versionCode);
            }
            if (struct.isVersionNameSet()) {
                oprot.writeString(struct.versionName);
            }
        }

        @Override
        public void read(org.apache.thrift.orig.protocol.TProtocol prot, LShortcut struct) throws org.apache.thrift.orig.TException {
            // Same cast requirement as write.
            org.apache.thrift.orig.protocol.TTupleProtocol iprot = (org.apache.thrift.orig.protocol.TTupleProtocol) prot;
            // Reads the four required values in the order write emitted them and marks each
            // present. Unlike the standard reader, this path does not call validate.
            struct.id = iprot.readString();
            struct.setIdIsSet(true);
            struct.friendlyName = iprot.readString();
            struct.setFriendlyNameIsSet(true);
            struct.imageUri = iprot.readString();
            struct.setImageUriIsSet(true);
            struct.pinned = iprot.readBool();
            struct.setPinnedIsSet(true);
            // The width must match the nine bits the writer used, or the optional flags will be
            // misread.
            BitSet incoming = iprot.readBitSet(9);
            // Each value is read only when its bit is set, in the same order as write. Reading out
            // of order would misalign every later value.
            if (incoming.get(0)) {
                struct.lastAccessDate = iprot.readI64();
                struct.setLastAccessDateIsSet(true);
            }
            if (incoming.get(1)) {
                struct.isInstalled = iprot.readBool();
                struct.setInstalledIsSet(true);
            }
            if (incoming.get(2)) {
                struct.isAdultAsin = iprot.readBool();
                struct.setAdultAsinIsSet(true);
            }
            if (incoming.get(3)) {
                struct.isFavorite = iprot.readBool();
                struct.setFavoriteIsSet(true);
            }
            if (incoming.get(4)) {
                struct.isSideloaded = iprot.readBool();
                struct.setSideloadedIsSet(true);
            }
            if (incoming.get(5)) {
                struct.lastUpdateTime = iprot.readI64();
                struct.setLastUpdateTimeIsSet(true);
            }
            if (incoming.get(6)) {
                struct.firstInstallTime = iprot.readI64();
                struct.setFirstInstallTimeIsSet(true);
            }
            if (incoming.get(7)) {
                struct.versionCode = iprot.readI32();
                struct.setVersionCodeIsSet(true);
            }
            // versionName is last, so its string ends this struct's data.
            if (incoming.get(8)) {
                struct.versionName = iprot.readString();
                struct.setVersionNameIsSet(true);
            }
        }
    }

}
