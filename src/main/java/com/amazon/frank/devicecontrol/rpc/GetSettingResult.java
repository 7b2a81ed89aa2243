/*
 * Returns one setting value alongside a result code. fieldsMatch, called from equals once the
 * argument is known to be a GetSettingResult, checks resultCode first and returns false on a
 * mismatch before comparing value with a null-aware String.equals. hashCode follows the same field
 * order with a presence flag before each value, and toString prints both fields.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

/**
 * This class represents the result of the getSetting API call: a result code
 * and the setting value.
 */
@SuppressWarnings("all") public class GetSettingResult {

    public int resultCode;

    public String value;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(GetSettingResult obj) {
        if (obj == null) {
            return false;
        }
        if (this.resultCode != obj.resultCode)
            return false;
        boolean validValue0 = this.value != null;
        boolean validValue1 = obj.value != null;
        // Both null passes, one null fails, and two strings compare case-sensitively through
        // equals; e.g. "On" vs "on" returns false.
        if (validValue0 || validValue1) {
            if (!validValue0 || !validValue1)
                return false;
            if (!this.value.equals(obj.value))
                return false;
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof GetSettingResult) {
            return fieldsMatch((GetSettingResult)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        final boolean hasResultCode = true;
        hcb.append(hasResultCode);
        hcb.append(this.resultCode);
        // A null value appends only the false flag and no value.
        final boolean hasValue = this.value != null;
        hcb.append(hasValue);
        if (hasValue) {
            hcb.append(this.value);
        }
        return hcb.toHashCode();
    }

    public String toString() {
        // A default instance renders as GetSettingResult(resultCode:0, value:null).
        StringBuffer result = new StringBuffer("GetSettingResult(");
        result.append("resultCode:");
        result.append(resultCode);
        result.append(", ");
        result.append("value:");
        if (value == null) {
            result.append("null");
        } else {
            result.append(value);
        }
        result.append(")");
        return result.toString();
    }

}
