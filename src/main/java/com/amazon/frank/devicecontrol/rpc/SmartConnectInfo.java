/*
 * Holds an optional version string and an optional raw map of key/value pairs, with value
 * equality, hashing and text output over both. matches compares the version first and then the
 * map, and returns false at the first difference. A field that is null on both sides counts as
 * equal, and null on one side only counts as unequal.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.Map;

public class SmartConnectInfo
{
  public String version;
  /**
   * Raw Map compared with Map.equals, so insertion order does not matter. A null map does not
   * match an empty one.
   */
  public Map keyValuePairs;
  
  /**
   * Returns false for a null argument. The version is compared with String.equals, so the match is
   * case-sensitive.
   */
  public boolean matches(SmartConnectInfo o)
  {
    if (o == null) {
      return false;
    }
    
    boolean this_present_version = this.version != null;
    boolean that_present_version = o.version != null;
    if ((this_present_version) || (that_present_version))
    {
      if ((!this_present_version) || (!that_present_version)) {
        return false;
      }
      if (!this.version.equals(o.version)) {
        return false;
      }
    }
    
    boolean this_present_keyValuePairs = this.keyValuePairs != null;
    boolean that_present_keyValuePairs = o.keyValuePairs != null;
    if ((this_present_keyValuePairs) || (that_present_keyValuePairs))
    {
      if ((!this_present_keyValuePairs) || (!that_present_keyValuePairs)) {
        return false;
      }
      if (!this.keyValuePairs.equals(o.keyValuePairs)) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if ((o instanceof SmartConnectInfo)) {
      return matches((SmartConnectInfo)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // Both fields are optional, so each one adds its presence flag, and its value only when it is
    // non-null. Two objects with both fields null therefore append false, false.
    boolean present_version = this.version != null;
    hcb.append(present_version);
    if (present_version) {
      hcb.append(this.version);
    }
    boolean present_keyValuePairs = this.keyValuePairs != null;
    hcb.append(present_keyValuePairs);
    if (present_keyValuePairs) {
      hcb.append(this.keyValuePairs);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    // The map is printed through its own toString, so the order of the pairs in the text follows
    // the map's iteration order.
    StringBuffer sb = new StringBuffer("SmartConnectInfo(");
    
    sb.append("version:");
    if (this.version == null) {
      sb.append("null");
    } else {
      sb.append(this.version);
    }
    sb.append(", ");
    
    sb.append("keyValuePairs:");
    if (this.keyValuePairs == null) {
      sb.append("null");
    } else {
      sb.append(this.keyValuePairs);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
