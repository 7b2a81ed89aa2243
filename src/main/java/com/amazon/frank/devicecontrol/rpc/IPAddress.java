package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

/**
 * IPAddress type representations of the ip address and subnet mask
 */
@SuppressWarnings("all") public class IPAddress {

    public String address;

    public String mask;

    /**
     * Compares all fields with another instance; used by equals(Object).
     */
    public boolean fieldsMatch(IPAddress obj) {
        if (obj == null) {
            return false;
        }
        boolean validAddress0 = this.address != null;
        boolean validAddress1 = obj.address != null;
        if (validAddress0 || validAddress1) {
            if (!validAddress0 || !validAddress1)
                return false;
            if (!this.address.equals(obj.address))
                return false;
        }
        boolean validMask0 = this.mask != null;
        boolean validMask1 = obj.mask != null;
        if (validMask0 || validMask1) {
            if (!validMask0 || !validMask1)
                return false;
            if (!this.mask.equals(obj.mask))
                return false;
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof IPAddress) {
            return fieldsMatch((IPAddress)obj);
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();

        final boolean hasAddress = this.address != null;
        hcb.append(hasAddress);
        if (hasAddress) {
            hcb.append(this.address);
        }
        final boolean hasMask = this.mask != null;
        hcb.append(hasMask);
        if (hasMask) {
            hcb.append(this.mask);
        }
        return hcb.toHashCode();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("IPAddress(");
        result.append("address:");
        if (address == null) {
            result.append("null");
        } else {
            result.append(address);
        }
        result.append(", ");
        result.append("mask:");
        // A default instance prints IPAddress(address:null, mask:null).
        if (mask == null) {
            result.append("null");
        } else {
            result.append(mask);
        }
        result.append(")");
        return result.toString();
    }

}
