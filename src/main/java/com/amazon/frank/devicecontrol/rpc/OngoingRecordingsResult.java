/*
 * Pairs an integer result code with a raw list of ongoing recordings and gives the pair value
 * semantics. isSameAs, and equals through it, compare the code and then the list. hashCode appends
 * both to a HashCodeBuilder in that order, and toString always prints both.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class OngoingRecordingsResult {
    public int resultCode;
    public List ongoingRecordings;

    /**
     * Performs a deep comparison between this instance and 'other'.
     */
    public boolean isSameAs(OngoingRecordingsResult other) {
        if (other == null) {
            return false;
        }

        if (!(this.resultCode == other.resultCode))
            return false;

        boolean this_present_ongoingRecordings = this.ongoingRecordings != null;
        boolean that_present_ongoingRecordings = other.ongoingRecordings != null;
        if (this_present_ongoingRecordings || that_present_ongoingRecordings) {
            // A null list and an empty list are not equal, because only one of them is present.
            if (!(this_present_ongoingRecordings && that_present_ongoingRecordings))
                return false;
            // List.equals is order-sensitive, so the same recordings in a different order make two
            // results unequal.
            if (!this.ongoingRecordings.equals(other.ongoingRecordings))
                return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof OngoingRecordingsResult) {
            return isSameAs((OngoingRecordingsResult) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        

        // A constant true flag precedes the primitive code; the list below is preceded by a real
        // presence flag.
        builder.append(true);
        builder.append(this.resultCode);

        boolean present_ongoingRecordings = this.ongoingRecordings != null;
        builder.append(present_ongoingRecordings);
        if (present_ongoingRecordings)
            builder.append(this.ongoingRecordings);

        return builder.toHashCode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("OngoingRecordingsResult(");
        
        buf.append("resultCode:");
        buf.append(this.resultCode);
        buf.append(", ");
        buf.append("ongoingRecordings:");
        // A missing list prints as null rather than being omitted.
        if (this.ongoingRecordings == null) {
            buf.append("null");
        } else {
            buf.append(this.ongoingRecordings);
        }
        buf.append(")");

        return buf.toString();
    }
}
