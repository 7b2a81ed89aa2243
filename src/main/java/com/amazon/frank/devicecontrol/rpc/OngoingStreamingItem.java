/*
 * Describes one active streaming session (session id, live flag, item id, start time, client type
 * and client display name) with value-style comparison, hashing and printing. isSameAs walks the
 * fields in declaration order. It mixes null-aware checks for the three strings with direct checks
 * for the three primitives. equals delegates to isSameAs, and hashCode appends the same fields in
 * the same order. toString always prints all six fields.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class OngoingStreamingItem {
    public String sessionId;
    public boolean isLive;
    public String id;
    public long startTime;
    public int clientType;
    public String clientDisplayName;

    /**
     * Performs a deep comparison between this instance and 'other'.
     */
    public boolean isSameAs(OngoingStreamingItem other) {
        if (other == null) {
            return false;
        }

        boolean this_present_sessionId = this.sessionId != null;
        boolean that_present_sessionId = other.sessionId != null;
        // Both null passes, exactly one null fails, and both set compares by string equality; id
        // and clientDisplayName below follow the same rule.
        if (this_present_sessionId || that_present_sessionId) {
            if (!(this_present_sessionId && that_present_sessionId))
                return false;
            if (!this.sessionId.equals(other.sessionId))
                return false;
        }

        // Primitives are compared directly, so isLive, startTime and clientType take part in every
        // comparison.
        if (!(this.isLive == other.isLive))
            return false;

        boolean this_present_id = this.id != null;
        boolean that_present_id = other.id != null;
        if (this_present_id || that_present_id) {
            if (!(this_present_id && that_present_id))
                return false;
            if (!this.id.equals(other.id))
                return false;
        }

        if (!(this.startTime == other.startTime))
            return false;
        if (!(this.clientType == other.clientType))
            return false;

        boolean this_present_clientDisplayName = this.clientDisplayName != null;
        boolean that_present_clientDisplayName = other.clientDisplayName != null;
        if (this_present_clientDisplayName || that_present_clientDisplayName) {
            if (!(this_present_clientDisplayName && that_present_clientDisplayName))
                return false;
            if (!this.clientDisplayName.equals(other.clientDisplayName))
                return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof OngoingStreamingItem) {
            return isSameAs((OngoingStreamingItem) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        
        boolean present_sessionId = this.sessionId != null;
        builder.append(present_sessionId);
        if (present_sessionId)
            builder.append(this.sessionId);
        

        // A constant true precedes each primitive value, here and for startTime and clientType
        // below, so every field contributes a flag followed by a value.
        builder.append(true);
        builder.append(this.isLive);

        boolean present_id = this.id != null;
        builder.append(present_id);
        if (present_id)
            builder.append(this.id);
        

        builder.append(true);
        builder.append(this.startTime);
        

        builder.append(true);
        builder.append(this.clientType);

        boolean present_clientDisplayName = this.clientDisplayName != null;
        builder.append(present_clientDisplayName);
        if (present_clientDisplayName)
            builder.append(this.clientDisplayName);

        return builder.toHashCode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("OngoingStreamingItem(");
        
        // A fresh instance renders as OngoingStreamingItem(sessionId:null, isLive:false, id:null,
        // startTime:0, clientType:0, clientDisplayName:null).
        buf.append("sessionId:");
        if (this.sessionId == null) {
            buf.append("null");
        } else {
            buf.append(this.sessionId);
        }
        buf.append(", ");
        buf.append("isLive:");
        buf.append(this.isLive);
        buf.append(", ");
        buf.append("id:");
        if (this.id == null) {
            buf.append("null");
        } else {
            buf.append(this.id);
        }
        buf.append(", ");
        buf.append("startTime:");
        buf.append(this.startTime);
        buf.append(", ");
        buf.append("clientType:");
        buf.append(this.clientType);
        buf.append(", ");
        buf.append("clientDisplayName:");
        if (this.clientDisplayName == null) {
            buf.append("null");
        } else {
            buf.append(this.clientDisplayName);
        }
        buf.append(")");

        return buf.toString();
    }
}
