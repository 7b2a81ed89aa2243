/*
 * Carries a result code and a raw Map of settings. equals accepts only GetSettingsResult arguments
 * and defers to fieldsMatch, which compares the codes by value and the maps by null state and then
 * Map.equals, so entry order doesn't matter but every key and value must be equal. hashCode feeds
 * HashCodeBuilder a presence flag and a value for each field in the same order, and toString uses
 * the map's own string form.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.Map;

/**
 * Represents the result of the get settings call: a result code and the Map
 * of settings.
 */
@SuppressWarnings("all") public class GetSettingsResult {

    public int resultCode;

    public Map settings;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(GetSettingsResult obj) {
        if (obj == null) {
            return false;
        }
        if (this.resultCode != obj.resultCode)
            return false;
        boolean validSettings0 = this.settings != null;
        boolean validSettings1 = obj.settings != null;
        // A null map never equals an empty one: exactly one null returns false before Map.equals
        // is called.
        if (validSettings0 || validSettings1) {
            if (!validSettings0 || !validSettings1)
                return false;
            if (!this.settings.equals(obj.settings))
                return false;
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof GetSettingsResult) {
            return fieldsMatch((GetSettingsResult)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        final boolean hasResultCode = true;
        hcb.append(hasResultCode);
        hcb.append(this.resultCode);
        // When the map is null only the false flag is appended, with no value after it.
        final boolean hasSettings = this.settings != null;
        hcb.append(hasSettings);
        if (hasSettings) {
            hcb.append(this.settings);
        }
        return hcb.toHashCode();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("GetSettingsResult(");
        result.append("resultCode:");
        result.append(resultCode);
        result.append(", ");
        result.append("settings:");
        if (settings == null) {
            result.append("null");
        } else {
            result.append(settings);
        }
        result.append(")");
        return result.toString();
    }

}
