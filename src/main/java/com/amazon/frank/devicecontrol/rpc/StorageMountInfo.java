/*
 * Holds one storage mount's description in four public fields: a node id, a mount point and two
 * space counts. Callers fill the fields directly after calling the empty constructor. fieldsEqual
 * compares the fields in declaration order and stops at the first mismatch, and equals passes any
 * StorageMountInfo argument to it. hashCode feeds the builder a presence flag and then the value
 * for each field, in the same order. toString prints every field for logs.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class StorageMountInfo
{
  public  String    storageNodeId;
  public  String    mountPoint;
  /**
   * The two counts are primitives that start at 0, so two instances that were never filled have
   * null strings and zero counts, and they compare equal.
   */
  public  long      totalSpace;
  public  long      freeSpace;

  public StorageMountInfo()
  {
  }


  ////////////////////////////////////////////////////////////////////////////
  // Equal and compare
  ////////////////////////////////////////////////////////////////////////////

  public boolean fieldsEqual(StorageMountInfo other)
  {
    if (other == null)
      return false;

    boolean storageNodeId_present = (this.storageNodeId != null);
    boolean other_storageNodeId_present = (other.storageNodeId != null);
    // A null on both sides counts as a match and moves on to the next field. A null on one side
    // only, or two unequal strings, returns false; for example, null against "n1" gives false.
    if (storageNodeId_present || other_storageNodeId_present)
    {
      if (!  (storageNodeId_present && other_storageNodeId_present &&
              this.storageNodeId.equals(other.storageNodeId)) )
      {
        return false;
      }
    }

    boolean mountPoint_present = (this.mountPoint != null);
    boolean other_mountPoint_present = (other.mountPoint != null);
    if (mountPoint_present || other_mountPoint_present)
    {
      if (!  (mountPoint_present && other_mountPoint_present &&
              this.mountPoint.equals(other.mountPoint)) )
      {
        return false;
      }
    }

    if (this.totalSpace != other.totalSpace)
      return false;

    if (this.freeSpace != other.freeSpace)
      return false;

    return true;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null)
      return false;

    if (o instanceof StorageMountInfo)
      return this.fieldsEqual((StorageMountInfo) o);
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean storageNodeId_present = (this.storageNodeId != null);
    // The flag is appended even when it is false, so a null id still adds a fixed step to the hash
    // instead of being skipped.
    builder.append(storageNodeId_present);
    if (storageNodeId_present)
      builder.append(this.storageNodeId);

    boolean mountPoint_present = (this.mountPoint != null);
    builder.append(mountPoint_present);
    if (mountPoint_present)
      builder.append(this.mountPoint);

    // A primitive can never be absent, so this flag is always true and the count is always
    // appended after it.
    boolean totalSpace_present = true;
    builder.append(totalSpace_present);
    if (totalSpace_present)
      builder.append(this.totalSpace);

    boolean freeSpace_present = true;
    builder.append(freeSpace_present);
    if (freeSpace_present)
      builder.append(this.freeSpace);

    return builder.toHashCode();
  }


  ////////////////////////////////////////////////////////////////////////////
  // Debug/logging methods
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    
    // Produces text such as StorageMountInfo(storageNodeId:null, mountPoint:/m, totalSpace:100,
    // freeSpace:40), with null strings written as the word null.
    result.append("StorageMountInfo(");

    result.append("storageNodeId:");
    if (this.storageNodeId == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.storageNodeId);
    }
    result.append(", ");

    result.append("mountPoint:");
    if (this.mountPoint == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.mountPoint);
    }
    result.append(", ");

    result.append("totalSpace:");
    result.append(this.totalSpace);
    result.append(", ");

    result.append("freeSpace:");
    result.append(this.freeSpace);

    result.append(")");
    
    return result.toString();
  }
}
