/*
 * Holds program metadata: start and end times, an id, a title, a raw map of extra details and an
 * airdate string. equals rejects null and non-EPGMetadata arguments and hands the rest to
 * fieldsMatch, which compares the two longs by value and the four reference fields by null state
 * and then equals. hashCode walks the same six fields in the same order, appending a presence flag
 * before each value. toString prints every field but airdate unconditionally, and airdate only
 * when it is set.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.Map;

/**
 * All state is in public mutable fields, so each one holds Java's default (0 or null) until a
 * caller assigns it.
 */
@SuppressWarnings("all") public class EPGMetadata {

    /**
     * Program start time
     */
    public long programStartTime;
    /**
     * Program end time
     */
    public long programEndTime;
    /**
     * Program Id
     */
    public String programId;

    public String programTitle;

    /**
     * Untyped map, so fieldsMatch relies on the map's own equals and toString on its own string
     * form.
     */
    public Map extendedInfo;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(EPGMetadata obj) {
        // A null argument never matches, which also keeps the reads of obj's fields below from
        // dereferencing null.
        if (obj == null) {
            return false;
        }
        if (this.programStartTime != obj.programStartTime)
            return false;
        if (this.programEndTime != obj.programEndTime)
            return false;
        // Each reference field follows one rule: both null counts as a match, exactly one null
        // fails, and otherwise String.equals decides; e.g. programId null vs "A" returns false,
        // while null vs null moves on to programTitle.
        boolean validProgramId0 = this.programId != null;
        boolean validProgramId1 = obj.programId != null;
        if (validProgramId0 || validProgramId1) {
            if (!validProgramId0 || !validProgramId1)
                return false;
            if (!this.programId.equals(obj.programId))
                return false;
        }
        boolean validProgramTitle0 = this.programTitle != null;
        boolean validProgramTitle1 = obj.programTitle != null;
        if (validProgramTitle0 || validProgramTitle1) {
            if (!validProgramTitle0 || !validProgramTitle1)
                return false;
            if (!this.programTitle.equals(obj.programTitle))
                return false;
        }
        boolean validExtendedInfo0 = this.extendedInfo != null;
        boolean validExtendedInfo1 = obj.extendedInfo != null;
        if (validExtendedInfo0 || validExtendedInfo1) {
            if (!validExtendedInfo0 || !validExtendedInfo1)
                return false;
            if (!this.extendedInfo.equals(obj.extendedInfo))
                return false;
        }
        boolean validAirdate0 = this.airdate != null;
        boolean validAirdate1 = obj.airdate != null;
        if (validAirdate0 || validAirdate1) {
            if (!validAirdate0 || !validAirdate1)
                return false;
            if (!this.airdate.equals(obj.airdate))
                return false;
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof EPGMetadata) {
            return fieldsMatch((EPGMetadata)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        // The flag is always true because a long can't be null; it keeps the same flag-then-value
        // shape as the nullable fields.
        final boolean hasProgramStartTime = true;
        hcb.append(hasProgramStartTime);
        hcb.append(this.programStartTime);
        final boolean hasProgramEndTime = true;
        hcb.append(hasProgramEndTime);
        hcb.append(this.programEndTime);
        // For a null reference field only the false flag is appended, so a null field and a set
        // one feed the builder different inputs.
        final boolean hasProgramId = this.programId != null;
        hcb.append(hasProgramId);
        if (hasProgramId) {
            hcb.append(this.programId);
        }
        final boolean hasProgramTitle = this.programTitle != null;
        hcb.append(hasProgramTitle);
        if (hasProgramTitle) {
            hcb.append(this.programTitle);
        }
        final boolean hasExtendedInfo = this.extendedInfo != null;
        hcb.append(hasExtendedInfo);
        if (hasExtendedInfo) {
            hcb.append(this.extendedInfo);
        }
        final boolean hasAirdate = this.airdate != null;
        hcb.append(hasAirdate);
        if (hasAirdate) {
            hcb.append(this.airdate);
        }
        return hcb.toHashCode();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("EPGMetadata(");
        result.append("programStartTime:");
        result.append(programStartTime);
        result.append(", ");
        result.append("programEndTime:");
        result.append(programEndTime);
        result.append(", ");
        result.append("programId:");
        if (programId == null) {
            result.append("null");
        } else {
            result.append(programId);
        }
        result.append(", ");
        result.append("programTitle:");
        if (programTitle == null) {
            result.append("null");
        } else {
            result.append(programTitle);
        }
        result.append(", ");
        result.append("extendedInfo:");
        if (extendedInfo == null) {
            result.append("null");
        } else {
            result.append(extendedInfo);
        }
        // A default instance therefore prints EPGMetadata(programStartTime:0, programEndTime:0,
        // programId:null, programTitle:null, extendedInfo:null), with no airdate entry.
        if (airdate != null) {
            result.append(", ");
            result.append("airdate:");
            if (airdate == null) {
                result.append("null");
            } else {
                result.append(airdate);
            }
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Though declared last, it takes part in fieldsMatch and hashCode like the other fields; only
     * toString treats it differently.
     */
    public String airdate;

}
