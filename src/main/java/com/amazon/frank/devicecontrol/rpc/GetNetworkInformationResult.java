/*
 * Carries a result code and a NetworkInformation object for a network-information query. equals
 * screens out null and other types, then fieldsMatch compares the codes and, when both sides hold
 * a NetworkInformation, asks that object's isSameAs rather than equals. hashCode instead appends
 * networkInformation itself to HashCodeBuilder after a presence flag, so the two methods reach the
 * nested object through different members. toString shows the code and the nested object's own
 * string form.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

/**
 * Represents the result when getting the network information.
 */
@SuppressWarnings("all") public class GetNetworkInformationResult {

    /**
     * Result code.
     */
    public int resultCode;
    /**
     * The network information
     */
    public NetworkInformation networkInformation;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(GetNetworkInformationResult obj) {
        if (obj == null) {
            return false;
        }
        if (this.resultCode != obj.resultCode)
            return false;
        boolean validNetworkInformation0 = this.networkInformation != null;
        boolean validNetworkInformation1 = obj.networkInformation != null;
        // Both null counts as a match and exactly one null returns false first, so isSameAs is
        // only reached with a non-null argument.
        if (validNetworkInformation0 || validNetworkInformation1) {
            if (!validNetworkInformation0 || !validNetworkInformation1)
                return false;
            if (!this.networkInformation
                .isSameAs(obj.networkInformation))
                return false;
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof GetNetworkInformationResult) {
            return fieldsMatch((GetNetworkInformationResult)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        final boolean hasResultCode = true;
        hcb.append(hasResultCode);
        hcb.append(this.resultCode);
        // Unlike the constant flag for resultCode, this one depends on the field, so a missing
        // object contributes only false.
        final boolean hasNetworkInformation = this.networkInformation != null;
        hcb.append(hasNetworkInformation);
        if (hasNetworkInformation) {
            hcb.append(this.networkInformation);
        }
        return hcb.toHashCode();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("GetNetworkInformationResult(");
        result.append("resultCode:");
        result.append(resultCode);
        result.append(", ");
        result.append("networkInformation:");
        if (networkInformation == null) {
            result.append("null");
        } else {
            result.append(networkInformation);
        }
        result.append(")");
        return result.toString();
    }

}
