/*
 * Wraps a single string that may be null, giving it value comparison, hashing and printing. Two
 * wrappers are equal when both hold null or both hold equal strings. A wrapper whose value is null
 * is still a non-null object, and isSameAs(null) is false.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class OptionalString {
    public String value;

    /**
     * Performs a deep comparison between this instance and 'other'.
     */
    public boolean isSameAs(OptionalString other) {
        if (other == null) {
            return false;
        }

        boolean this_present_value = this.value != null;
        boolean that_present_value = other.value != null;
        if (this_present_value || that_present_value) {
            // Exactly one null value means the wrappers differ.
            if (!(this_present_value && that_present_value))
                return false;
            if (!this.value.equals(other.value))
                return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof OptionalString) {
            return isSameAs((OptionalString) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        
        // A null value contributes only a false flag; a set value contributes true followed by the
        // string.
        boolean present_value = this.value != null;
        builder.append(present_value);
        if (present_value)
            builder.append(this.value);

        return builder.toHashCode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("OptionalString(");
        
        buf.append("value:");
        if (this.value == null) {
            buf.append("null");
        } else {
            buf.append(this.value);
        }
        buf.append(")");

        return buf.toString();
    }
}
