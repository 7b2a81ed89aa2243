/*
 * Signal interface through which SignallingObject sends each audio packet with its timestamp in
 * ns.
 */
package com.valreVel.media;

import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusSignal;

@BusInterface (name="org.alljoyn.Stream.Port.AudioSource")
interface AudioSourceInterface {
  @BusSignal (signature="tay")
  public void Data(long timestamp, byte[] data);
}
