/*
 * Wraps an input event and a control event, either or both of which may be null, with equality,
 * hashing and text output driven by which of them are set. Input events are compared with
 * isEqualTo and control events with deepEquals.
 */
package com.amazon.storm.lightning.services.v2;

public class LEvent extends LBaseObject {
  public LInputEvent lInputEvent;
  public LControlEvent lControlEvent;

  /**
   * For each member, both unset is equal, one unset is unequal, and both set compares the values.
   * The input event is checked first, so a mismatch there returns before the control event is
   * looked at.
   */
  public boolean deepEquals(LEvent that) {
    if (that == null) return false;
    boolean this_present_lInputEvent = this.isSetLInputEvent();
    boolean that_present_lInputEvent = true && that.isSetLInputEvent();
    if (this_present_lInputEvent || that_present_lInputEvent) {
      if (!(this_present_lInputEvent && that_present_lInputEvent)) return false;
      if (!this.lInputEvent.isEqualTo(that.lInputEvent)) return false;
    }

    boolean this_present_lControlEvent = this.isSetLControlEvent();
    boolean that_present_lControlEvent = true && that.isSetLControlEvent();
    if (this_present_lControlEvent || that_present_lControlEvent) {
      if (!(this_present_lControlEvent && that_present_lControlEvent)) return false;
      if (!this.lControlEvent.deepEquals(that.lControlEvent)) return false;
    }

    return true;
  }

  public boolean isSetLControlEvent() {
    return this.lControlEvent != null;
  }

  public boolean isSetLInputEvent() {
    return this.lInputEvent != null;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) return false;
    if (that instanceof LEvent) return this.deepEquals((LEvent) that);
    return false;
  }

  @Override
  public int hashCode() {
    // When both members are set, only the input event's hash is used; with neither set the result
    // is 0.
    if (this.isSetLInputEvent()) return this.lInputEvent.hashCode();
    if (this.isSetLControlEvent()) return this.lControlEvent.hashCode();
    return 0;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("LEvent(");
    boolean first = true;
    // Only members that are set are printed, so an LEvent with neither set prints "LEvent()".
    if (this.isSetLInputEvent()) {
      sb.append("lInputEvent:");
      if (this.lInputEvent == null) sb.append("null"); else sb.append(this.lInputEvent);
      first = false;
    }
    if (this.isSetLControlEvent()) {
      // The separator is added only when the input event was printed first, giving
      // "LEvent(lInputEvent:..., lControlEvent:...)" when both are set.
      if (!first) sb.append(", ");
      sb.append("lControlEvent:");
      if (this.lControlEvent == null) sb.append("null"); else sb.append(this.lControlEvent);
    }
    sb.append(")");
    return sb.toString();
  }
}
