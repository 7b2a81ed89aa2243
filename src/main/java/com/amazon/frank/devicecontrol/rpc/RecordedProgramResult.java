/*
 * Pairs an integer result code with an optional single RecordedProgram. Equality checks the code
 * and then the program through RecordedProgram.isEqualTo, so that class's flag and null rules
 * decide whether two results match.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class RecordedProgramResult
{
  public int resultCode;
  public RecordedProgram recordedProgram;

  public boolean isEqualTo(RecordedProgramResult otherRecordedProgramResult)
  {
    if (otherRecordedProgramResult == null)
      return false;
    else
    {
      // A code mismatch returns false before the program is examined.
      if (resultCode != otherRecordedProgramResult.resultCode)
        return false;

      boolean hasRecordedProgram= (recordedProgram != null);
      boolean otherHasRecordedProgram= (otherRecordedProgramResult.recordedProgram != null);
      if ( hasRecordedProgram || otherHasRecordedProgram )
      {
        if ( hasRecordedProgram && otherHasRecordedProgram)
        {
          if (!recordedProgram.isEqualTo(otherRecordedProgramResult.recordedProgram))
            return false;
        }
        else
          return false;
      }

      return true;
    }
  }

  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // true is appended as the presence flag for the always-present resultCode. The program then
    // adds its own flag and, when it is non-null, the program itself.
    hcb.append(true);
    hcb.append(resultCode);
    hcb.append((recordedProgram != null));
    if (recordedProgram != null)
      hcb.append(recordedProgram);

    return hcb.toHashCode();
  }

  public boolean equals(Object otherRecordedProgramResult)
  {
    if (otherRecordedProgramResult == null)
      return false;

    if (otherRecordedProgramResult instanceof RecordedProgramResult)
      return isEqualTo((RecordedProgramResult)otherRecordedProgramResult);
    else
      return false;
  }
  
  /**
   * A null program prints as null; otherwise RecordedProgram.toString output is nested inside the
   * parentheses.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordedProgramResult(");

    sb.append("resultCode:");
    sb.append(resultCode);
    sb.append(", ");
    sb.append("recordedProgram:");
    if (recordedProgram == null)
      sb.append("null");
    else
      sb.append(recordedProgram);
    sb.append(")");

    return sb.toString();
  }	
}
