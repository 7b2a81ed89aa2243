// Stand-in for org.alljoyn.bus.Mutable (AllJoyn, not served): holders for values a bus call hands
// back.
package org.alljoyn.bus;

public class Mutable {

  public static class IntegerValue {
    public int value;

    public IntegerValue() {
    }

    public IntegerValue(int v) {
      value = v;
    }
  }
}
