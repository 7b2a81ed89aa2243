/*
 * Pairs an integer result code with an optional recording id and gives the pair value semantics.
 * isSameAs compares the code and then the id, and equals delegates to it. hashCode appends both
 * with presence flags, and toString prints both, writing null for a missing id.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class RecordNowResult {
    public int resultCode;
    public String recordingId;

    /**
     * Performs a deep comparison between this instance and 'other'.
     */
    public boolean isSameAs(RecordNowResult other) {
        if (other == null) {
            return false;
        }

        // Checked first because the int needs no null handling.
        if (!(this.resultCode == other.resultCode))
            return false;

        boolean this_present_recordingId = this.recordingId != null;
        boolean that_present_recordingId = other.recordingId != null;
        // A result with code 0 and no id differs from a result with code 0 and any id.
        if (this_present_recordingId || that_present_recordingId) {
            if (!(this_present_recordingId && that_present_recordingId))
                return false;
            if (!this.recordingId.equals(other.recordingId))
                return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof RecordNowResult) {
            return isSameAs((RecordNowResult) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        

        // A constant true flag precedes the primitive code, matching the flag-then-value layout
        // used for the optional id.
        builder.append(true);
        builder.append(this.resultCode);

        boolean present_recordingId = this.recordingId != null;
        builder.append(present_recordingId);
        if (present_recordingId)
            builder.append(this.recordingId);

        return builder.toHashCode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("RecordNowResult(");
        
        buf.append("resultCode:");
        buf.append(this.resultCode);
        buf.append(", ");
        buf.append("recordingId:");
        if (this.recordingId == null) {
            buf.append("null");
        } else {
            buf.append(this.recordingId);
        }
        buf.append(")");

        return buf.toString();
    }
}
