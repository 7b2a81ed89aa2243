/*
 * Pairs a result code with an optional signaling string and gives it value equality, hashing and
 * text output. Two results are equal when the codes match and the strings are both null or equal
 * by String.equals.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class SignalingResult
{
  public int resultCode;
  public String signalingData;
  
  /**
   * Returns false for a null argument or for different codes. A null string matches only another
   * null string.
   */
  public boolean matches(SignalingResult o)
  {
    if (o == null) {
      return false;
    }
    
    if (this.resultCode != o.resultCode) {
      return false;
    }
    
    boolean this_present_signalingData = this.signalingData != null;
    boolean that_present_signalingData = o.signalingData != null;
    if ((this_present_signalingData) || (that_present_signalingData))
    {
      if ((!this_present_signalingData) || (!that_present_signalingData)) {
        return false;
      }
      if (!this.signalingData.equals(o.signalingData)) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if ((o instanceof SignalingResult)) {
      return matches((SignalingResult)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // The constant true is the int's presence flag. For example, code 0 with no data appends true,
    // 0, false, and with data "x" it appends true, 0, true, "x".
    hcb.append(true);
    hcb.append(this.resultCode);
    boolean present_signalingData = this.signalingData != null;
    hcb.append(present_signalingData);
    if (present_signalingData) {
      hcb.append(this.signalingData);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("SignalingResult(");
    
    sb.append("resultCode:");
    sb.append(this.resultCode);
    sb.append(", ");
    
    sb.append("signalingData:");
    // Null data is printed as the word null, e.g. SignalingResult(resultCode:1,
    // signalingData:null).
    if (this.signalingData == null) {
      sb.append("null");
    } else {
      sb.append(this.signalingData);
    }
    sb.append(")");
    
    return sb.toString();
  }
}
