/*
 * Port interface of a sink: doAdd reads its capabilities to choose ALAC or raw and calls Connect
 * with the chosen Capability, and SignallingObject handles OwnershipLost by removing the sink.
 */
package com.valreVel.media;

import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusMethod;
import org.alljoyn.bus.annotation.BusProperty;
import org.alljoyn.bus.annotation.BusSignal;

@BusInterface (name="org.alljoyn.Stream.Port")
interface PortInterface {
  // Properties
  @BusProperty
  byte getDirection();

  @BusProperty(signature="a(sa{sv})")
  Capability[] getCapabilities();
  
  // Signals
  @BusSignal (signature="s")
  public void OwnershipLost(String serviceName);

  // Methods
  @BusMethod (signature="so(sa{sv})")
  void Connect(String serviceName, String pathName, Capability config);
}
