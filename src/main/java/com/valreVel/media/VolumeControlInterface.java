/*
 * Volume properties of a sink: doAdd reads the range and volume, and the handler thread writes new
 * volumes.
 */
package com.valreVel.media;

import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusProperty;

@BusInterface (name="org.alljoyn.Control.Volume")
interface VolumeControlInterface {
  // Properties
  @BusProperty
  void setVolume(short volume);

  @BusProperty
  short getVolume();
  
  @BusProperty
  VolumeRange getVolumeRange();
}
