/*
 * Carries one notification (a long time value, a level, a text and a payload string) with
 * value-style comparison, hashing and printing. isSameAs checks each field in declaration order,
 * and equals delegates to it for NotificationInfo arguments. hashCode appends the same fields, in
 * the same order, to a HashCodeBuilder. The three object fields are optional: both null counts as
 * a match, one null does not.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class NotificationInfo {
    /**
     * Primitive, so it always takes part in comparison and hashing, and it is 0 until assigned.
     */
    public long notificationTime;
    public NotificationLevel notificationLevel;
    public String notificationString;
    public String notificationPayload;

    /**
     * Performs a deep comparison between this instance and 'other'.
     */
    public boolean isSameAs(NotificationInfo other) {
        if (other == null) {
            return false;
        }

        // Checked first because it needs no null handling.
        if (!(this.notificationTime == other.notificationTime))
            return false;

        boolean this_present_notificationLevel = this.notificationLevel != null;
        boolean that_present_notificationLevel = other.notificationLevel != null;
        if (this_present_notificationLevel || that_present_notificationLevel) {
            if (!(this_present_notificationLevel && that_present_notificationLevel))
                return false;
            // Enum constants are singletons, so this equals amounts to an identity check.
            if (!this.notificationLevel.equals(other.notificationLevel))
                return false;
        }

        boolean this_present_notificationString = this.notificationString != null;
        boolean that_present_notificationString = other.notificationString != null;
        if (this_present_notificationString || that_present_notificationString) {
            if (!(this_present_notificationString && that_present_notificationString))
                return false;
            if (!this.notificationString.equals(other.notificationString))
                return false;
        }

        boolean this_present_notificationPayload = this.notificationPayload != null;
        boolean that_present_notificationPayload = other.notificationPayload != null;
        if (this_present_notificationPayload || that_present_notificationPayload) {
            if (!(this_present_notificationPayload && that_present_notificationPayload))
                return false;
            if (!this.notificationPayload.equals(other.notificationPayload))
                return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof NotificationInfo) {
            return isSameAs((NotificationInfo) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        

        // The constant true stands in for a presence flag, since a primitive is never absent.
        builder.append(true);
        builder.append(this.notificationTime);

        boolean present_notificationLevel = this.notificationLevel != null;
        builder.append(present_notificationLevel);
        if (present_notificationLevel)
            builder.append(this.notificationLevel.getValue());

        boolean present_notificationString = this.notificationString != null;
        builder.append(present_notificationString);
        if (present_notificationString)
            builder.append(this.notificationString);

        boolean present_notificationPayload = this.notificationPayload != null;
        builder.append(present_notificationPayload);
        if (present_notificationPayload)
            builder.append(this.notificationPayload);

        return builder.toHashCode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("NotificationInfo(");
        
        // All four fields are always printed, with null spelled out for missing objects. A fresh
        // instance renders as NotificationInfo(notificationTime:0, notificationLevel:null,
        // notificationString:null, notificationPayload:null), and a set level prints as its
        // constant name, such as WARN.
        buf.append("notificationTime:");
        buf.append(this.notificationTime);
        buf.append(", ");
        buf.append("notificationLevel:");
        if (this.notificationLevel == null) {
            buf.append("null");
        } else {
            buf.append(this.notificationLevel);
        }
        buf.append(", ");
        buf.append("notificationString:");
        if (this.notificationString == null) {
            buf.append("null");
        } else {
            buf.append(this.notificationString);
        }
        buf.append(", ");
        buf.append("notificationPayload:");
        if (this.notificationPayload == null) {
            buf.append("null");
        } else {
            buf.append(this.notificationPayload);
        }
        buf.append(")");

        return buf.toString();
    }
}
