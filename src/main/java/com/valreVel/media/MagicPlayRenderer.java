/*
 * Streams an AudioDecoder's output to remote audio sinks over AllJoyn sessions. doAdd connects
 * each sink: session, stream, clock sync, format, fifo size, volume and signal object. start,
 * pause, stop and seek then drive one EmitRunnable thread per sink, plus a single monitor thread
 * that releases decoded bytes once every sink has read them. mLock guards play state, emit threads
 * and callbacks, and mEntries guards the sink set; where both are held, mLock is taken first.
 * Blocking bus calls for volume, flushing and waiting for completion run on mHandler's thread.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.ErrorReplyBusException;
import org.alljoyn.bus.Mutable;
import org.alljoyn.bus.SessionListener;
import org.alljoyn.bus.SessionOpts;
import org.alljoyn.bus.Status;
import org.alljoyn.bus.Variant;

public class MagicPlayRenderer extends RendererBase {
/*
 * Renderer that streams decoded audio to MagicPlay sinks over AllJoyn Streams.
 * 
 * Each sink gets its own emit thread. After an initial fill of the sink's fifo, the emit thread
 *  sends more data whenever the sink signals FifoPositionChanged (see SignallingObject).
 * A monitor thread releases decoded data once every sink has consumed it.
 */

  public static final String TYPE = "Array.MagicPlay";
  private static final String TAG = "MagicPlayRenderer";

  /**
   * Media types offered to a sink's Port.Connect: raw PCM by default, ALAC when the sink lists it
   * among its capabilities.
   */
  private static final String MIMETYPE_AUDIO_RAW = "audio/x-raw";
  private static final String MIMETYPE_AUDIO_ALAC = "audio/x-alac";

  /**
   * Packet size in frames for the ALAC encoder, also sent to the sink as FramesPerPacket;
   * EmitRunnable sends packets of the same 16384 frames.
   */
  private static final int FRAMES_PER_PACKET = 16384;
  private static final int ALAC_MAX_ESCAPE_HEADER_BYTES = 8;
  
  /**
   * Lead time in ns (350 ms) added to the current time for the first packet's timestamp in
   * startEmitting and doAdd, and for the shared pause time when several sinks are paused.
   */
  private static final long START_DELAY = 350000000L; // in ns
  private static final long PAUSE_DELAY = 350000000L; // in ns
  
  private RendererInfo mId = new RendererInfo("8600DE91-0B91-4509-B6E7-58DFADA333D3", "", TYPE, null);
  /**
   * Guards mPlayState, mIsInitialized, mCallbacks, the seek fields, mEmitThreads and
   * mMonitorThread.
   */
  final Object mLock = new Object();
  
  /**
   * Message codes for mHandler; WHAT_WAIT_FOR_COMPLETED is package-visible because EmitRunnable
   * posts it once the decoder has completed.
   */
  private static final int WHAT_SET_VOLUME = 1;
  static final int WHAT_WAIT_FOR_COMPLETED = 2;
  private static final int WHAT_FLUSH_SINKS = 3;
  
  private BusAttachment mBus = null;
  /**
   * The renderer's own play state, kept apart from the decoder's; start, pause, stop and
   * onPlaybackCompleted set it to STARTED, PAUSED, STOPPED or COMPLETED.
   */
  AudioDecoder.State mPlayState = AudioDecoder.State.IDLE;
  boolean mIsInitialized = false;
  RendererCallbacks mCallbacks = null;
  private WifiManager.WifiLock mWifiLock = null;
  
  /**
   * Runs mHandlerCallback on mHandlerThread, so blocking bus calls for volume, flushing and
   * completion don't run on the caller's thread.
   */
  Handler mHandler = null;
  private HandlerThread mHandlerThread = null;
  
  private Thread mMonitorThread = null;
  /**
   * One emit thread per sink, keyed by service name; while it is empty nothing is emitting, and
   * startEmitting throws while it is not.
   */
  HashMap<String, Thread> mEmitThreads = new HashMap<String, Thread>();
  
  /**
   * Decoder whose seek hook restarts emission at the new position and whose prepare failure is
   * reported as a completed item.
   */
  AudioDecoder mDecoder = new AudioDecoder() {
    @Override
    protected void onSeek(long position) {
      synchronized(this) {
        // hold the decoder's own lock while the sinks are flushed and restarted
        if (mPlayState == AudioDecoder.State.STARTED) stopEmitting();
        // Pauses and flushes every sink and waits for all of them, so audio queued from the old
        // position is dropped before new packets are sent.
        flushSinks();
        // Seek positions are in µs (seek() multiplies ms by 1000), and startEmitting turns them
        // into ns. Example: a seek to 30,000 ms stores 30,000,000 here, and startEmitting
        // subtracts 30,000,000,000 ns from the play time.
        mLastSeek = position;
        // With no pending seek, getCurrentPositionMicro goes back to computing the position from
        // the sink play time.
        mPendingSeek = -1;
        if (mPlayState == AudioDecoder.State.STARTED) startEmitting();
      }
    }

    @Override
    protected void onPrepareFailed() {
      // As for a finished item: the callbacks see the renderer uninitialized and move on.
      onPlaybackCompleted();
    }
  };
  
  /**
   * Sets the flag under mLock but calls the callback only after releasing it, so the callback can
   * call back into the renderer.
   */
  private PreparedListener mOnPreparedListener = new PreparedListener() {
    @Override
    public void onPrepared(Object sender) {
      RendererCallbacks cb = null;
      synchronized(mLock) {
        mIsInitialized = true;
        cb = mCallbacks;
      }
      if (cb != null) cb.onPrepared();
    }
  };
  
  /**
   * startEmitting returns at once while the decoder is unconfigured, so emission first starts here
   * once the format is known; the size check avoids its IllegalStateException when threads are
   * already running.
   */
  private FormatChangedListener mOnFormatChangedListener = new FormatChangedListener() {
    @Override
    public void onFormatChanged(Object sender, MediaFormat format) {
      synchronized(mLock) {
        if (mEmitThreads.size() == 0) startEmitting();
      }
    }
  };
  
  /**
   * The handler thread is started before the Handler is built on its looper. The Wi-Fi lock is not
   * reference-counted, so a single release() undoes any number of acquire() calls.
   */
  public MagicPlayRenderer(Context ctx, BusAttachment bus) {
    mHandlerThread = new HandlerThread("MagicPlayRenderer");
    mHandlerThread.start();
    
    mHandler = new Handler(mHandlerThread.getLooper(), mHandlerCallback);
    mDecoder.setOnPreparedListener(mOnPreparedListener);
    mDecoder.setOnFormatChangedListener(mOnFormatChangedListener);
    mDecoder.setWakeMode(ctx, PowerManager.SCREEN_DIM_WAKE_LOCK);
    
    WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
    mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
    mWifiLock.setReferenceCounted(false);
    
    mBus = bus;
  }

  /**
   * Preparation is asynchronous; mIsInitialized becomes true only when the prepared listener runs.
   */
  @Override
  public void setDataSource(Context ctx, Uri u) {
    synchronized(mLock) {
      mDecoder.setDataSource(ctx, u);
      mDecoder.prepareAsync();
    }
  }

  @Override
  public RendererInfo getId() {
    synchronized(mLock) {
      return mId;
    }
  }

  @Override
  public void stateChanged(String uid, String watchData) {
    // not implemented for MagicPlay
  }

  @Override
  public void activate(Context ctx, RendererCallbacks cb) {
    Log.d(TAG, "activate");
    synchronized(mLock) {
      mCallbacks = cb;
    }
  }

  @Override
  public void deactivate() {
    Log.d(TAG, "deactivate");
    synchronized(mLock) {
      removeAllSinks();
      mCallbacks = null;
    }
  }
  
  /**
   * Does nothing when already STARTED. From any other state it may start decoding (see the
   * condition below) and calls startEmitting. From PAUSED it instead seeks the decoder to the
   * position measured from the sink clocks and does not call startEmitting here.
   */
  @Override
  public void start() {
    Log.d(TAG, "start");
    synchronized(mLock) {
      if (mPlayState != AudioDecoder.State.STARTED) {
        // resuming from pause: seek the decoder to the current playback position
        if (mPlayState == AudioDecoder.State.PAUSED) {
          // Measured up to the first sink's recorded pause time, or up to now if none was
          // recorded.
          mDecoder.seekToMicro(getCurrentPositionMicro());
        }
        // start decoding, unless the decoder has completed while we were not in the completed state
        if (mDecoder.getState() != AudioDecoder.State.COMPLETED || mPlayState == AudioDecoder.State.COMPLETED) {
          mDecoder.startDecoding();
        }
        if (mPlayState != AudioDecoder.State.PAUSED) {
          startEmitting();
        }
        mPlayState = AudioDecoder.State.STARTED;
      }
    }
  }
  
  /**
   * Gives each sink a fresh timestamp, buffer offset 0 and its own EmitRunnable thread, then
   * starts the monitor. Returns without effect while the decoder is unconfigured or there are no
   * sinks, and throws if emit threads already exist, so callers must stop emission first.
   */
  final void startEmitting() {
    synchronized(mLock) {
      if (!mDecoder.isConfigured()) return;
      if (mEmitThreads.size() != 0) throw new IllegalStateException("already started");
      synchronized(mEntries) {
        if (mEntries.size() == 0) return;
        
        mWifiLock.acquire();
        
        // time (ns) of the first packet, and the sink time at which position 0 would have played
        long systemTime = START_DELAY + System.currentTimeMillis() * 1000 * 1000;
        // Example: a systemTime of T and an mLastSeek of 5,000,000 µs give T − 5,000,000,000 ns,
        // so getCurrentPositionMicro reports 5 s when the first packet's time T arrives.
        long time = systemTime - (mLastSeek != -1 ? mLastSeek * 1000 : 0);
        
        for (String serviceName : mEntries.keySet()) {
          SinkInfo si = (SinkInfo)mEntries.get(serviceName);
          si.mRemotePlayTime = time;
          // -1 means not paused, so the position is measured up to now.
          si.mRemotePauseTime = -1;
          si.timestamp = systemTime;
          si.bufferOffset = 0;

          Thread t = new Thread(new EmitRunnable(this, si));
          mEmitThreads.put(serviceName, t);
          t.start();
        }
      }
      startMonitorThread();
    }
  }
  
  /**
   * At most one monitor thread exists; this does nothing when there are no emit threads or a
   * monitor is already running.
   */
  private void startMonitorThread() {
    synchronized(mLock) {
      // NOTE: this needs to be called when mEmitThreads changes size
      if (mEmitThreads.size() == 0 || mMonitorThread != null) return;
      
      mMonitorThread = new Thread(mMonitorRunnable);
      mMonitorThread.start();
    }
  }
  
  /**
   * Runs while the decoder buffer is active, repeatedly releasing buffer data below the smallest
   * bufferOffset among the sinks.
   */
  Runnable mMonitorRunnable = new Runnable() {
    public void run() {
      
      Log.d(TAG, "MonitorThread start");
      
      Thread t = Thread.currentThread();
      AudioBuffer b = mDecoder.getBuffer();
      
      while (!t.isInterrupted() && b.isActive()) {
        int min = -1, max = -1;
        synchronized(mEntries) {
          for (String serviceName : mEntries.keySet()) {
            SinkInfo si = (SinkInfo)mEntries.get(serviceName);
            int o = 0;
            // EmitRunnable holds this same lock while it advances bufferOffset.
            synchronized(si.timestampLock) {
              o = si.bufferOffset;
            }
            if (min == -1) min = o;
            if (max == -1) max = o;
            // the smallest offset of all sinks; data before it has been sent to every sink
            min = Math.min(min, o);
            max = Math.min(max, o);
          }
        }
        // min stays -1 only when there are no sinks, and then nothing is released. Example:
        // offsets 65536 and 131072 call release(65536), because the slower sink still needs the
        // bytes after that point.
        if (min != -1) b.release(min);
      }
      
      Log.d(TAG, "MonitorThread end");
    }
  };
  
  /**
   * Interrupts and joins the emit thread of each sink in mEntries and removes it from
   * mEmitThreads, then stops the monitor if no emit threads are left.
   */
  final void stopEmitting() {
    synchronized(mLock) {
      mWifiLock.release();
      if (mEmitThreads.size() == 0) return;
      synchronized(mEntries) {
        if (mEntries.size() == 0) return;
        
        
        for (String serviceName : mEntries.keySet()) {
          Thread t = mEmitThreads.get(serviceName);
          if (t != null) {
            t.interrupt();
            
            try {
              // Once the join returns, that thread no longer sends data or moves the sink's
              // offset.
              t.join();
            }
            catch (InterruptedException ex) {
              Log.e(TAG, "join error", ex);
            }
            
            mEmitThreads.remove(serviceName);
          }
        }
      }
      stopMonitorThread();
    }
  }
  
  /**
   * Stops the monitor only once no emit threads remain. The join makes sure the old monitor has
   * ended before mMonitorThread is cleared for a later startMonitorThread.
   */
  private void stopMonitorThread() {
    synchronized(mLock) {
      if (mEmitThreads.size() != 0 || mMonitorThread == null) return;
      
      mMonitorThread.interrupt();

      try {
        mMonitorThread.join();
      }
      catch (InterruptedException ex) {
        Log.e(TAG, "join error", ex);
      }

      mMonitorThread = null;
    }
  }
  
  @Override
  public boolean isPlaying() {
    synchronized(mLock) {
      return mPlayState == AudioDecoder.State.STARTED;
    }
  }
  
  /**
   * If not yet paused, stops emission and sends Pause to each sink on a separate short-lived
   * thread that is not joined, so the caller does not wait on the sinks while holding mLock.
   * Either way the decoder is paused and the state becomes PAUSED.
   */
  @Override
  public void pause() {
    Log.d(TAG, "pause");
    synchronized(mLock) {
      if (mPlayState != AudioDecoder.State.PAUSED) {
        // not paused yet: stop emitting and pause the sinks
        stopEmitting();
        synchronized(mEntries) {
            long time = 0;
            // a single sink pauses immediately; several sinks pause at a common time slightly ahead
            if (mEntries.size() > 1) time = START_DELAY + System.currentTimeMillis() * 1000 * 1000;
            // Example: a single sink gets Pause(0); two sinks both get Pause with the current time
            // in ns plus 350,000,000.
            final long pauseTime = time;
            
            for (String serviceName : mEntries.keySet()) {
                final SinkInfo si = (SinkInfo)mEntries.get(serviceName);
                
                Thread t = new Thread(new Runnable() { 
                    @Override
                    public void run() {
                        try {
                            si.audioSinkIntf.Pause(pauseTime);
                            // Recorded in ns after Pause returns; getCurrentPositionMicro then
                            // measures up to this time instead of now.
                            si.mRemotePauseTime = System.currentTimeMillis() * 1000 *1000;
                        } catch (Exception ex) {
                            Log.e(TAG, "bus error", ex);
                        }
                    }
                });
                t.start();
            }
        }
      }
      
      // we pause the decoder, if it's decoding
      if (mDecoder.isDecoding()) mDecoder.pauseDecoding();
      
      mPlayState = AudioDecoder.State.PAUSED;
    }
  }
  
  /**
   * After emission stops, the sinks are flushed on the handler thread. The decoder is reset and
   * both seek fields are cleared, so playback starts again from position 0, and isInitialized
   * stays false until the decoder is prepared again.
   */
  @Override
  public void stop() {
    Log.d(TAG, "stop");
    synchronized(mLock) {
      if (mPlayState != AudioDecoder.State.STOPPED) {
        // we're not already stopped, so stop emitting, flush the Sink
        stopEmitting();
        
        // do flush in background
        mHandler.sendEmptyMessage(WHAT_FLUSH_SINKS);
              
        if (mDecoder.isDecoding()) mDecoder.stopDecoding();
        mPlayState = AudioDecoder.State.STOPPED;
        
        // reset the decoder
        mDecoder.reset();
        mIsInitialized = false;
        mPendingSeek = -1;
        mLastSeek = -1;
      }
    }
  }
  
  /**
   * Runs on the handler thread. For each sink not already IDLE, waits up to the playing time of
   * its fifo for a play-state change, then stops emission and reports completion. Example: a
   * fifoSize of 1,764,000 at 176,400 bytes per second waits at most 10,000 ms.
   */
  final void waitForCompletedHandler() {
    Log.d(TAG, "waitForCompletedHandler");
    // give each sink up to the length of its fifo to finish playing
    Set<String> keys = mEntries.keySet();
    for (String serviceName : keys) {
      SinkInfo si = (SinkInfo)mEntries.get(serviceName);
      
      if (si.signallingObj.getPlayState() != AudioDecoder.State.IDLE) {
        long ms = (long)((float)si.fifoSize / (float)mDecoder.getBytesPerSecond() * 1000.0f);
        si.signallingObj.waitForPlayStateChange(ms);
      }
    }
    stopEmitting();
    onPlaybackCompleted();
  }
  
  /**
   * Clears the seek state under mLock and calls onCompletion only after releasing it.
   */
  private void onPlaybackCompleted() {
    RendererCallbacks cb = null;
    synchronized(mLock) {
      mPlayState = AudioDecoder.State.COMPLETED;
      mPendingSeek = -1;
      mLastSeek = -1;
      cb = mCallbacks;
    }
    if (cb != null) cb.onCompletion();
  }
  
  @Override
  public void showPhoto(Context ctx, Uri u, ImageCallback cb) {
    // not supported in this renderer
  }

  /**
   * Sends Pause(0) then Flush(0) to every sink, each on its own thread so the sinks are handled in
   * parallel, and joins them all before returning. mEntries stays locked throughout, so the array
   * size matches the sinks iterated.
   */
  final void flushSinks() {
    synchronized(mEntries) {
      Thread[] thi = new Thread[mEntries.size()];
      
      int index = 0;
      for (String serviceName : mEntries.keySet()) {
        final SinkInfo si = (SinkInfo)mEntries.get(serviceName);
        
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              si.audioSinkIntf.Pause(0);
              si.audioSinkIntf.Flush(0);
            } catch (Exception ex) {
              Log.e(TAG, "flush error", ex);
            }
          }
        });
        thi[index] = t;
        t.start();
        ++index;
      }
      
      for (Thread h : thi) {
        try {
          h.join();
        } catch (Exception ex) {
          Log.e(TAG, "join error", ex);
        }
      }
    }
  }

  /**
   * mPendingSeek stays set until onSeek clears it, so getCurrentPosition reports the target
   * position in the meantime. Example: 30,000 ms becomes 30,000,000 µs.
   */
  @Override
  public void seek(long value) {
    synchronized(mLock) {
      // value is in ms, the decoder seeks in µs
      mPendingSeek = value * 1000;
      mDecoder.seekToMicro(mPendingSeek);
    }
  }
  
  /**
   * Target of a seek in progress, in µs, or -1 when there is none.
   */
  long mPendingSeek = -1;
  /**
   * Position of the last completed seek in µs, or -1 when playback starts from 0; stop and
   * completion clear it.
   */
  long mLastSeek = -1;

  @Override
  public boolean isInitialized() {
    synchronized(mLock) {
      return mIsInitialized;
    }
  }

  /**
   * Checked in order: a pending seek wins. Otherwise, while STARTED or PAUSED, the first sink's
   * clock gives (end − mRemotePlayTime) / 1000, where end is the pause time or now. In any other
   * state the result is 0.
   */
  private long getCurrentPositionMicro() {
    synchronized(mLock) {
      if (mPendingSeek != -1) return mPendingSeek;
      
      if (mPlayState == AudioDecoder.State.STARTED || mPlayState == AudioDecoder.State.PAUSED) {
        synchronized(mEntries) {
          // With no sinks this returns mLastSeek, which is -1 if no seek has completed.
          if (mEntries.size() == 0) return mLastSeek;
          
          Set<String> keys = mEntries.keySet();
          Iterator<String> it = keys.iterator();
          SinkInfo si = (SinkInfo)mEntries.get(it.next());
          
          // current time in ns
          long now = System.currentTimeMillis() * 1000 * 1000;
          
          // Example: an mRemotePlayTime of T − 5,000,000,000 ns and a now of T + 2,000,000,000 ns
          // give 7,000,000,000 / 1000 = 7,000,000 µs. Before the play time arrives, the position
          // is 0.
          if (si.mRemotePlayTime < now) {
            long endTimeStamp = si.mRemotePauseTime != -1 ? si.mRemotePauseTime : now; 
            return (endTimeStamp - si.mRemotePlayTime) / 1000;
          }
          else return 0;
        }
      }
      
      return 0;
    }
  }
  
  @Override
  public long getCurrentPosition() {
    synchronized(mLock) {
      long seek = getCurrentPositionMicro();
      return seek / 1000;
    }
  }

  @Override
  public long getDuration() {
    synchronized(mLock) {
      return mDecoder.getDuration();
    }
  }

  public boolean canSeek() {
    return true;
  }

  /**
   * Maps the percentage onto each sink's range, rounded up to a multiple of step and capped at the
   * top. Example: low 0, high 100, step 3 and 50% give 50, then 51; 100% gives 100, then 102,
   * capped to 100. Pending volume messages are dropped first, so only the newest values reach the
   * sinks.
   */
  @Override
  public void setVolume(byte percent) {
    // the volume is sent to the sinks on the handler thread
    synchronized(mEntries) {
      mHandler.removeMessages(WHAT_SET_VOLUME);
      
      for (String serviceName : mEntries.keySet()) {
        SinkInfo si = (SinkInfo)mEntries.get(serviceName);
        
        short delta = (short)(si.volumeRange.high - si.volumeRange.low);
        short val = (short)((percent / 100.0) * delta);
        // round up to the next step, capped at the top of the range
        short q = (short)(val % si.volumeRange.step);
        if (q != 0) {
          val += si.volumeRange.step - q;
          if (val > delta) val = delta;
        }
        si.volume = (short)(val + si.volumeRange.low);
        
        mHandler.sendMessage(mHandler.obtainMessage(WHAT_SET_VOLUME, si));
      }
    }
  }

  /**
   * Converts the first sink's volume back to a percentage, or returns 0 with no sinks. Example:
   * low 0, high 100 and volume 51 give 51.
   */
  @Override
  public byte getVolume() {
    synchronized(mEntries) {
      if (mEntries.size() == 0) return 0;
      Set<String> keys = mEntries.keySet();
      Iterator<String> it = keys.iterator();
      SinkInfo si = (SinkInfo)mEntries.get(it.next());
      
      short delta = (short)(si.volumeRange.high - si.volumeRange.low);
      double v = (double)(si.volume - si.volumeRange.low);
      byte val = (byte)((v / delta) * 100);
      return val;
    }
  }

  @Override
  public boolean supportsMimeType(String mimeType) {
    // accept any audio type
    if (mimeType == null) return false;
    return mimeType.startsWith("audio/");
  }

  @Override
  public boolean isEqAvailable() {
    return false;
  }

  @Override
  public boolean isEqEnabled() {
    return false;
  }

  @Override
  public boolean isVolumeControlSupported() {
    return true;
  }

  public boolean isLocal() {
    return false;
  }
  
  /**
   * Undoes a partial addition: closes the stream if it was opened and leaves the session if one
   * was joined. busError is true only when joinSession failed, and the result carries no entry.
   */
  private AddResult onSinkAddFailed(SinkInfo si, boolean busError) {
    if (si.streamIntf != null) { 
      try {
        si.streamIntf.Close();
      }
      catch (Exception ex1) {
        Log.e(TAG, String.format("AddSinkThread[%s] Stream.Close() error", si.friendlyName), ex1);
      }
    }
    if (si.sessionId != 0) {
      try {
        mBus.leaveSession(si.sessionId);
      }
      catch (Exception ex1) {
        Log.e(TAG, String.format("AddSinkThread[%s] leaveSession error", si.friendlyName), ex1);
      }
    }
    
    Log.d(TAG, String.format("AddSinkThread[%s] failed (sessionError=" + busError + ")", si.serviceName)); 
    return new AddResult(null, busError);
  }
  
  /**
   * Each step blocks on the bus: join the session, set the link timeout, open the stream, sync the
   * sink clock, connect the port in ALAC or raw format, read fifo size and volume, register signal
   * handling, copy the stream position, and start an emit thread if already playing. Any failure
   * after the join goes through onSinkAddFailed.
   */
  @Override
  protected AddResult doAdd(RendererInfo info) throws InterruptedException {
    Thread t = Thread.currentThread();
    
    SinkInfo si = new SinkInfo(info);
    
    SinkSearcher.Service service = (SinkSearcher.Service)info.getData();
    si.friendlyName = service.friendlyName;
    si.serviceName = service.name;

    Log.d(TAG, String.format("AddSinkThread[%s] start", si.friendlyName));
    
    SessionOpts opts = new SessionOpts();
    Mutable.IntegerValue sessionId = new Mutable.IntegerValue();
    Status status = Status.OK;
    // Two attempts, 250 ms apart; status holds the result of the last one.
    for (int i = 0; i < 2; ++i) {
      status = mBus.joinSession(service.name, service.port, sessionId, opts, mSessionListener);
      if (status != Status.OK) {
        // retry once after a short pause
        Thread.sleep(250);
        continue;
      }
      break;
    }
    if (status != Status.OK) {
      Log.e(TAG, String.format("AddSinkThread[%s] joinSession error: " + status, si.friendlyName));
      return onSinkAddFailed(si, true);
    }
    
    // Stored only after a successful join, because onSinkAddFailed leaves the session only when
    // sessionId is non-zero.
    si.sessionId = sessionId.value;
    
    // link timeout of 20 seconds
    Mutable.IntegerValue timeout = new Mutable.IntegerValue(20);
    // A failed link timeout is only logged, and the addition continues.
    if (mBus.setLinkTimeout(sessionId.value, timeout) != Status.OK) {
      Log.e(TAG, String.format("AddSinkThread[%s] setLinkTimeout(%d) failed",
          si.friendlyName, timeout.value));
    }
    
    // request the StreamInterface, and open it
    si.streamProxyObj = mBus.getProxyBusObject(si.serviceName, service.getPath("org.alljoyn.Stream"),
        si.sessionId,
        new Class<?>[] { StreamInterface.class, ClockInterface.class });
    StreamInterface streamIntf = si.streamProxyObj.getInterface(StreamInterface.class);
    try {
      streamIntf.Open();
    }
    catch (Exception ex) {
      // Only an error reply from the sink gets a second chance, with Close and then Open again.
      // Any other exception, or a failure on the retry, fails the addition.
      if (!(ex instanceof ErrorReplyBusException)) {
        Log.e(TAG, String.format("AddSinkThread[%s] Stream.Open() error", si.friendlyName), ex);
        return onSinkAddFailed(si, false);
      }
      try {
        // the sink replied with an error: close the stream and open it again
        streamIntf.Close();
        streamIntf.Open();
      }
      catch (Exception ex1) {
        Log.e(TAG, String.format("AddSinkThread[%s] Stream.Open() error", si.friendlyName), ex1);
        return onSinkAddFailed(si, false);
      }
    }
    // Set only after Open succeeds, so onSinkAddFailed closes only a stream that is open.
    si.streamIntf = streamIntf;
    
    // get the ClockInterface, and call SetTime() to set the clock of the sink
    ClockInterface clockIntf = si.streamProxyObj.getInterface(ClockInterface.class);
    
    // Up to five rounds: SetTime sends the current time in ns, the round trip is measured and half
    // of it kept. The loop stops as soon as that half is below 10 ms; otherwise it sleeps 200 ms.
    // Example: a 14 ms round trip gives an offset of 7,000,000 ns and ends the loop.
    long offset = 0;
    long rtt = 0;
    for (int attempts = 0; attempts < 5; ++attempts) {
      offset = System.currentTimeMillis() * 1000 * 1000;
      
      try {
        clockIntf.SetTime(offset);
      }
      catch (Exception ex) {
        Log.e(TAG, String.format("AddSinkThread[%s] Clock.SetTime() error", si.friendlyName), ex);
        return onSinkAddFailed(si, false);
      }
      
      // we calculate the RTT, and assume half of the RTT is how long the call took to arrive.
      rtt = System.currentTimeMillis() * 1000 * 1000 - offset;
      Log.d(TAG, String.format("AddSinkThread[%s] SetTime took: " + rtt / 1000 / 1000 + "ms", si.friendlyName));
      
      offset = rtt / 2;
      
      if (offset < (10 * 1000 * 1000)) break;
      
      Thread.sleep(200);
    }
    
    // AdjustTime gets the last half round trip, even when all five rounds took 10 ms or more.
    try {
      Log.d(TAG, String.format("AddSinkThread[%s] AdjustTime: " + (offset / 1000 / 1000) + "ms", si.friendlyName));
      clockIntf.AdjustTime(offset);
    }
    catch (Exception ex) {
      Log.e(TAG, String.format("AddSinkThread[%s] Clock.AdjustTime() error", si.friendlyName), ex);
      return onSinkAddFailed(si, false);
    }
    
    // open the Port.AudioSink interface, requesting various sub-interfaces at the same time
    si.portProxyObj = mBus.getProxyBusObject(si.serviceName,
        service.getPath("org.alljoyn.Stream.Port.AudioSink"), si.sessionId,
        new Class<?>[] { PortInterface.class, AudioSinkInterface.class, VolumeControlInterface.class });
    si.volumeControlIntf = si.portProxyObj.getInterface(VolumeControlInterface.class);
    si.audioSinkIntf = si.portProxyObj.getInterface(AudioSinkInterface.class);
    si.portIntf = si.portProxyObj.getInterface(PortInterface.class);
    
    // we try to use ALAC if possible
    String type = MIMETYPE_AUDIO_RAW;
    Capability[] caps = null;
    try {
      // A failed capability read is only logged and leaves the raw format in place.
      caps = si.portIntf.getCapabilities();
    }
    catch (Exception ex) {
      Log.e(TAG, "getCapabilities error", ex);
    }
    if (caps != null) {
      for (Capability cap : caps) {
        if (MIMETYPE_AUDIO_ALAC.equals(cap.type)) {
          type = MIMETYPE_AUDIO_ALAC;
          break;
        }
      }
    }

    // 16-bit little-endian stereo at 44.1 kHz
    Capability cap = new Capability();
    cap.type = type;
    cap.parameters = new HashMap<String, Variant>();
    cap.parameters.put("Channels", new Variant(Byte.valueOf((byte)2), "y"));
    cap.parameters.put("Rate", new Variant(Short.valueOf((short)(0xAC44)), "q"));
    cap.parameters.put("Format", new Variant("s16le", "s"));
    if (MIMETYPE_AUDIO_ALAC.equals(cap.type)) {
      // A non-null alacEncoder makes EmitRunnable compress every packet; the cookie and the frame
      // count are sent with the format for the sink.
      si.alacEncoder = new ALACEncoder();
      si.alacEncoder.initialize(44100, 2, 16, FRAMES_PER_PACKET);
      cap.parameters.put("MagicCookie", new Variant(si.alacEncoder.getMagicCookie(), "ay"));
      cap.parameters.put("FramesPerPacket", new Variant(Integer.valueOf(FRAMES_PER_PACKET), "u"));
    }
    
    try {
      // configuredCapability is recorded only once the sink accepts the format.
      si.portIntf.Connect("", "/", cap);
      si.configuredCapability = cap;
    }
    catch (Exception ex) {
      Log.e(TAG, String.format("AddSinkThread[%s] Port.Connect() error", si.friendlyName), ex);
      return onSinkAddFailed(si, false);
    }
    
    Log.d(TAG, String.format("AddSinkThread[%s] configured for " + cap.type, si.friendlyName));

    try {
      // EmitRunnable compares this with counts of decoded bytes sent, and it is divided by bytes
      // per second to get wait times.
      si.fifoSize = si.audioSinkIntf.getFifoSize();
    }
    catch (Exception ex) {
      Log.e(TAG, String.format("AddSinkThread[%s] getFifoSize() error", si.friendlyName), ex);
      return onSinkAddFailed(si, false);
    }
    
    try {
      si.volumeRange = si.volumeControlIntf.getVolumeRange();
      si.volume = si.volumeControlIntf.getVolume();
    }
    catch (Exception ex) {
      Log.e(TAG, String.format("AddSinkThread[%s] getVolume() error", si.friendlyName), ex);
      return onSinkAddFailed(si, false);
    }
    
    Log.d(TAG, String.format("AddSinkThread[%s] volumeRange(%d,%d,%d) volume=%d", si.friendlyName,
        si.volumeRange.low, si.volumeRange.high, si.volumeRange.step, si.volume));
    
    // the signal receiver
    si.signallingObj = new SignallingObject(this);
    // Must succeed before emission: EmitRunnable emits through this object and waits on its
    // FifoPositionChanged wake-ups.
    status = si.signallingObj.register(mBus, si);
    if (status != Status.OK) {
      Log.e(TAG, String.format("AddSinkThread[%s] SignallingObj.register() error: " + status, si.friendlyName));
      return onSinkAddFailed(si, false);
    }
    
    synchronized(mEntries) {
      // the first sink gets a fresh timestamp, later sinks follow the position of an existing one
      if (mEntries.size() == 0) {
        si.timestamp = System.currentTimeMillis() * 1000 * 1000 + START_DELAY;
        si.mRemotePlayTime = si.timestamp - (mLastSeek != -1 ? mLastSeek * 1000 : 0);
      }
      else {
        Set<String> keys2 = mEntries.keySet(); 
        Iterator<String> it = keys2.iterator();
        SinkInfo si2 = (SinkInfo)mEntries.get(it.next());
        synchronized(si2.timestampLock) {
          // Copying offset, timestamp and play time under the other sink's lock gives a consistent
          // set, so the new sink joins at the same buffer position and clock as the running ones.
          si.bufferOffset = si2.bufferOffset;
          si.timestamp = si2.timestamp;
          si.mRemotePlayTime = si2.mRemotePlayTime;
        }
      }
    }
    
    synchronized(mLock) {
      // already playing: start emitting to the new sink right away
      if (mPlayState == AudioDecoder.State.STARTED && mDecoder.isConfigured()) {
        // The monitor thread is started afterwards in onAdded.
        Thread et = new Thread(new EmitRunnable(this, si));
        mEmitThreads.put(si.serviceName, et);
        et.start();
      }
    }
    
    Log.d(TAG, String.format("AddSinkThread[%s] end", si.friendlyName));
    return new AddResult(si, false);
  }
  
  @Override
  protected void onAdded(RendererInfo info) {
    // start the monitor thread, if it's not yet started
    synchronized(mLock) {
      if (mPlayState == AudioDecoder.State.STARTED && mDecoder.isConfigured()) {
        startMonitorThread();
      }
    }
  }
  
  /**
   * Finds the sink by session id. sessionLost is set only once, which makes doRemove skip
   * Stream.Close and leaveSession. Removal is requested here only when OwnershipLost has not
   * already requested it, so each sink is removed once.
   */
  SessionListener mSessionListener = new SessionListener() {
    public void sessionLost(int sessionId) {
      /*
       * Called when the session to a sink is lost.
       */
      synchronized(mEntries) {
        Set<String> keys = mEntries.keySet();
        for (String friendlyName : keys) {
          SinkInfo si = (SinkInfo)mEntries.get(friendlyName);
          if (si.sessionId == sessionId) {
            if (!si.sessionLost) {
              si.sessionLost = true;
              // if we have NOT already received an OwnershipLost signal, we will have to remove
              //  the sink here
              if (!si.ownershipLost) remove(si.rid);
            }
            break;
          }
        }
      }
    }
  };
  
  /**
   * Order matters: stop and join the emit thread so nothing emits on the session being torn down,
   * unregister the signal object, close the stream only if neither session nor ownership was lost,
   * then leave the session unless it was lost.
   */
  @Override
  protected void doRemove(RendererInfo info, SinkEntry entry) {
    SinkInfo si = (SinkInfo)entry;
    Log.d(TAG, String.format("RemoveSinkThread[%s] start", si.friendlyName));
        
    synchronized(mLock) {
      // kill the emitting Thread
      Thread et = mEmitThreads.get(si.serviceName);
      if (et != null) {
        et.interrupt();
        try {
          et.join();
        }
        catch (InterruptedException ex) {
          Log.e(TAG, String.format("RemoveSinkThread[%s] emit thread join error", si.friendlyName), ex);
        }
        mEmitThreads.remove(si.serviceName);
      }
    }

    // unregister the signal handler
    if (si.signallingObj != null) {
      try {
        si.signallingObj.unregister();
      }
      catch (Exception ex) {
        Log.e(TAG, String.format("RemoveSinkThread[%s] SignallingObj.unregister() error", si.friendlyName), ex);
      }
    }

    // close the Stream, unless the session or the ownership of the port has been lost
    if (!si.sessionLost && !si.ownershipLost) {
      if (si.streamIntf != null) {
        try {
          si.streamIntf.Close();
        }
        catch (Exception ex) {
          Log.e(TAG, String.format("RemoveSinkThread[%s] Stream.Close() error", si.friendlyName), ex);
        }
      }
    }
    
    if (!si.sessionLost) {
      if (si.sessionId != 0) {
        try {
          mBus.leaveSession(si.sessionId);
        }
        catch (Exception ex) {
          Log.e(TAG, String.format("RemoveSinkThread[%s] leaveSession error", si.friendlyName), ex);
        }
      }
    }
    
    Log.d(TAG, String.format("RemoveSinkThread[%s] end", si.friendlyName));
  }

  @Override
  protected void onRemoved(RendererInfo info) {
    // stop the monitor thread, if no emit threads are left
    synchronized(mLock) {
      stopMonitorThread();
    }
  }

  /**
   * Unknown codes return false. After a completion wait, any further queued completion messages
   * are dropped, because each emit thread that sees the decoder completed posts one.
   */
  private Handler.Callback mHandlerCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
      case WHAT_SET_VOLUME:
        try {
          SinkInfo si = (SinkInfo)msg.obj;
          Log.d(TAG, String.format("Sink[%s] setVolume: %d", si.friendlyName, si.volume));
          si.volumeControlIntf.setVolume(si.volume);
        }
        catch (Exception ex) {
          Log.e(TAG, "setVolume error", ex);
        }
        return true;
      case WHAT_WAIT_FOR_COMPLETED:
        waitForCompletedHandler();
        mHandler.removeMessages(WHAT_WAIT_FOR_COMPLETED);
        return true;
      case WHAT_FLUSH_SINKS:
        flushSinks();
        return true;
      }
      return false;
    }
  };

}
