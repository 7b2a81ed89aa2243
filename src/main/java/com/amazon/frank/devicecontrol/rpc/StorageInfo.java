/*
 * Holds an optional version string and an optional raw list of mount entries, with value equality,
 * hashing and text output. matches compares the version, then the list. equals delegates to
 * matches after a type check. StorageInfoResult also relies on this matches method when it
 * compares its nested value.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class StorageInfo
{
  public String version;
  /**
   * Raw List compared with List.equals, so the entries must match in count, content and order. A
   * null list is not equal to an empty one.
   */
  public List storageMountInfo;
  
  /**
   * Returns false for a null argument. After that, each field passes when both sides are null,
   * fails when exactly one side is null, and otherwise is settled by equals.
   */
  public boolean matches(StorageInfo o)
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
    
    boolean this_present_storageMountInfo = this.storageMountInfo != null;
    boolean that_present_storageMountInfo = o.storageMountInfo != null;
    if ((this_present_storageMountInfo) || (that_present_storageMountInfo))
    {
      if ((!this_present_storageMountInfo) || (!that_present_storageMountInfo)) {
        return false;
      }
      if (!this.storageMountInfo.equals(o.storageMountInfo)) {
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
    if ((o instanceof StorageInfo)) {
      return matches((StorageInfo)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // There is no primitive field, so every appended flag is a real null test: a version "1" with
    // no list appends true, "1", false.
    boolean present_version = this.version != null;
    hcb.append(present_version);
    if (present_version) {
      hcb.append(this.version);
    }
    boolean present_storageMountInfo = this.storageMountInfo != null;
    hcb.append(present_storageMountInfo);
    if (present_storageMountInfo) {
      hcb.append(this.storageMountInfo);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    // Null fields are printed as the word null, and the list through its own toString.
    StringBuffer sb = new StringBuffer("StorageInfo(");
    
    sb.append("version:");
    if (this.version == null) {
      sb.append("null");
    } else {
      sb.append(this.version);
    }
    sb.append(", ");
    
    sb.append("storageMountInfo:");
    if (this.storageMountInfo == null) {
      sb.append("null");
    } else {
      sb.append(this.storageMountInfo);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
