/*
 * Local bus object for one sink: sends audio packets as AudioSource Data signals on the sink's
 * session and receives the sink's signals. Each handler first checks that the message arrived on
 * this sink's session, then records the play state, requests the sink's removal on OwnershipLost,
 * or wakes the emit thread. register sets the emitter, mBus and si that emitAudioData and the
 * handlers use. Each wait pairs a lock with a flag, so a fifo signal or a change to idle that
 * arrives while nobody waits still lets the next wait return at once.
 */
package com.valreVel.media;

import android.util.Log;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.BusObject;
import org.alljoyn.bus.SignalEmitter;
import org.alljoyn.bus.Status;
import org.alljoyn.bus.annotation.BusSignalHandler;

class SignallingObject implements AudioSinkInterface, AudioSourceInterface, BusObject {
  final MagicPlayRenderer renderer;
  
  private AudioSourceInterface mAudioIntf = null;
  private SignalEmitter mEmitter = null;
  
  // waitForPlayStateChange() waits on this lock; mPlayState holds the state reported by the sink
  private Object mPlayStateChangedLock = new Object();
  private volatile boolean mPlayStateChanged = false;
  private AudioDecoder.State mPlayState = AudioDecoder.State.IDLE;

  /**
   * mReadyToEmit keeps a FifoPositionChanged that arrived while no emit thread was waiting.
   */
  private Object mReadyToEmitLock = new Object();
  private volatile boolean mReadyToEmit = false;
  
  private BusAttachment mBus = null;
  private SinkInfo si = null;

  public SignallingObject(MagicPlayRenderer renderer) {
    this.renderer = renderer;
  }

  public Status register(BusAttachment bus, SinkInfo si) {
    Status status = bus.registerBusObject(this, "/org/example/Speaker/Out/Audio");
    if (status != Status.OK) {
      Log.e("MagicPlayRenderer", "registerBusObject error: " + status);
      return status;
    }
    
    status = bus.registerSignalHandlers(this);
    if (status != Status.OK) {
      Log.e("MagicPlayRenderer", "registerSignalHandlers error: " + status);
      return status;
    }

    // Signals go only to the sink's session and are not broadcast.
    mEmitter = new SignalEmitter(this, null, si.sessionId, SignalEmitter.GlobalBroadcast.Off);
    mAudioIntf = mEmitter.getInterface(AudioSourceInterface.class);

    mBus = bus;
    this.si = si;
    
    return status;
  }

  /**
   * Clears mBus, so a second call does nothing.
   */
  public void unregister() {
    if (mBus == null) return;
    mBus.unregisterSignalHandlers(this);
    mBus.unregisterBusObject(this);
    mBus = null;
  }

  /**
   * Failures are logged, not thrown, so the emit thread keeps sending.
   */
  public void emitAudioData(long offset, byte[] data) {
    try {
     mAudioIntf.Data(offset, data);
    }
    catch (Exception ex) {
      Log.e("MagicPlayRenderer", "failed to emit audio data", ex);
    }
  }
  
  
  /**
   * These AudioSinkInterface methods have empty bodies; only the signal handlers below act.
   */
  @Override
  public void Pause(long time) {}

  @Override
  public void Play() {}
  
  @Override
  public int Flush(long time) {
    return 0;
  }
  
  @Override
  public int getFifoSize() {
    return 0;
  }

  @Override
  public int getFifoPosition() {
    return 0;
  }

  /**
   * ownershipLost is set before removal, so doRemove skips Stream.Close and sessionLost does not
   * request a second removal.
   */
  @BusSignalHandler(iface="org.alljoyn.Stream.Port", signal="OwnershipLost")
  public void OwnershipLost(String serviceName) {
    if (mBus.getMessageContext().sessionId == si.sessionId) {
      if (!si.ownershipLost) {
        si.ownershipLost = true;
        renderer.remove(si.rid);
      }
    }
  }
  
  @Override
  @BusSignalHandler(iface="org.alljoyn.Stream.Port.AudioSink", signal="PlayStateChanged")
  public void PlayStateChanged(byte oldState, byte newState) {
    if (mBus.getMessageContext().sessionId == si.sessionId) {
      // track the sink's play state
      switch (newState) {
      // 1, 2 and 0 map to STARTED, PAUSED and IDLE; any other value leaves the state unchanged.
      case 1:
        mPlayState = AudioDecoder.State.STARTED;
        break;
      case 2:
        mPlayState = AudioDecoder.State.PAUSED;
        break;
      case 0:
        mPlayState = AudioDecoder.State.IDLE;
        break;
      }
      synchronized(mPlayStateChangedLock) {
        mPlayStateChangedLock.notify();
        // Kept only for a change to idle, so a wait that starts just after it returns at once.
        // Any other change clears it, so the start of playback does not end the later wait for
        // the sink to finish.
        mPlayStateChanged = mPlayState == AudioDecoder.State.IDLE;
      }
      Log.d("MagicPlayRenderer", "PlayStateChanged oldState=" + oldState + ", newState=" + newState);
    }
  }
  
  @Override
  @BusSignalHandler(iface="org.alljoyn.Stream.Port.AudioSink", signal="FifoPositionChanged")
  public void FifoPositionChanged() {
    if (mBus.getMessageContext().sessionId == si.sessionId) {
      synchronized(mReadyToEmitLock) {
        // wake the emit thread waiting in waitUntilReadyToEmit()
        mReadyToEmitLock.notify();
        mReadyToEmit = true;
      }
    }
  }
  
  /**
   * Consumes a stored wake-up or waits up to ms. It returns true on a timeout as well, so the emit
   * thread re-reads the fifo position at least that often, and false only when interrupted. A ms
   * of 0 waits until notified.
   */
  public boolean waitUntilReadyToEmit(long ms) {
    synchronized(mReadyToEmitLock) {
      if (mReadyToEmit) mReadyToEmit = false;
      else {
        try {
          mReadyToEmitLock.wait(ms);
        } catch (InterruptedException e) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Same pattern for play-state changes; waitForCompletedHandler ignores the result and moves on
   * after the timeout.
   */
  public boolean waitForPlayStateChange(long ms) {
    synchronized(mPlayStateChangedLock) {
      if (mPlayStateChanged) {
        mPlayStateChanged = false;
      }
      else {
        try {
          mPlayStateChangedLock.wait(ms);
        } catch (InterruptedException e) {
          return false;
        }
      }
    }
    return true;
  }
  
  public AudioDecoder.State getPlayState() {
    return mPlayState;
  }

  @Override
  public void Data(long timestamp, byte[] data) {}
}
