/*
 * Pairs an int result code with an untyped list of server certificates, both set directly by
 * callers. fieldsEqual checks the code first and the list second, and equals passes any
 * StreamingCertificatesResult argument to it. hashCode and toString visit the same two fields in
 * that same order, so all three methods agree on which fields count.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class StreamingCertificatesResult
{
  public  int       resultCode;
  /**
   * This is a raw List, so nothing here checks the element type. Comparing and printing the list
   * rely on its own equals and toString.
   */
  public  List      serverCertificates;

  public StreamingCertificatesResult()
  {
  }


  ////////////////////////////////////////////////////////////////////////////
  // Equal and compare
  ////////////////////////////////////////////////////////////////////////////

  public boolean fieldsEqual(StreamingCertificatesResult other)
  {
    if (other == null)
      return false;

    if (this.resultCode != other.resultCode)
      return false;

    boolean serverCertificates_present = (this.serverCertificates != null);
    boolean other_serverCertificates_present = (other.serverCertificates != null);
    // Two null lists match. For two non-null lists, List.equals compares size and then elements in
    // order, so [a, b] and [b, a] are unequal.
    if (serverCertificates_present || other_serverCertificates_present)
    {
      if (!  (serverCertificates_present && other_serverCertificates_present &&
              this.serverCertificates.equals(other.serverCertificates)) )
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

    if (o instanceof StreamingCertificatesResult)
      return this.fieldsEqual((StreamingCertificatesResult) o);
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();

    // The int code is always present, so its flag and value always go into the hash ahead of the
    // list's flag.
    boolean resultCode_present = true;
    builder.append(resultCode_present);
    if (resultCode_present)
      builder.append(this.resultCode);

    boolean serverCertificates_present = (this.serverCertificates != null);
    builder.append(serverCertificates_present);
    if (serverCertificates_present)
      builder.append(this.serverCertificates);

    return builder.toHashCode();
  }


  ////////////////////////////////////////////////////////////////////////////
  // Debug/logging methods
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    
    result.append("StreamingCertificatesResult(");

    result.append("resultCode:");
    result.append(this.resultCode);
    result.append(", ");

    result.append("serverCertificates:");
    if (this.serverCertificates == null)
    {
      result.append("null");
    }
    else
    {
      // The list prints through its own toString, so each element appears as its own toString
      // returns it.
      result.append(this.serverCertificates);
    }

    result.append(")");
    
    return result.toString();
  }
}
