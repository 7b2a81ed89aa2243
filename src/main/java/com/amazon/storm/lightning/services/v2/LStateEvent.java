/*
 * Holds a state event type, a timestamp and an optional integer, with equality and text output
 * that respect whether extraData is set. stateEventType is present when it is non-null, and
 * timestamp is always treated as present. extraData's presence is the flag at index 1 of
 * __isset_vector.
 */
package com.amazon.storm.lightning.services.v2;

public class LStateEvent {
  public LStateEventType stateEventType;
  public long timestamp;
  public int extraData;

  // isset id assignments
  private final static int __EXTRADATA_ISSET_ID = 1;
  /**
   * The isset flags, all false at first. Only index 1, the extraData flag, is read.
   */
  public boolean[] __isset_vector = new boolean[2];

  /**
   * timestamp is always compared. extraData is compared only when both sides flag it, and an event
   * with the flag set never equals one without it.
   */
  public boolean deepEquals(LStateEvent that) {
    if (that == null)
      return false;

    boolean this_present_stateEventType = true && (this.stateEventType != null);
    boolean that_present_stateEventType = true && (that.stateEventType != null);
    if (this_present_stateEventType || that_present_stateEventType) {
      if (!(this_present_stateEventType && that_present_stateEventType))
        return false;
      if (!this.stateEventType.equals(that.stateEventType))
        return false;
    }

    if (this.timestamp != that.timestamp)
      return false;

    boolean this_present_extraData = true && (this.__isset_vector[__EXTRADATA_ISSET_ID]);
    boolean that_present_extraData = true && (that.__isset_vector[__EXTRADATA_ISSET_ID]);
    if (this_present_extraData || that_present_extraData) {
      if (!(this_present_extraData && that_present_extraData))
        return false;
      if (this.extraData != that.extraData)
        return false;
    }

    return true;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LStateEvent)
      return this.deepEquals((LStateEvent)that);
    return false;
  }

  @Override
  public int hashCode() {
    // Every instance gets the same value, which keeps it consistent with equals.
    return 0;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("LStateEvent(");

    sb.append("stateEventType:");
    if (this.stateEventType == null) {
      sb.append("null");
    } else {
      sb.append(this.stateEventType);
    }
    sb.append(", ");
    sb.append("timestamp:");
    sb.append(this.timestamp);
    // extraData is printed only when flagged. Without the flag, the output ends after the
    // timestamp, e.g. "timestamp:5)".
    if (__isset_vector[__EXTRADATA_ISSET_ID]) {
      sb.append(", ");
      sb.append("extraData:");
      sb.append(this.extraData);
    }
    sb.append(")");
    return sb.toString();
  }
}
