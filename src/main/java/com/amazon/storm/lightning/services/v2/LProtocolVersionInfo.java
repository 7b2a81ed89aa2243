/*
 * Holds protocol version numbers and two strings, and compares and prints them by which fields are
 * present. The three ints record presence in __isset_vector at the indexes given by the ISSET_ID
 * constants. The strings count as present when they are non-null. deepEquals and toString both go
 * by that presence, not by the raw values.
 */
package com.amazon.storm.lightning.services.v2;

/**
 * A struct containing information about the version
 * of the Lightning protocol being used.
 */
public class LProtocolVersionInfo {
  public int majorVersion;
  public int minorVersion;
  public int subVersion;
  public String versionString;
  public String queryExtra;

  // isset id assignments
  private final static int __MAJORVERSION_ISSET_ID = 0;
  private final static int __MINORVERSION_ISSET_ID = 1;
  private final static int __SUBVERSION_ISSET_ID = 2;
  /**
   * Starts null. It must be assigned an array of at least three entries before deepEquals or
   * toString runs, because both read indexes 0, 1 and 2 without checking.
   */
  public boolean[] __isset_vector;

  /**
   * Each field is handled the same way: both absent matches, one present and one absent fails, and
   * both present compares the values. Example: if majorVersion is unset on both sides, they count
   * as equal even when one holds 3 and the other 7.
   */
  public boolean deepEquals(LProtocolVersionInfo that) {
    if (that == null)
      return false;

    // The leading true && has no effect; the flag alone decides presence.
    boolean this_present_majorVersion = true && (this.__isset_vector[__MAJORVERSION_ISSET_ID]);
    boolean that_present_majorVersion = true && (that.__isset_vector[__MAJORVERSION_ISSET_ID]);
    if (this_present_majorVersion || that_present_majorVersion) {
      if (!(this_present_majorVersion && that_present_majorVersion))
        return false;
      if (this.majorVersion != that.majorVersion)
        return false;
    }

    boolean this_present_minorVersion = true && (this.__isset_vector[__MINORVERSION_ISSET_ID]);
    boolean that_present_minorVersion = true && (that.__isset_vector[__MINORVERSION_ISSET_ID]);
    if (this_present_minorVersion || that_present_minorVersion) {
      if (!(this_present_minorVersion && that_present_minorVersion))
        return false;
      if (this.minorVersion != that.minorVersion)
        return false;
    }

    boolean this_present_subVersion = true && (this.__isset_vector[__SUBVERSION_ISSET_ID]);
    boolean that_present_subVersion = true && (that.__isset_vector[__SUBVERSION_ISSET_ID]);
    if (this_present_subVersion || that_present_subVersion) {
      if (!(this_present_subVersion && that_present_subVersion))
        return false;
      if (this.subVersion != that.subVersion)
        return false;
    }

    boolean this_present_versionString = true && (this.versionString != null);
    boolean that_present_versionString = true && (that.versionString != null);
    if (this_present_versionString || that_present_versionString) {
      if (!(this_present_versionString && that_present_versionString))
        return false;
      if (!this.versionString.equals(that.versionString))
        return false;
    }

    boolean this_present_queryExtra = true && (this.queryExtra != null);
    boolean that_present_queryExtra = true && (that.queryExtra != null);
    if (this_present_queryExtra || that_present_queryExtra) {
      if (!(this_present_queryExtra && that_present_queryExtra))
        return false;
      if (!this.queryExtra.equals(that.queryExtra))
        return false;
    }

    return true;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LProtocolVersionInfo)
      return this.deepEquals((LProtocolVersionInfo)that);
    return false;
  }

  @Override
  public int hashCode() {
    // Every instance gets the same value, which keeps it consistent with equals.
    return 0;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("LProtocolVersionInfo(");
    // Records whether anything has been appended yet, so ", " goes only between fields. With only
    // minorVersion set to 2, the output is LProtocolVersionInfo(minorVersion:2).
    boolean first = true;

    if (__isset_vector[__MAJORVERSION_ISSET_ID]) {
      sb.append("majorVersion:");
      sb.append(this.majorVersion);
      first = false;
    }
    if (__isset_vector[__MINORVERSION_ISSET_ID]) {
      if (!first) sb.append(", ");
      sb.append("minorVersion:");
      sb.append(this.minorVersion);
      first = false;
    }
    if (__isset_vector[__SUBVERSION_ISSET_ID]) {
      if (!first) sb.append(", ");
      sb.append("subVersion:");
      sb.append(this.subVersion);
      first = false;
    }
    if (this.versionString != null) {
      if (!first) sb.append(", ");
      sb.append("versionString:");
      if (this.versionString == null) {
        sb.append("null");
      } else {
        sb.append(this.versionString);
      }
      first = false;
    }
    if (this.queryExtra != null) {
      if (!first) sb.append(", ");
      sb.append("queryExtra:");
      if (this.queryExtra == null) {
        sb.append("null");
      } else {
        sb.append(this.queryExtra);
      }
    }
    sb.append(")");
    return sb.toString();
  }
}
