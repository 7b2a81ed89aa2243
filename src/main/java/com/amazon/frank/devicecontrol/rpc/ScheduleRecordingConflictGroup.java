/*
 * Wraps one optional list of conflict items and defines equality, hashing and text output over it.
 * Two groups are equal when both lists are null, or when both are present and List.equals holds.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class ScheduleRecordingConflictGroup
{
  /**
   * Raw List compared with List.equals, which needs the same elements in the same order: [a, b]
   * does not match [b, a], and a null list does not match an empty one.
   */
  public List conflictItems;
  
  public boolean matches(ScheduleRecordingConflictGroup o)
  {
    if (o == null) {
      return false;
    }
    
    boolean this_present_conflictItems = this.conflictItems != null;
    boolean that_present_conflictItems = o.conflictItems != null;
    if ((this_present_conflictItems) || (that_present_conflictItems))
    {
      if ((!this_present_conflictItems) || (!that_present_conflictItems)) {
        return false;
      }
      if (!this.conflictItems.equals(o.conflictItems)) {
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
    if ((o instanceof ScheduleRecordingConflictGroup)) {
      return matches((ScheduleRecordingConflictGroup)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // There are no primitive fields, so no constant true flag comes first. The builder gets the
    // list's presence flag, and then the list only if it is non-null.
    HashCodeBuilder hcb = new HashCodeBuilder();
    boolean present_conflictItems = this.conflictItems != null;
    hcb.append(present_conflictItems);
    if (present_conflictItems) {
      hcb.append(this.conflictItems);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("ScheduleRecordingConflictGroup(");
    
    sb.append("conflictItems:");
    if (this.conflictItems == null) {
      sb.append("null");
    } else {
      // The element text comes from the list's own toString.
      sb.append(this.conflictItems);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
