/*
 * Pairs an integer result code with an optional RecordingInstructionList. isEqualTo checks the
 * code first and then the list through RecordingInstructionList.isEqualTo, while hashCode and
 * toString walk the same two fields in the same order.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class RecordingInstructionListResult
{
  public int resultCode;
  public RecordingInstructionList recordingInstructionList;

  /**
   * For example, codes 0 and 0 with both lists null are equal, while codes 0 and 0 with exactly
   * one list null are not. Differing codes fail before any list is examined.
   */
  public boolean isEqualTo(RecordingInstructionListResult otherRecordingInstructionListResult)
  {
    if (otherRecordingInstructionListResult == null)
      return false;
    else
    {
      if (resultCode != otherRecordingInstructionListResult.resultCode)
        return false;

      boolean hasRecordingInstructionList= (recordingInstructionList != null);
      boolean otherHasRecordingInstructionList= (otherRecordingInstructionListResult.recordingInstructionList != null);
      if ( hasRecordingInstructionList || otherHasRecordingInstructionList )
      {
        if ( hasRecordingInstructionList && otherHasRecordingInstructionList)
        {
          if (!recordingInstructionList.isEqualTo(otherRecordingInstructionListResult.recordingInstructionList))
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
    // true marks resultCode as present. The list then contributes false alone when it is null, or
    // true followed by the list.
    hcb.append(true);
    hcb.append(resultCode);
    hcb.append((recordingInstructionList != null));
    if (recordingInstructionList != null)
      hcb.append(recordingInstructionList);

    return hcb.toHashCode();
  }

  /**
   * Type-checks, then delegates to isEqualTo; null or any other type gives false.
   */
  public boolean equals(Object otherRecordingInstructionListResult)
  {
    if (otherRecordingInstructionListResult == null)
      return false;

    if (otherRecordingInstructionListResult instanceof RecordingInstructionListResult)
      return isEqualTo((RecordingInstructionListResult)otherRecordingInstructionListResult);
    else
      return false;
  }
  
  /**
   * A null list prints as null; otherwise RecordingInstructionList.toString output is nested
   * inside the parentheses.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordingInstructionListResult(");

    sb.append("resultCode:");
    sb.append(resultCode);
    sb.append(", ");
    sb.append("recordingInstructionList:");
    if (recordingInstructionList == null)
      sb.append("null");
    else
      sb.append(recordingInstructionList);
    sb.append(")");

    return sb.toString();
  }
}
