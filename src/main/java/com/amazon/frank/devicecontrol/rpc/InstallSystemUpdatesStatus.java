/*
 * Reports the progress of a system update as a state string, a failure string and an integer
 * percentage. equals sends only InstallSystemUpdatesStatus arguments to fieldsMatch, which
 * compares updateState, then otaFailure with a null-aware String.equals, then progressPercent by
 * value. hashCode follows that same field order, appending a presence flag before each value and
 * skipping the value for null strings. toString prints all three, and no range is enforced on
 * progressPercent, so any int is stored, compared and printed as set.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

/**
 * The status of a system update: the current state, OTA failure info and the
 * progress percentage.
 */
@SuppressWarnings("all") public class InstallSystemUpdatesStatus {

    public String updateState;

    public String otaFailure;

    /**
     * Compared and hashed as a plain int; unlike the two strings it has no null state.
     */
    public int progressPercent;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(InstallSystemUpdatesStatus obj) {
        if (obj == null) {
            return false;
        }
        boolean validUpdateState0 = this.updateState != null;
        boolean validUpdateState1 = obj.updateState != null;
        if (validUpdateState0 || validUpdateState1) {
            if (!validUpdateState0 || !validUpdateState1)
                return false;
            if (!this.updateState.equals(obj.updateState))
                return false;
        }
        boolean validOtaFailure0 = this.otaFailure != null;
        boolean validOtaFailure1 = obj.otaFailure != null;
        // Both null match and exactly one null fails; e.g. otaFailure null vs "x" returns false.
        if (validOtaFailure0 || validOtaFailure1) {
            if (!validOtaFailure0 || !validOtaFailure1)
                return false;
            if (!this.otaFailure.equals(obj.otaFailure))
                return false;
        }
        // Checked last, so two statuses that differ only in percent, such as 50 vs 51, pass both
        // string checks before failing here.
        if (this.progressPercent != obj.progressPercent)
            return false;

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof InstallSystemUpdatesStatus) {
            return fieldsMatch((InstallSystemUpdatesStatus)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        final boolean hasUpdateState = this.updateState != null;
        hcb.append(hasUpdateState);
        if (hasUpdateState) {
            hcb.append(this.updateState);
        }
        final boolean hasOtaFailure = this.otaFailure != null;
        hcb.append(hasOtaFailure);
        if (hasOtaFailure) {
            hcb.append(this.otaFailure);
        }
        // Always true because an int is always present; it keeps the primitive in the same
        // flag-then-value pattern as the strings.
        final boolean hasProgressPercent = true;
        hcb.append(hasProgressPercent);
        hcb.append(this.progressPercent);
        return hcb.toHashCode();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("InstallSystemUpdatesStatus(");
        result.append("updateState:");
        if (updateState == null) {
            result.append("null");
        } else {
            result.append(updateState);
        }
        result.append(", ");
        result.append("otaFailure:");
        if (otaFailure == null) {
            result.append("null");
        } else {
            result.append(otaFailure);
        }
        result.append(", ");
        result.append("progressPercent:");
        result.append(progressPercent);
        result.append(")");
        return result.toString();
    }

}
