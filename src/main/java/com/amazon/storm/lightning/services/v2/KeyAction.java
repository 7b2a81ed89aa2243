package com.amazon.storm.lightning.services.v2;

/**
 * What a key event does: press, release, or a press followed by its release. LKeyEvent sends
 * ACTION_DOWN_UP unless told otherwise, and carries the value on the wire as an i32.
 */
public enum KeyAction {
  ACTION_DOWN(0),
  ACTION_UP(1),
  ACTION_DOWN_UP(2);

  private final int value;

  private KeyAction(int value) {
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
  public static KeyAction findByValue(int value) { 
    switch (value) {
      case 0:
        return ACTION_DOWN;
      case 1:
        return ACTION_UP;
      case 2:
        return ACTION_DOWN_UP;
      default:
        return null;
    }
  }
}
