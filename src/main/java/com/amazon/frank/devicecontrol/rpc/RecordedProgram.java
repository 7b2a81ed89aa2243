/*
 * Holds one recording's attributes as public fields and gives them value semantics: isEqualTo
 * compares them field by field, equals casts and delegates to it, hashCode folds the same fields
 * into a HashCodeBuilder, and toString renders them in a fixed order. Reference fields count as
 * absent when null. transcodedFileSize and isWeakSignalHappenedDuringRecording count as absent
 * unless their slot in fieldIsSet is true, so whoever fills the object must set that flag along
 * with the value. Nested metadata is compared through RecordingMetadata.matches and
 * EPGMetadata.fieldsMatch.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class RecordedProgram
{
  public String version;
  public String id;
  public boolean isWatched;
  public long startTime;
  public long endTime;
  public RecordingMetadata metadata;
  public int status;
  public boolean isMarkedForDelete;
  public EPGMetadata epgMetadata;
  public long fileSize;
  public int transcodeStatus;
  
  public int transcodedFileSize;
  public String externalFileSystemUUID;
  public boolean isWeakSignalHappenedDuringRecording;

  /**
   * Presence flags for primitive fields, which have no null state. All nine slots start false, and
   * this class reads only slot 7 (transcodedFileSize) and slot 8
   * (isWeakSignalHappenedDuringRecording), so those two fields stay unset until a caller flips
   * their flag.
   */
  public boolean[] fieldIsSet = new boolean[9];

  /**
   * Returns false at the first mismatch. Every nullable field follows one rule: null on both sides
   * matches, null on exactly one side fails, and otherwise the values are compared. For example, a
   * version of null against "1" fails, while null against null moves on to id.
   */
  public boolean isEqualTo(RecordedProgram otherRecordedProgram)
  {
    if (otherRecordedProgram == null)
      return false;
    else
    {
      boolean hasVersion= (version != null);
      boolean otherHasVersion= (otherRecordedProgram.version != null);
      if ( hasVersion || otherHasVersion )
      {
        if ( hasVersion && otherHasVersion)
        {
          if (!version.equals(otherRecordedProgram.version))
            return false;
        }
        else
          return false;
      }

      boolean hasId= (id != null);
      boolean otherHasId= (otherRecordedProgram.id != null);
      if ( hasId || otherHasId )
      {
        if ( hasId && otherHasId)
        {
          if (!id.equals(otherRecordedProgram.id))
            return false;
        }
        else
          return false;
      }

      // Primitive fields without a flag are always compared by value; an untouched instance holds
      // false, 0 and 0L here.
      if (isWatched != otherRecordedProgram.isWatched)
        return false;

      if (startTime != otherRecordedProgram.startTime)
        return false;

      if (endTime != otherRecordedProgram.endTime)
        return false;

      if (isMarkedForDelete != otherRecordedProgram.isMarkedForDelete)
        return false;

      if (status != otherRecordedProgram.status)
        return false;

      if (transcodeStatus != otherRecordedProgram.transcodeStatus)
        return false;

      boolean hasRecordingMetadata= (metadata != null);
      boolean otherHasRecordingMetadata= (otherRecordedProgram.metadata != null);
      if ( hasRecordingMetadata || otherHasRecordingMetadata )
      {
        if ( hasRecordingMetadata && otherHasRecordingMetadata)
        {
          // Metadata is compared with matches rather than equals, so RecordingMetadata decides
          // what counts as a match.
          if (!metadata.matches(otherRecordedProgram.metadata))
            return false;
        }
        else
          return false;
      }

      boolean hasEPGMetadata= (epgMetadata != null);
      boolean otherHasEPGMetadata= (otherRecordedProgram.epgMetadata != null);
      if ( hasEPGMetadata || otherHasEPGMetadata )
      {
        if ( hasEPGMetadata && otherHasEPGMetadata)
        {
          // Likewise, EPGMetadata.fieldsMatch decides what counts as equal EPG metadata.
          if (!epgMetadata.fieldsMatch(otherRecordedProgram.epgMetadata))
            return false;
        }
        else
          return false;
      }

      if (fileSize != otherRecordedProgram.fileSize)
        return false;

      // transcodedFileSize counts only when it is flagged. If this side has fieldIsSet[7] true
      // with a size of 0 and the other side has the flag false with a size of 0, the objects
      // differ even though the stored ints match. With both flags false, the ints are ignored.
      boolean transcodedFileSizeIsSet = fieldIsSet[7];
      boolean otherTranscodedFileSizeIsSet = otherRecordedProgram.fieldIsSet[7];
      if ( transcodedFileSizeIsSet || otherTranscodedFileSizeIsSet )
      {
        if ( transcodedFileSizeIsSet && otherTranscodedFileSizeIsSet)
        {
          if (transcodedFileSize != otherRecordedProgram.transcodedFileSize)
            return false;
        }
        else
          return false;
      }

      boolean hasExternalFileSystemUUID= (externalFileSystemUUID != null);
      boolean otherHasExternalFileSystemUUID= (otherRecordedProgram.externalFileSystemUUID != null);
      if ( hasExternalFileSystemUUID || otherHasExternalFileSystemUUID )
      {
        if ( hasExternalFileSystemUUID && otherHasExternalFileSystemUUID)
        {
          if (!externalFileSystemUUID.equals(otherRecordedProgram.externalFileSystemUUID))
            return false;
        }
        else
          return false;
      }

      // The weak-signal boolean follows the same flag rule through fieldIsSet[8].
      boolean isWeakSignalHappenedDuringRecordingIsSet = fieldIsSet[8];
      boolean otherIsWeakSignalHappenedDuringRecordingIsSet = otherRecordedProgram.fieldIsSet[8];
      if ( isWeakSignalHappenedDuringRecordingIsSet || otherIsWeakSignalHappenedDuringRecordingIsSet )
      {
        if ( isWeakSignalHappenedDuringRecordingIsSet && otherIsWeakSignalHappenedDuringRecordingIsSet)
        {
          if (isWeakSignalHappenedDuringRecording != otherRecordedProgram.isWeakSignalHappenedDuringRecording)
            return false;
        }
        else
          return false;
      }

      return true;
    }
  }

  /**
   * Appends a presence flag before each field, in the same order as isEqualTo's checks, and
   * appends the value only when it is present. Fields that are always present get a true flag.
   * Unflagged transcodedFileSize and weak-signal values are left out, just as isEqualTo ignores
   * them.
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
    hcb.append(isWatched);
    hcb.append(true);
    hcb.append(startTime);
    hcb.append(true);
    hcb.append(endTime);
    hcb.append(true);
    hcb.append(isMarkedForDelete);
    hcb.append(true);
    hcb.append(status);
    hcb.append(true);
    hcb.append(transcodeStatus);
    hcb.append((metadata != null));
    if (metadata != null)
      hcb.append(metadata);
    hcb.append((epgMetadata != null));
    if (epgMetadata != null)
      hcb.append(epgMetadata);
    hcb.append(true);
    hcb.append(fileSize);
    boolean transcodedFileSizeIsSet = fieldIsSet[7];
    hcb.append(transcodedFileSizeIsSet);
    if (transcodedFileSizeIsSet)
      hcb.append(transcodedFileSize);
    hcb.append((externalFileSystemUUID != null));
    if (externalFileSystemUUID != null)
      hcb.append(externalFileSystemUUID);
    boolean isWeakSignalHappenedDuringRecordingIsSet = fieldIsSet[8];
    hcb.append(isWeakSignalHappenedDuringRecordingIsSet);
    if (isWeakSignalHappenedDuringRecordingIsSet)
      hcb.append(isWeakSignalHappenedDuringRecording);
    return hcb.toHashCode();
  }

  /**
   * Type-checks, then delegates to isEqualTo, so an instance of a subclass also passes the
   * instanceof test.
   */
  public boolean equals(Object otherRecordedProgram)
  {
    if (otherRecordedProgram == null)
      return false;

    if (otherRecordedProgram instanceof RecordedProgram)
      return isEqualTo((RecordedProgram)otherRecordedProgram);
    else
      return false;
  }
  
  /**
   * Always lists version through fileSize, writing null for absent references. The three optional
   * fields are appended only when present, so an unflagged transcodedFileSize or a null
   * externalFileSystemUUID leaves no entry at all.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordedProgram(");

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
    sb.append("isWatched:");
    sb.append(isWatched);
    sb.append(", ");
    sb.append("startTime:");
    sb.append(startTime);
    sb.append(", ");
    sb.append("endTime:");
    sb.append(endTime);
    sb.append(", ");
    sb.append("isMarkedForDelete:");
    sb.append(isMarkedForDelete);
    sb.append(", ");
    sb.append("status:");
    sb.append(status);
    sb.append(", ");
    sb.append("transcodeStatus:");
    sb.append(transcodeStatus);
    sb.append(", ");
    sb.append("metadata:");
    if (metadata == null)
      sb.append("null");
    else
      sb.append(metadata);
    sb.append(", ");
    sb.append("epgMetadata:");
    if (epgMetadata == null)
      sb.append("null");
    else
      sb.append(epgMetadata);
    sb.append(", ");
    sb.append("fileSize:");
    sb.append(fileSize);

    if (fieldIsSet[7])
    {
      sb.append(", ");
      sb.append("transcodedfileSize:");
      sb.append(transcodedFileSize);
    }
    if (externalFileSystemUUID != null)
    {
      sb.append(", ");
      sb.append("externalFileSystemUUID:");
      if (externalFileSystemUUID == null)
        sb.append("null");
      else
        sb.append(externalFileSystemUUID);
    }
    if (fieldIsSet[8])
    {
      sb.append(", ");
      sb.append("isWeakSignalHappenedDuringRecording:");
      sb.append(isWeakSignalHappenedDuringRecording);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
