/*
 * Pairs a result code with an optional recording instruction and gives the pair value semantics.
 * matches compares the two fields, equals checks the type and delegates to matches, hashCode feeds
 * the same fields into a HashCodeBuilder, and toString prints them. A null instruction counts as
 * absent: two absent instructions are equal, but absent against present is not.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class RecordingInstructionResult
{
  public int resultCode;
  public RecordingInstruction recordingInstruction;
  
  /**
   * Returns false for a null argument. Otherwise the result codes must be equal, and the
   * instructions must either both be null or pass isEqualTo.
   */
  public boolean matches(RecordingInstructionResult o)
  {
    if (o == null) {
      return false;
    }
    
    if (this.resultCode != o.resultCode) {
      return false;
    }
    
    boolean this_present_recordingInstruction = this.recordingInstruction != null;
    boolean that_present_recordingInstruction = o.recordingInstruction != null;
    // This block runs only when at least one side has an instruction, and then both must have one.
    // A null on exactly one side therefore returns false before isEqualTo could be called on null.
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
    // instanceof is already false for null, so the check above only returns early. Subclasses also
    // pass here and are compared through matches.
    if ((o instanceof RecordingInstructionResult)) {
      return matches((RecordingInstructionResult)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // The constant true acts as a presence flag for the int, which can never be absent, so every
    // field adds a flag before its value. For the instruction the flag is the real null test, and
    // the value is appended only when it is present.
    hcb.append(true);
    hcb.append(this.resultCode);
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
    // A null instruction is printed as the word null, e.g.
    // RecordingInstructionResult(resultCode:0, recordingInstruction:null).
    StringBuffer sb = new StringBuffer("RecordingInstructionResult(");
    
    sb.append("resultCode:");
    sb.append(this.resultCode);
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
