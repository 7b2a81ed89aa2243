/*
 * Lists the kinds of client state change, each bound to a fixed int code from 0 to 2.
 */
package com.amazon.storm.lightning.services.v2;

public enum LClientStateChangeType {
  Unknown(0),
  MouseMode(1),
  SoftRemote(2);

  private final int value;

  private LClientStateChangeType(int value) {
    this.value = value;
  }
}
