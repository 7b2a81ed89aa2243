/*
 * Sink clock control: doAdd calls SetTime with the current time in ns, then AdjustTime with half
 * the measured round trip.
 */
package com.valreVel.media;

import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusMethod;

@BusInterface (name="org.alljoyn.Stream.Clock")
interface ClockInterface {
  // Methods
  @BusMethod (signature="x")
  void AdjustTime (long offset);

  @BusMethod (signature="t")
  void SetTime (long time);
}
