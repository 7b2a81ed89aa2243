/*
 * Per-sink state filled in by doAdd: bus proxies and interfaces, the negotiated format and ALAC
 * encoder, volume, fifo size and stream position. timestampLock guards timestamp and bufferOffset
 * together. The play and pause times are in ns, with -1 meaning unset.
 */
package com.valreVel.media;

import org.alljoyn.bus.ProxyBusObject;

class SinkInfo extends SinkEntry {
  public Capability[] capabilities;
  public Capability configuredCapability;
  public VolumeRange volumeRange;
  public short volume;

  public VolumeControlInterface volumeControlIntf;
  public AudioSinkInterface audioSinkIntf;
  public PortInterface portIntf;
  public StreamInterface streamIntf;

  public ProxyBusObject streamProxyObj;
  public ProxyBusObject portProxyObj;

  public int sessionId;
  public String serviceName;
  public SignallingObject signallingObj;
  
  public ALACEncoder alacEncoder;
  
  public int bufferOffset;
  public int fifoSize;
  
  public long timestamp;
  public Object timestampLock = new Object();
  
  public long mRemotePlayTime = -1;
  public long mRemotePauseTime = -1;
  
  public SinkInfo(RendererInfo rid) {
    super(rid);
  }
}
