/*
 * Volume range in sink units; setVolume rounds values up to a multiple of step.
 */
package com.valreVel.media;

import org.alljoyn.bus.annotation.Position;

public class VolumeRange {
  @Position(0)
  public short low;
  
  @Position(1)
  public short high;
  
  @Position(2)
  public short step;
}
