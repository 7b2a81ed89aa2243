/*
 * Bus struct of a media type and its named variant parameters, sent to Port.Connect.
 */
package com.valreVel.media;

import java.util.HashMap;

import org.alljoyn.bus.Variant;
import org.alljoyn.bus.annotation.Position;

public class Capability {
  @Position(0)
  public String type;
  
  @Position(1)
  public HashMap<String, Variant> parameters;
}
