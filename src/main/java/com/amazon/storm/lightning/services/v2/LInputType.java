package com.amazon.storm.lightning.services.v2;

/**
 * The kind of input an LKeyEvent reports. EV_BTN, a button, is the default and the only kind the
 * client sends.
 */
public enum LInputType {
  EV_BTN(0);

  private final int value;

  private LInputType(int value) {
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
  public static LInputType findByValue(int value) { 
    switch (value) {
      case 0:
        return EV_BTN;
      default:
        return null;
    }
  }
}
