/*
 * Wraps a version string and a list of recorded programs with value equality, hashing and a text
 * form. equals casts and delegates to isEqualTo, and hashCode covers the same two fields in the
 * same order, each preceded by a presence flag.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class RecordedProgramList
{
  public String version;
  /**
   * Raw List. Comparison relies on List.equals, which checks the sizes and then each element pair
   * in order using the elements' own equals.
   */
  public List recordedPrograms;

  /**
   * Both fields follow the null rule: null on both sides matches, null on one side fails, and
   * otherwise the values are compared. So a null list and an empty list are not equal.
   */
  public boolean isEqualTo(RecordedProgramList otherDeviceRecordingState)
  {
    if (otherDeviceRecordingState == null)
      return false;
    else
    {
      boolean hasVersion= (version != null);
      boolean otherHasVersion= (otherDeviceRecordingState.version != null);
      if ( hasVersion || otherHasVersion )
      {
        if ( hasVersion && otherHasVersion)
        {
          if (!version.equals(otherDeviceRecordingState.version))
            return false;
        }
        else
          return false;
      }

      boolean hasRecordedPrograms= (recordedPrograms != null);
      boolean otherHasRecordedPrograms= (otherDeviceRecordingState.recordedPrograms != null);
      if ( hasRecordedPrograms || otherHasRecordedPrograms )
      {
        if ( hasRecordedPrograms && otherHasRecordedPrograms)
        {
          if (!recordedPrograms.equals(otherDeviceRecordingState.recordedPrograms))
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
    hcb.append((version != null));
    if (version != null)
      hcb.append(version);
    hcb.append((recordedPrograms != null));
    if (recordedPrograms != null)
      hcb.append(recordedPrograms);

    return hcb.toHashCode();
  }

  public boolean equals(Object otherDeviceRecordingState)
  {
    if (otherDeviceRecordingState == null)
      return false;

    if (otherDeviceRecordingState instanceof RecordedProgramList)
      return isEqualTo((RecordedProgramList)otherDeviceRecordingState);
    else
      return false;
  }
  
  /**
   * A null list prints as null. Otherwise the list's own toString is nested inside, and that in
   * turn uses each element's toString.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordedProgramList(");

    sb.append("version:");
    if (version == null)
      sb.append("null");
    else
      sb.append(version);
    sb.append(", ");
    sb.append("recordedPrograms:");
    if (recordedPrograms == null)
      sb.append("null");
    else
      sb.append(recordedPrograms);
    sb.append(")");

    return sb.toString();
  }
}
