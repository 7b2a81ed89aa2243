/*
 * Holds a result code and a raw List of ongoing streaming sessions. fieldsMatch, reached through
 * equals only for instances of this class, compares the code by value and the lists by null state
 * and then List.equals. hashCode appends a presence flag and a value for each of the two fields in
 * that order. toString renders a default instance as
 * GetOngoingStreamingSessionsResult(resultCode:0, items:null).
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

/**
 * Get OngoingStreamingSessions result. Holds the list of currently ongoing
 * streaming sessions and the result code.
 */
@SuppressWarnings("all") public class GetOngoingStreamingSessionsResult {

    public int resultCode;

    public List items;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(GetOngoingStreamingSessionsResult obj) {
        if (obj == null) {
            return false;
        }
        if (this.resultCode != obj.resultCode)
            return false;
        boolean validItems0 = this.items != null;
        boolean validItems1 = obj.items != null;
        // A null list and an empty list are not equal here, because the one-null check returns
        // false before List.equals runs.
        if (validItems0 || validItems1) {
            if (!validItems0 || !validItems1)
                return false;
            if (!this.items.equals(obj.items))
                return false;
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof GetOngoingStreamingSessionsResult) {
            return fieldsMatch((GetOngoingStreamingSessionsResult)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        // Always true since resultCode is a primitive; only items gets a real presence test.
        final boolean hasResultCode = true;
        hcb.append(hasResultCode);
        hcb.append(this.resultCode);
        final boolean hasItems = this.items != null;
        hcb.append(hasItems);
        if (hasItems) {
            hcb.append(this.items);
        }
        return hcb.toHashCode();
    }

    public String toString() {
        StringBuffer result =
            new StringBuffer("GetOngoingStreamingSessionsResult(");
        result.append("resultCode:");
        result.append(resultCode);
        result.append(", ");
        result.append("items:");
        if (items == null) {
            result.append("null");
        } else {
            result.append(items);
        }
        result.append(")");
        return result.toString();
    }

}
