/*
 * Carries a result code, an instruction id, a single conflict description and a recording
 * instruction. The four fields are given value semantics: matches compares them in order and stops
 * at the first mismatch, equals adds a type check, hashCode feeds each field with a presence flag
 * into a HashCodeBuilder, and toString prints them. Nulls on both sides count as equal; a null on
 * one side only makes the objects unequal.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class ScheduleRecordingResult2
{
  public int resultCode;
  public String recordingInstructionId;
  /**
   * Compared through ConflictDescription.matches, and only when both sides hold one.
   */
  public ConflictDescription conflictDescription;
  public RecordingInstruction recordingInstruction;
  
  /**
   * Checks resultCode, then the id, the conflict description and the instruction. A null argument
   * returns false straight away.
   */
  public boolean matches(ScheduleRecordingResult2 o)
  {
    if (o == null) {
      return false;
    }
    
    if (this.resultCode != o.resultCode) {
      return false;
    }
    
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
    
    boolean this_present_conflictDescription = this.conflictDescription != null;
    boolean that_present_conflictDescription = o.conflictDescription != null;
    // Both descriptions must be present or both absent; when both are present, their own matches
    // method decides.
    if ((this_present_conflictDescription) || (that_present_conflictDescription))
    {
      if ((!this_present_conflictDescription) || (!that_present_conflictDescription)) {
        return false;
      }
      if (!this.conflictDescription.matches(o.conflictDescription)) {
        return false;
      }
    }
    
    boolean this_present_recordingInstruction = this.recordingInstruction != null;
    boolean that_present_recordingInstruction = o.recordingInstruction != null;
    // isEqualTo is reached only with two non-null instructions, because the inner check returns
    // first when exactly one is null.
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
    // instanceof also admits subclasses, and these are compared on these four fields only.
    if ((o instanceof ScheduleRecordingResult2)) {
      return matches((ScheduleRecordingResult2)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // For example, resultCode 3, id "r1", no description and no instruction append true, 3, true,
    // "r1", false, false. A present field appends true and then its value.
    hcb.append(true);
    hcb.append(this.resultCode);
    boolean present_recordingInstructionId = this.recordingInstructionId != null;
    hcb.append(present_recordingInstructionId);
    if (present_recordingInstructionId) {
      hcb.append(this.recordingInstructionId);
    }
    boolean present_conflictDescription = this.conflictDescription != null;
    hcb.append(present_conflictDescription);
    if (present_conflictDescription) {
      hcb.append(this.conflictDescription);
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
    // Each reference field prints as null when absent, so the label order stays fixed: resultCode,
    // recordingInstructionId, conflictDescription, recordingInstruction.
    StringBuffer sb = new StringBuffer("ScheduleRecordingResult2(");
    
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
    
    sb.append("conflictDescription:");
    if (this.conflictDescription == null) {
      sb.append("null");
    } else {
      sb.append(this.conflictDescription);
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
