/*
 * Stream interface: doAdd opens it for each sink, and doRemove and failed additions close it.
 */
package com.valreVel.media;

import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusMethod;

@BusInterface (name="org.alljoyn.Stream")
interface StreamInterface {
  // Methods
  @BusMethod
  void Open();
  
  @BusMethod
  void Close();
}
