package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

/**
 * The conflicts a schedule request ran into, as a list of ScheduleRecordingConflictGroup. A null
 * list and an empty list do not match, because only two nulls count as equal.
 */
public class ConflictDescription
{
  public List conflictGroups;
  
  public boolean matches(ConflictDescription o)
  {
    if (o == null) {
      return false;
    }
    
    boolean this_present_conflictGroups = this.conflictGroups != null;
    boolean that_present_conflictGroups = o.conflictGroups != null;
    if ((this_present_conflictGroups) || (that_present_conflictGroups))
    {
      if ((!this_present_conflictGroups) || (!that_present_conflictGroups)) {
        return false;
      }
      if (!this.conflictGroups.equals(o.conflictGroups)) {
        return false;
      }
    }
    return true;
  }
  
  public boolean fieldsEqual(ConflictDescription other)
  {
    return matches(other);
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if ((o instanceof ConflictDescription)) {
      return matches((ConflictDescription)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    boolean present_conflictGroups = this.conflictGroups != null;
    hcb.append(present_conflictGroups);
    if (present_conflictGroups) {
      hcb.append(this.conflictGroups);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("ConflictDescription(");
    
    sb.append("conflictGroups:");
    if (this.conflictGroups == null) {
      sb.append("null");
    } else {
      sb.append(this.conflictGroups);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
