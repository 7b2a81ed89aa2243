/*
 * Pairs an integer result code with an optional RecordedProgramList and gives the pair value
 * semantics. isEqualTo checks the code first and then defers to the list's own isEqualTo, while
 * hashCode and toString walk the same two fields in the same order.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class RecordedProgramListResult
{
  public int resultCode;
  public RecordedProgramList recordedProgramList;

  /**
   * A result with a null list equals only another result that has the same code and also a null
   * list.
   */
  public boolean isEqualTo(RecordedProgramListResult otherRecordedProgramListResult)
  {
    if (otherRecordedProgramListResult == null)
      return false;
    else
    {
      if (resultCode != otherRecordedProgramListResult.resultCode)
        return false;

      boolean hasRecordedProgramList= (recordedProgramList != null);
      boolean otherHasRecordedProgramList= (otherRecordedProgramListResult.recordedProgramList != null);
      if ( hasRecordedProgramList || otherHasRecordedProgramList )
      {
        if ( hasRecordedProgramList && otherHasRecordedProgramList)
        {
          if (!recordedProgramList.isEqualTo(otherRecordedProgramListResult.recordedProgramList))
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
    // The leading true marks resultCode as present. This is the same flag-then-value layout used
    // for the list, which contributes only a false flag when it is null.
    hcb.append(true);
    hcb.append(resultCode);
    hcb.append((recordedProgramList != null));
    if (recordedProgramList != null)
      hcb.append(recordedProgramList);

    return hcb.toHashCode();
  }

  public boolean equals(Object otherRecordedProgramListResult)
  {
    if (otherRecordedProgramListResult == null)
      return false;

    if (otherRecordedProgramListResult instanceof RecordedProgramListResult)
      return isEqualTo((RecordedProgramListResult)otherRecordedProgramListResult);
    else
      return false;
  }
  
  /**
   * A null list prints as null; otherwise RecordedProgramList.toString output is nested inside the
   * parentheses.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordedProgramListResult(");

    sb.append("resultCode:");
    sb.append(resultCode);
    sb.append(", ");
    sb.append("recordedProgramList:");
    if (recordedProgramList == null)
      sb.append("null");
    else
      sb.append(recordedProgramList);
    sb.append(")");

    return sb.toString();
  }	
}
