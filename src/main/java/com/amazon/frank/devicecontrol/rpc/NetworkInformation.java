/*
 * Holds one device's network settings in public fields and gives the object value semantics.
 * isSameAs compares field by field, and equals hands any NetworkInformation argument to it.
 * hashCode feeds the same fields, in the same order, into a HashCodeBuilder, and toString renders
 * a readable summary. Every object field is treated as optional: a null on one side and a value on
 * the other counts as a difference. The fields are public and hashCode reads them, so an instance
 * kept in a hash-based collection should not be changed while it is stored there.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.Map;

public class NetworkInformation {
    public String version;
    /**
     * Primitive, so it has no absent state: it always takes part in comparison and hashing, and it
     * is 0 until assigned.
     */
    public int primaryNetworkType;
    public SmartConnectInfo smartConnectInfo;
    public String ssid;
    public IPAddress ipv4;
    public IPAddress ipv6;
    public String gateway;
    public String dnsPrimary;
    public String dnsSecondary;
    /**
     * A raw Map with no declared key or value types; comparison relies on Map.equals, which
     * matches on entries whatever their iteration order.
     */
    public Map macAddresses;

    /**
     * Performs a deep comparison between this instance and 'other'.
     */
    public boolean isSameAs(NetworkInformation other) {
        // A null argument is never a match, so x.isSameAs(null) returns false rather than
        // throwing.
        if (other == null) {
            return false;
        }

        // Each optional field gets the same three-way check: both null passes, exactly one null
        // fails, and both set falls through to a value comparison. For example, version "1"
        // against null returns false at the next test, while null against null skips straight to
        // primaryNetworkType.
        boolean this_present_version = this.version != null;
        boolean that_present_version = other.version != null;
        if (this_present_version || that_present_version) {
            if (!(this_present_version && that_present_version))
                return false;
            if (!this.version.equals(other.version))
                return false;
        }

        // Compared directly because an int cannot be null.
        if (!(this.primaryNetworkType == other.primaryNetworkType))
            return false;

        boolean this_present_smartConnectInfo = this.smartConnectInfo != null;
        boolean that_present_smartConnectInfo = other.smartConnectInfo != null;
        if (this_present_smartConnectInfo || that_present_smartConnectInfo) {
            if (!(this_present_smartConnectInfo && that_present_smartConnectInfo))
                return false;
            // The nested structure is compared through its own matches method rather than equals.
            if (!this.smartConnectInfo.matches(other.smartConnectInfo))
                return false;
        }

        boolean this_present_ssid = this.ssid != null;
        boolean that_present_ssid = other.ssid != null;
        if (this_present_ssid || that_present_ssid) {
            if (!(this_present_ssid && that_present_ssid))
                return false;
            if (!this.ssid.equals(other.ssid))
                return false;
        }

        boolean this_present_ipv4 = this.ipv4 != null;
        boolean that_present_ipv4 = other.ipv4 != null;
        if (this_present_ipv4 || that_present_ipv4) {
            if (!(this_present_ipv4 && that_present_ipv4))
                return false;
            // Addresses are compared with fieldsMatch; ipv6 below follows the same pattern.
            if (!this.ipv4.fieldsMatch(other.ipv4))
                return false;
        }

        boolean this_present_ipv6 = this.ipv6 != null;
        boolean that_present_ipv6 = other.ipv6 != null;
        if (this_present_ipv6 || that_present_ipv6) {
            if (!(this_present_ipv6 && that_present_ipv6))
                return false;
            if (!this.ipv6.fieldsMatch(other.ipv6))
                return false;
        }

        boolean this_present_gateway = this.gateway != null;
        boolean that_present_gateway = other.gateway != null;
        if (this_present_gateway || that_present_gateway) {
            if (!(this_present_gateway && that_present_gateway))
                return false;
            if (!this.gateway.equals(other.gateway))
                return false;
        }

        boolean this_present_dnsPrimary = this.dnsPrimary != null;
        boolean that_present_dnsPrimary = other.dnsPrimary != null;
        if (this_present_dnsPrimary || that_present_dnsPrimary) {
            if (!(this_present_dnsPrimary && that_present_dnsPrimary))
                return false;
            if (!this.dnsPrimary.equals(other.dnsPrimary))
                return false;
        }

        boolean this_present_dnsSecondary = this.dnsSecondary != null;
        boolean that_present_dnsSecondary = other.dnsSecondary != null;
        if (this_present_dnsSecondary || that_present_dnsSecondary) {
            if (!(this_present_dnsSecondary && that_present_dnsSecondary))
                return false;
            if (!this.dnsSecondary.equals(other.dnsSecondary))
                return false;
        }

        boolean this_present_macAddresses = this.macAddresses != null;
        boolean that_present_macAddresses = other.macAddresses != null;
        if (this_present_macAddresses || that_present_macAddresses) {
            if (!(this_present_macAddresses && that_present_macAddresses))
                return false;
            if (!this.macAddresses.equals(other.macAddresses))
                return false;
        }

        // Reached only when every field has passed its check.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // The instanceof test is also false for null. A subclass instance passes it and is then
        // compared only on the fields declared here.
        if (o instanceof NetworkInformation) {
            return isSameAs((NetworkInformation) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields are appended in the same order isSameAs checks them; reordering the appends
        // changes every resulting hash value.
        HashCodeBuilder builder = new HashCodeBuilder();
        
        // A presence flag comes before each optional field. A null field contributes only false,
        // while a set field contributes true followed by its value, so absence is itself part of
        // the hash.
        boolean present_version = this.version != null;
        builder.append(present_version);
        if (present_version)
            builder.append(this.version);
        

        // The constant true takes the place of a presence flag for a primitive field, keeping the
        // flag-then-value layout uniform across all fields.
        builder.append(true);
        builder.append(this.primaryNetworkType);

        boolean present_smartConnectInfo = this.smartConnectInfo != null;
        builder.append(present_smartConnectInfo);
        if (present_smartConnectInfo)
            builder.append(this.smartConnectInfo);

        boolean present_ssid = this.ssid != null;
        builder.append(present_ssid);
        if (present_ssid)
            builder.append(this.ssid);

        boolean present_ipv4 = this.ipv4 != null;
        builder.append(present_ipv4);
        if (present_ipv4)
            builder.append(this.ipv4);

        boolean present_ipv6 = this.ipv6 != null;
        builder.append(present_ipv6);
        if (present_ipv6)
            builder.append(this.ipv6);

        boolean present_gateway = this.gateway != null;
        builder.append(present_gateway);
        if (present_gateway)
            builder.append(this.gateway);

        boolean present_dnsPrimary = this.dnsPrimary != null;
        builder.append(present_dnsPrimary);
        if (present_dnsPrimary)
            builder.append(this.dnsPrimary);

        boolean present_dnsSecondary = this.dnsSecondary != null;
        builder.append(present_dnsSecondary);
        if (present_dnsSecondary)
            builder.append(this.dnsSecondary);

        boolean present_macAddresses = this.macAddresses != null;
        builder.append(present_macAddresses);
        if (present_macAddresses)
            builder.append(this.macAddresses);

        return builder.toHashCode();
    }

    @Override
    public String toString() {
        // version, primaryNetworkType and smartConnectInfo are always printed, with the text null
        // for a missing object.
        StringBuffer buf = new StringBuffer("NetworkInformation(");
        
        buf.append("version:");
        if (this.version == null) {
            buf.append("null");
        } else {
            buf.append(this.version);
        }
        
        buf.append(", ");
        buf.append("primaryNetworkType:");
        buf.append(this.primaryNetworkType);
        buf.append(", ");
        buf.append("smartConnectInfo:");
        if (this.smartConnectInfo == null) {
            buf.append("null");
        } else {
            buf.append(this.smartConnectInfo);
        }
        // From ssid onward, a field is printed only when it is set; when it is null, both its
        // label and the separator before it are left out. An instance with only version "1"
        // renders as NetworkInformation(version:1, primaryNetworkType:0, smartConnectInfo:null).
        if (this.ssid != null) {
            buf.append(", ");
            buf.append("ssid:");
            if (this.ssid == null) {
                buf.append("null");
            } else {
                buf.append(this.ssid);
            }
            
        }
        if (this.ipv4 != null) {
            buf.append(", ");
            buf.append("ipv4:");
            if (this.ipv4 == null) {
                buf.append("null");
            } else {
                buf.append(this.ipv4);
            }
            
        }
        if (this.ipv6 != null) {
            buf.append(", ");
            buf.append("ipv6:");
            if (this.ipv6 == null) {
                buf.append("null");
            } else {
                buf.append(this.ipv6);
            }
            
        }
        if (this.gateway != null) {
            buf.append(", ");
            buf.append("gateway:");
            if (this.gateway == null) {
                buf.append("null");
            } else {
                buf.append(this.gateway);
            }
            
        }
        if (this.dnsPrimary != null) {
            buf.append(", ");
            buf.append("dnsPrimary:");
            if (this.dnsPrimary == null) {
                buf.append("null");
            } else {
                buf.append(this.dnsPrimary);
            }
            
        }
        if (this.dnsSecondary != null) {
            buf.append(", ");
            buf.append("dnsSecondary:");
            if (this.dnsSecondary == null) {
                buf.append("null");
            } else {
                buf.append(this.dnsSecondary);
            }
            
        }
        if (this.macAddresses != null) {
            buf.append(", ");
            buf.append("macAddresses:");
            if (this.macAddresses == null) {
                buf.append("null");
            } else {
                buf.append(this.macAddresses);
            }
            
        }
        buf.append(")");

        return buf.toString();
    }
}
