/*
 * Pairs an integer result code with a raw List of DVR items. equals passes only GetDVRItemsResult
 * arguments to fieldsMatch, which compares the codes by value and the lists by null state and then
 * List.equals, so both element order and each element's equals matter. hashCode appends a presence
 * flag and a value for each field in that same order, and toString prints both, writing "null" for
 * a missing list.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

/**
 * Get DVR Items result. Holds the list of DVR Items and the Result code.
 */
@SuppressWarnings("all") public class GetDVRItemsResult {

    public int resultCode;

    public List items;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(GetDVRItemsResult obj) {
        if (obj == null) {
            return false;
        }
        if (this.resultCode != obj.resultCode)
            return false;
        boolean validItems0 = this.items != null;
        boolean validItems1 = obj.items != null;
        // Both null counts as a match and exactly one null fails; e.g. items null vs an empty list
        // returns false before List.equals runs.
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
        if (obj instanceof GetDVRItemsResult) {
            return fieldsMatch((GetDVRItemsResult)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        // Always true because an int always has a value; the flag keeps the same flag-then-value
        // shape used for items.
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
        StringBuffer result = new StringBuffer("GetDVRItemsResult(");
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
