package com.amazon.storm.lightning.services.v2;

/**
 * The kind of an LStateEvent. Each constant carries a fixed integer code.
 */
public enum LStateEventType {
  Unknown(0);

  private final int value;

  private LStateEventType(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static LStateEventType findByValue(int value) { 
    switch (value) {
      case 0:
        return Unknown;
      default:
        return null;
    }
  }
}
