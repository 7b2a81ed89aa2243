/*
 * Pairs an int result code with a nested ConflictDescription, both set directly by callers.
 * fieldsEqual compares the code and then the nested object through that object's own fieldsEqual,
 * and equals passes any TryToResolveConflictResult argument to it. hashCode and toString visit the
 * two fields in the same order.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class TryToResolveConflictResult
{
  public  int                 resultCode;
  /**
   * The nested object is held by reference and is not copied here, so a change made to it through
   * another reference shows up in this result.
   */
  public  ConflictDescription conflictResolution;

  public TryToResolveConflictResult()
  {
  }


  ////////////////////////////////////////////////////////////////////////////
  // Equal and compare
  ////////////////////////////////////////////////////////////////////////////

  public boolean fieldsEqual(TryToResolveConflictResult other)
  {
    if (other == null)
      return false;

    if (this.resultCode != other.resultCode)
      return false;

    boolean conflictResolution_present = (this.conflictResolution != null);
    boolean other_conflictResolution_present = (other.conflictResolution != null);
    if (conflictResolution_present || other_conflictResolution_present)
    {
      // The nested value is compared by calling its fieldsEqual directly, not its equals. Two
      // nulls still count as a match, and a null on one side only gives false.
      if (!  (conflictResolution_present && other_conflictResolution_present &&
              this.conflictResolution.fieldsEqual(other.conflictResolution)) )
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

    if (o instanceof TryToResolveConflictResult)
      return this.fieldsEqual((TryToResolveConflictResult) o);
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean resultCode_present = true;
    builder.append(resultCode_present);
    if (resultCode_present)
      builder.append(this.resultCode);

    boolean conflictResolution_present = (this.conflictResolution != null);
    builder.append(conflictResolution_present);
    // The whole nested object is handed to the builder after its presence flag; its fields are not
    // appended one by one here.
    if (conflictResolution_present)
      builder.append(this.conflictResolution);

    return builder.toHashCode();
  }


  ////////////////////////////////////////////////////////////////////////////
  // Debug/logging methods
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    
    result.append("TryToResolveConflictResult(");

    result.append("resultCode:");
    result.append(this.resultCode);
    result.append(", ");

    result.append("conflictResolution:");
    if (this.conflictResolution == null)
    {
      result.append("null");
    }
    else
    {
      // The nested object is printed through its own toString and wrapped in this result's
      // parentheses.
      result.append(this.conflictResolution);
    }

    result.append(")");
    
    return result.toString();
  }
}
