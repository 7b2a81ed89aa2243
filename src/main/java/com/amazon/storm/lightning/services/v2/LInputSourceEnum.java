/*
 * Mirrors each LInputSource constant under the same name, holding the matching LInputSource in a
 * private field.
 */
package com.amazon.storm.lightning.services.v2;

public enum LInputSourceEnum { 
  JOYSTICK_1(LInputSource.JOYSTICK_1), JOYSTICK_2(LInputSource.JOYSTICK_2), DPAD(LInputSource.DPAD), TOUCHPAD(LInputSource.TOUCHPAD);

  private LInputSource inputSource;

  private LInputSourceEnum(LInputSource inputSource) {
    this.inputSource = inputSource;
  }
}
