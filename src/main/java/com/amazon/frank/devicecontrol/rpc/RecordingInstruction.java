/*
 * Holds an instruction's version, id, post-action list, sync flag, deletion reason number and two
 * metadata objects as public fields, and gives them value equality, hashing and a text form. All
 * three methods walk the same fields in the same order. References count as absent when null. The
 * int deletionReasonNumber counts as absent unless fieldIsSet[1] is true, so setting the number
 * without the flag leaves it invisible to isEqualTo, hashCode and toString. Nested metadata is
 * compared through RecordingMetadata.matches and EPGMetadata.fieldsMatch.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class RecordingInstruction
{
  public String version;
  public String id;
  /**
   * Raw List compared with List.equals, so the same actions in a different order do not match.
   */
  public List postActions;
  public boolean isSynced;
  public int deletionReasonNumber;
  public RecordingMetadata recordingMetadata;
  public EPGMetadata epgMetadata;

  /**
   * Two presence slots, both false at start. Only slot 1 is read here, for deletionReasonNumber;
   * isSynced has no slot because it is always compared.
   */
  public boolean[] fieldIsSet = new boolean[2];

  /**
   * Returns false at the first mismatch. For nullable fields, null on both sides matches and null
   * on exactly one side fails.
   */
  public boolean isEqualTo(RecordingInstruction otherEventRecordingInstruction)
  {
    if (otherEventRecordingInstruction == null)
      return false;
    else
    {
      boolean hasVersion= (version != null);
      boolean otherHasVersion= (otherEventRecordingInstruction.version != null);
      if ( hasVersion || otherHasVersion )
      {
        if ( hasVersion && otherHasVersion)
        {
          if (!version.equals(otherEventRecordingInstruction.version))
            return false;
        }
        else
          return false;
      }

      boolean hasId= (id != null);
      boolean otherHasId= (otherEventRecordingInstruction.id != null);
      if ( hasId || otherHasId )
      {
        if ( hasId && otherHasId)
        {
          if (!id.equals(otherEventRecordingInstruction.id))
            return false;
        }
        else
          return false;
      }

      // isSynced is compared without any flag; a fresh instance holds false.
      if (isSynced != otherEventRecordingInstruction.isSynced)
        return false;

      boolean hasPostActionsList= (postActions != null);
      boolean otherHasPostActionsList= (otherEventRecordingInstruction.postActions != null);
      if ( hasPostActionsList || otherHasPostActionsList )
      {
        if ( hasPostActionsList && otherHasPostActionsList)
        {
          if (!postActions.equals(otherEventRecordingInstruction.postActions))
            return false;
        }
        else
          return false;
      }

      boolean hasRecordingMetadata= (recordingMetadata != null);
      boolean otherHasRecordingMetadata= (otherEventRecordingInstruction.recordingMetadata != null);
      if ( hasRecordingMetadata || otherHasRecordingMetadata )
      {
        if ( hasRecordingMetadata && otherHasRecordingMetadata)
        {
          // matches, not equals, decides whether two RecordingMetadata values count as equal.
          if (!recordingMetadata.matches(otherEventRecordingInstruction.recordingMetadata))
            return false;
        }
        else
          return false;
      }

      boolean hasEpgMetadata= (epgMetadata != null);
      boolean otherHasEpgMetadata= (otherEventRecordingInstruction.epgMetadata != null);
      if ( hasEpgMetadata || otherHasEpgMetadata )
      {
        if ( hasEpgMetadata && otherHasEpgMetadata)
        {
          if (!epgMetadata.fieldsMatch(otherEventRecordingInstruction.epgMetadata))
            return false;
        }
        else
          return false;
      }

      // With fieldIsSet[1] false on both sides, differing numbers such as 3 and 7 still compare
      // equal. With the flag set on only one side, the instructions differ even if both numbers
      // are 0.
      boolean deletionReasonNumberIsSet = fieldIsSet[1];
      boolean otherDeletionReasonNumberIsSet = otherEventRecordingInstruction.fieldIsSet[1];
      if ( deletionReasonNumberIsSet || otherDeletionReasonNumberIsSet )
      {
        if ( deletionReasonNumberIsSet && otherDeletionReasonNumberIsSet)
        {
          if (deletionReasonNumber != otherEventRecordingInstruction.deletionReasonNumber)
            return false;
        }
        else
          return false;
      }

      return true;
    }
  }

  /**
   * Appends each field behind a presence flag, in isEqualTo's order. An unflagged deletion number
   * is left out, so it cannot separate the hashes of instances that isEqualTo treats as equal.
   */
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    hcb.append((version != null));
    if (version != null)
      hcb.append(version);
    hcb.append((id != null));
    if (id != null)
      hcb.append(id);
    hcb.append(true);
    hcb.append(isSynced);
    hcb.append((postActions != null));
    if (postActions != null)
      hcb.append(postActions);
    hcb.append((recordingMetadata != null));
    if (recordingMetadata != null)
      hcb.append(recordingMetadata);
    hcb.append((epgMetadata != null));
    if (epgMetadata != null)
      hcb.append(epgMetadata);
    boolean deletionReasonNumberIsSet = fieldIsSet[1];
    hcb.append(deletionReasonNumberIsSet);
    if (deletionReasonNumberIsSet)
      hcb.append(deletionReasonNumber);
    return hcb.toHashCode();
  }

  /**
   * Type-checks, then delegates to isEqualTo; null or any other type gives false.
   */
  public boolean equals(Object otherEventRecordingInstruction)
  {
    if (otherEventRecordingInstruction == null)
      return false;

    if (otherEventRecordingInstruction instanceof RecordingInstruction)
      return isEqualTo((RecordingInstruction)otherEventRecordingInstruction);
    else
      return false;
  }
  
  /**
   * Every field except deletionReasonNumber is always printed, with null references written as
   * null. The number appears only when fieldIsSet[1] is true.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordingInstruction(");

    sb.append("version:");
    if (version == null)
      sb.append("null");
    else
      sb.append(version);
    sb.append(", ");
    sb.append("id:");
    if (id == null)
      sb.append("null");
    else
      sb.append(id);
    sb.append(", ");
    sb.append("isSynced:");
    sb.append(isSynced);
    sb.append(", ");
    sb.append("postActions:");
    if (postActions == null)
      sb.append("null");
    else
      sb.append(postActions);
    sb.append(", ");
    sb.append("recordingMetadata:");
    if (recordingMetadata == null)
      sb.append("null");
    else
      sb.append(recordingMetadata);
    sb.append(", ");
    sb.append("epgMetadata:");
    if (epgMetadata == null)
      sb.append("null");
    else
      sb.append(epgMetadata);

    if (fieldIsSet[1])
    {
      sb.append(", ");
      sb.append("deletionReasonNumber:");
      sb.append(deletionReasonNumber);
    }
    sb.append(")");
    return sb.toString();
  }
}
