/*
 * Wraps a version string and a list of recording instructions with value equality, hashing and a
 * text form. equals casts and delegates to isEqualTo, and hashCode covers the same two fields in
 * the same order, each preceded by a presence flag.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class RecordingInstructionList
{
  public String version;
  /**
   * Raw List. Equality goes through List.equals, which compares the sizes and then each element
   * pair in order; for RecordingInstruction elements, that reaches isEqualTo through equals.
   */
  public List recordingInstructions;

  /**
   * A null list and an empty list are not equal: null on one side fails the check, while null on
   * both sides matches. The version follows the same rule.
   */
  public boolean isEqualTo(RecordingInstructionList otherRecordingInstructionList)
  {
    if (otherRecordingInstructionList == null)
      return false;
    else
    {
      boolean hasVersion= (version != null);
      boolean otherHasVersion= (otherRecordingInstructionList.version != null);
      if ( hasVersion || otherHasVersion )
      {
        if ( hasVersion && otherHasVersion)
        {
          if (!version.equals(otherRecordingInstructionList.version))
            return false;
        }
        else
          return false;
      }

      boolean hasDelList= (recordingInstructions != null);
      boolean otherHasDelList= (otherRecordingInstructionList.recordingInstructions != null);
      if ( hasDelList || otherHasDelList )
      {
        if ( hasDelList && otherHasDelList)
        {
          if (!recordingInstructions.equals(otherRecordingInstructionList.recordingInstructions))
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
    // The flag keeps a null list distinct from a present one in the hash input, since a null list
    // appends only false.
    hcb.append((recordingInstructions != null));
    if (recordingInstructions != null)
      hcb.append(recordingInstructions);

    return hcb.toHashCode();
  }

  public boolean equals(Object otherRecordingInstructionList)
  {
    if (otherRecordingInstructionList == null)
      return false;

    if (otherRecordingInstructionList instanceof RecordingInstructionList)
      return isEqualTo((RecordingInstructionList)otherRecordingInstructionList);
    else
      return false;
  }
  
  /**
   * A null list prints as null; otherwise the list's own toString supplies the element text.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordingInstructionList(");

    sb.append("version:");
    if (version == null)
      sb.append("null");
    else
      sb.append(version);
    sb.append(", ");
    sb.append("recordingInstructions:");
    if (recordingInstructions == null)
      sb.append("null");
    else
      sb.append(recordingInstructions);
    sb.append(")");

    return sb.toString();
  }
}
