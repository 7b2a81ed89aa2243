/*
 * Reports the outcome of a scheduling call as a result code, an instruction id, a list of conflict
 * groups and a recording instruction. matches checks these fields in that order and returns at the
 * first mismatch. equals adds a type check, hashCode feeds the same four fields with presence
 * flags into a HashCodeBuilder, and toString prints them in the same order. Every reference field
 * may be null, and nulls on both sides count as equal.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class ScheduleRecordingResult
{
  public int resultCode;
  public String recordingInstructionId;
  /**
   * Raw List compared with List.equals, so the same groups in a different order do not match.
   */
  public List conflictGroups;
  public RecordingInstruction recordingInstruction;
  
  public boolean matches(ScheduleRecordingResult o)
  {
    if (o == null) {
      return false;
    }
    
    if (this.resultCode != o.resultCode) {
      return false;
    }
    
    // Both ids null passes, exactly one null fails, and otherwise String.equals decides.
    boolean this_present_recordingInstructionId = this.recordingInstructionId != null;
    boolean that_present_recordingInstructionId = o.recordingInstructionId != null;
    if ((this_present_recordingInstructionId) || (that_present_recordingInstructionId))
    {
      if ((!this_present_recordingInstructionId) || (!that_present_recordingInstructionId)) {
        return false;
      }
      if (!this.recordingInstructionId.equals(o.recordingInstructionId)) {
        return false;
      }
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
    
    boolean this_present_recordingInstruction = this.recordingInstruction != null;
    boolean that_present_recordingInstruction = o.recordingInstruction != null;
    // The instruction is compared with isEqualTo rather than equals. That call happens only when
    // both sides are non-null, so it never runs on a null receiver or with a null argument.
    if ((this_present_recordingInstruction) || (that_present_recordingInstruction))
    {
      if ((!this_present_recordingInstruction) || (!that_present_recordingInstruction)) {
        return false;
      }
      if (!this.recordingInstruction.isEqualTo(o.recordingInstruction)) {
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
    if ((o instanceof ScheduleRecordingResult)) {
      return matches((ScheduleRecordingResult)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // true is the presence flag for the int result code, keeping one flag per field. For example,
    // resultCode 0 with three null fields appends true, 0, false, false, false.
    hcb.append(true);
    hcb.append(this.resultCode);
    boolean present_recordingInstructionId = this.recordingInstructionId != null;
    hcb.append(present_recordingInstructionId);
    if (present_recordingInstructionId) {
      hcb.append(this.recordingInstructionId);
    }
    boolean present_conflictGroups = this.conflictGroups != null;
    hcb.append(present_conflictGroups);
    if (present_conflictGroups) {
      hcb.append(this.conflictGroups);
    }
    boolean present_recordingInstruction = this.recordingInstruction != null;
    hcb.append(present_recordingInstruction);
    if (present_recordingInstruction) {
      hcb.append(this.recordingInstruction);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    // Null fields are printed as the word null and the list through its own toString, so all four
    // labels appear in every output.
    StringBuffer sb = new StringBuffer("ScheduleRecordingResult(");
    
    sb.append("resultCode:");
    sb.append(this.resultCode);
    sb.append(", ");
    
    sb.append("recordingInstructionId:");
    if (this.recordingInstructionId == null) {
      sb.append("null");
    } else {
      sb.append(this.recordingInstructionId);
    }
    sb.append(", ");
    
    sb.append("conflictGroups:");
    if (this.conflictGroups == null) {
      sb.append("null");
    } else {
      sb.append(this.conflictGroups);
    }
    sb.append(", ");
    
    sb.append("recordingInstruction:");
    if (this.recordingInstruction == null) {
      sb.append("null");
    } else {
      sb.append(this.recordingInstruction);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
