/*
 * Four input source kinds, each given a fixed integer code from 0 to 3.
 */
package com.amazon.storm.lightning.services.v2;

public enum LInputSource { 
  JOYSTICK_1(0), JOYSTICK_2(1), DPAD(2), TOUCHPAD(3);

  private final int value;

  LInputSource(int value) {
    this.value = value;
  }
}
