// Stand-in for com.amazon.whisperplay.thrift.HashCodeBuilder (Amazon WhisperPlay SDK, not served):
// builds a hash code from appended values, each step total = total * 37 + hash of the value.
package com.amazon.whisperplay.thrift;

public class HashCodeBuilder {
  private int total = 17;

  public HashCodeBuilder append(boolean value) {
    total = total * 37 + (value ? 0 : 1);
    return this;
  }

  public HashCodeBuilder append(int value) {
    total = total * 37 + value;
    return this;
  }

  public HashCodeBuilder append(long value) {
    total = total * 37 + (int) (value ^ (value >>> 32));
    return this;
  }

  public HashCodeBuilder append(Object value) {
    total = total * 37 + (value == null ? 0 : value.hashCode());
    return this;
  }

  public int toHashCode() {
    return total;
  }
}
