/*
 * Pairs a result code with an optional StorageInfo. Equality compares the code, then compares the
 * nested value through StorageInfo.matches, and hashing and text output follow the same two
 * fields.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class StorageInfoResult
{
  public int resultCode;
  /**
   * When both sides are non-null, matches compares this with StorageInfo.matches, so the version
   * and mount list decide equality.
   */
  public StorageInfo storageInfo;
  
  public boolean matches(StorageInfoResult o)
  {
    if (o == null) {
      return false;
    }
    
    if (this.resultCode != o.resultCode) {
      return false;
    }
    
    boolean this_present_storageInfo = this.storageInfo != null;
    boolean that_present_storageInfo = o.storageInfo != null;
    if ((this_present_storageInfo) || (that_present_storageInfo))
    {
      if ((!this_present_storageInfo) || (!that_present_storageInfo)) {
        return false;
      }
      // Reached only when both sides hold a StorageInfo, so matches is never invoked on null.
      if (!this.storageInfo.matches(o.storageInfo)) {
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
    if ((o instanceof StorageInfoResult)) {
      return matches((StorageInfoResult)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // The true flag marks the always-present int. For example, code 2 with no storage info appends
    // true, 2, false.
    hcb.append(true);
    hcb.append(this.resultCode);
    boolean present_storageInfo = this.storageInfo != null;
    hcb.append(present_storageInfo);
    if (present_storageInfo) {
      hcb.append(this.storageInfo);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    // A nested StorageInfo is printed through its own toString, e.g.
    // StorageInfoResult(resultCode:0, storageInfo:StorageInfo(version:null,
    // storageMountInfo:null)).
    StringBuffer sb = new StringBuffer("StorageInfoResult(");
    
    sb.append("resultCode:");
    sb.append(this.resultCode);
    sb.append(", ");
    
    sb.append("storageInfo:");
    if (this.storageInfo == null) {
      sb.append("null");
    } else {
      sb.append(this.storageInfo);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
