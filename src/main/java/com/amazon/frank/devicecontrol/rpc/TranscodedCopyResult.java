/*
 * Pairs an int result code with the path of a file, both set directly by callers. fieldsEqual
 * compares the code and then the path, and equals passes any TranscodedCopyResult argument to it.
 * hashCode and toString visit the same two fields in the same order.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class TranscodedCopyResult
{
  public  int       resultCode;
  public  String    filepath;

  public TranscodedCopyResult()
  {
  }


  ////////////////////////////////////////////////////////////////////////////
  // Equal and compare
  ////////////////////////////////////////////////////////////////////////////

  public boolean fieldsEqual(TranscodedCopyResult other)
  {
    if (other == null)
      return false;

    // The code is compared first, so results with different codes are unequal even when their
    // paths match.
    if (this.resultCode != other.resultCode)
      return false;

    boolean filepath_present = (this.filepath != null);
    boolean other_filepath_present = (other.filepath != null);
    // The paths are compared as exact strings: two nulls match, while null against a set path, or
    // paths that differ in any character, give false.
    if (filepath_present || other_filepath_present)
    {
      if (!  (filepath_present && other_filepath_present &&
              this.filepath.equals(other.filepath)) )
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

    if (o instanceof TranscodedCopyResult)
      return this.fieldsEqual((TranscodedCopyResult) o);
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

    // A null path adds only a false flag, so a result with code 0 and no path hashes differently
    // from one with code 0 and an empty path.
    boolean filepath_present = (this.filepath != null);
    builder.append(filepath_present);
    if (filepath_present)
      builder.append(this.filepath);

    return builder.toHashCode();
  }


  ////////////////////////////////////////////////////////////////////////////
  // Debug/logging methods
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    
    result.append("TranscodedCopyResult(");

    result.append("resultCode:");
    result.append(this.resultCode);
    result.append(", ");

    result.append("filepath:");
    // A missing path prints as the word null, for example TranscodedCopyResult(resultCode:0,
    // filepath:null).
    if (this.filepath == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.filepath);
    }

    result.append(")");
    
    return result.toString();
  }
}
