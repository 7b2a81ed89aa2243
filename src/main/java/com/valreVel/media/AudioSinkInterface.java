/*
 * Bus interface of a sink's audio port: doAdd reads the fifo size, EmitRunnable calls Play and
 * polls the fifo position, pause and flushSinks call Pause and Flush, and SignallingObject handles
 * both signals.
 */
package com.valreVel.media;

import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusMethod;
import org.alljoyn.bus.annotation.BusProperty;
import org.alljoyn.bus.annotation.BusSignal;

@BusInterface (name="org.alljoyn.Stream.Port.AudioSink")
interface AudioSinkInterface {
// Properties
  @BusProperty
  int getFifoSize();
  
  @BusProperty
  int getFifoPosition();
  
// Signals
  @BusSignal (signature="yy")
  public void PlayStateChanged (byte oldState, byte newState);
  
  @BusSignal
  public void FifoPositionChanged ();
  
// Methods
  @BusMethod
  void Play();
  
  @BusMethod (signature="t")
  void Pause(long time);
  
  @BusMethod (signature="t", replySignature="u")
  int Flush(long time);
}
