/*
 * Describes one changed record: a payload id, a deleted flag and a RecordedProgram payload, all
 * assigned directly by callers. fieldsEqual checks the id, then the flag, then the payload,
 * returning false at the first mismatch. The payload is matched with its own isEqualTo method.
 * hashCode adds a presence flag and each value in the same order, equals passes any
 * UpdatedRecord_RP argument to fieldsEqual, and toString writes all three fields for logs.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class UpdatedRecord_RP
{
  public  String          payloadId;
  /**
   * A primitive that defaults to false, so a deletion has to be set explicitly by the caller.
   */
  public  boolean         isDeleted;
  public  RecordedProgram payload;

  public UpdatedRecord_RP()
  {
  }


  ////////////////////////////////////////////////////////////////////////////
  // Equal and compare
  ////////////////////////////////////////////////////////////////////////////

  public boolean fieldsEqual(UpdatedRecord_RP other)
  {
    if (other == null)
      return false;

    boolean payloadId_present = (this.payloadId != null);
    boolean other_payloadId_present = (other.payloadId != null);
    // Null ids on both sides match. For example, ids "p1" and "p2" return false at once, and the
    // payloads are never compared.
    if (payloadId_present || other_payloadId_present)
    {
      if (!  (payloadId_present && other_payloadId_present &&
              this.payloadId.equals(other.payloadId)) )
      {
        return false;
      }
    }

    if (this.isDeleted != other.isDeleted)
      return false;

    boolean payload_present = (this.payload != null);
    boolean other_payload_present = (other.payload != null);
    if (payload_present || other_payload_present)
    {
      // The payload is compared through its isEqualTo method, not equals. A null payload matches
      // only another null payload.
      if (!  (payload_present && other_payload_present &&
              this.payload.isEqualTo(other.payload)) )
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null)
      return false;

    if (o instanceof UpdatedRecord_RP)
      return this.fieldsEqual((UpdatedRecord_RP) o);
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();

    // A null id adds only a false flag to the hash, which keeps it apart from an empty-string id.
    boolean payloadId_present = (this.payloadId != null);
    builder.append(payloadId_present);
    if (payloadId_present)
      builder.append(this.payloadId);

    boolean isDeleted_present = true;
    builder.append(isDeleted_present);
    if (isDeleted_present)
      builder.append(this.isDeleted);

    boolean payload_present = (this.payload != null);
    builder.append(payload_present);
    // The payload object goes to the builder whole, and only when it is non-null.
    if (payload_present)
      builder.append(this.payload);

    return builder.toHashCode();
  }


  ////////////////////////////////////////////////////////////////////////////
  // Debug/logging methods
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    
    // Produces text such as UpdatedRecord_RP(payloadId:p1, isDeleted:true, payload:null), with the
    // payload printed through its own toString when it is set.
    result.append("UpdatedRecord_RP(");

    result.append("payloadId:");
    if (this.payloadId == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.payloadId);
    }
    result.append(", ");

    result.append("isDeleted:");
    result.append(this.isDeleted);
    result.append(", ");

    result.append("payload:");
    if (this.payload == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.payload);
    }

    result.append(")");
    
    return result.toString();
  }
}
