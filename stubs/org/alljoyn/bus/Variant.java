// Stand-in for org.alljoyn.bus.Variant (AllJoyn, not served): a value with its bus type signature.
package org.alljoyn.bus;

public class Variant {
  private final Object value;
  private final String signature;

  public Variant(Object value, String signature) {
    this.value = value;
    this.signature = signature;
  }
}
