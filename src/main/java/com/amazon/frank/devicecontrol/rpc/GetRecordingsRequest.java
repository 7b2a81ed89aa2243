/*
 * Carries an integer result code and a call id string. equals routes instances of this class to
 * fieldsMatch, which compares resultCode by value and callId with a null-aware String.equals.
 * hashCode appends a presence flag before each field's value, skipping the value for a null
 * callId, and toString prints both fields.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

/**
 * Get Recordings Request. Holds the result code and the call id of a request
 * to get recordings.
 */
@SuppressWarnings("all") public class GetRecordingsRequest {

    public int resultCode;
    /**
     * The call id for this request.
     */
    public String callId;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(GetRecordingsRequest obj) {
        if (obj == null) {
            return false;
        }
        if (this.resultCode != obj.resultCode)
            return false;
        boolean validCallId0 = this.callId != null;
        boolean validCallId1 = obj.callId != null;
        // Trace: callId "a" vs "a" with equal codes returns true; "a" vs null returns false at the
        // one-null check; null vs null skips the block and returns true.
        if (validCallId0 || validCallId1) {
            if (!validCallId0 || !validCallId1)
                return false;
            if (!this.callId.equals(obj.callId))
                return false;
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof GetRecordingsRequest) {
            return fieldsMatch((GetRecordingsRequest)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        final boolean hasResultCode = true;
        hcb.append(hasResultCode);
        hcb.append(this.resultCode);
        final boolean hasCallId = this.callId != null;
        hcb.append(hasCallId);
        if (hasCallId) {
            hcb.append(this.callId);
        }
        return hcb.toHashCode();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("GetRecordingsRequest(");
        result.append("resultCode:");
        result.append(resultCode);
        result.append(", ");
        result.append("callId:");
        // A null callId prints as the literal text null, so a default instance gives
        // GetRecordingsRequest(resultCode:0, callId:null).
        if (callId == null) {
            result.append("null");
        } else {
            result.append(callId);
        }
        result.append(")");
        return result.toString();
    }

}
