package com.valreVel.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a source to 16-bit PCM in an AudioBuffer, on its own thread.
 * Decoding stays at most MAX_BUFFERED_SECONDS ahead of the data the readers have released.
 */
class AudioDecoder {

  public enum State {
    IDLE, STARTED, PAUSED, STOPPED, COMPLETED
  }

  private static final String TAG = "AudioDecoder";
  private static final int MAX_BUFFERED_SECONDS = 10;
  private static final long TIMEOUT_US = 10000;

  private final Object mDecoderLock = new Object();
  private final AudioBuffer mBuffer = new AudioBuffer();
  private volatile State mState = State.IDLE;
  private volatile boolean mDecoding = false;

  private Context mContext;
  private Uri mUri;
  private MediaExtractor mExtractor;
  private MediaCodec mCodec;
  private volatile MediaFormat mOutputFormat;
  private long mDurationUs = 0;
  private long mSeekRequestUs = -1;
  private boolean mInputDone = false;

  private Thread mThread;
  private PowerManager.WakeLock mWakeLock;
  private PreparedListener mPreparedListener;
  private FormatChangedListener mFormatChangedListener;

  public void setOnPreparedListener(PreparedListener listener) {
    mPreparedListener = listener;
  }

  public void setOnFormatChangedListener(FormatChangedListener listener) {
    mFormatChangedListener = listener;
  }

  /**
   * Like MediaPlayer.setWakeMode: the lock is held while decoding.
   */
  public void setWakeMode(Context ctx, int mode) {
    PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, TAG);
    mWakeLock.setReferenceCounted(false);
  }

  public void setDataSource(Context ctx, Uri u) {
    mContext = ctx;
    mUri = u;
  }

  /**
   * Opens the source and the decoder on a new thread, then calls the PreparedListener, or
   * onPrepareFailed if that fails.
   */
  public void prepareAsync() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          MediaExtractor extractor = new MediaExtractor();
          extractor.setDataSource(mContext, mUri, null);
          for (int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
              extractor.selectTrack(i);
              MediaCodec codec = MediaCodec.createDecoderByType(mime);
              codec.configure(format, null, null, 0);
              codec.start();
              synchronized(mDecoderLock) {
                mExtractor = extractor;
                mCodec = codec;
                mDurationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                mInputDone = false;
              }
              if (mPreparedListener != null) mPreparedListener.onPrepared(AudioDecoder.this);
              return;
            }
          }
          Log.e(TAG, "no audio track in " + mUri);
          extractor.release();
        } catch (Exception ex) {
          Log.e(TAG, "prepare error", ex);
        }
        onPrepareFailed();
      }
    }).start();
  }

  public State getState() {
    return mState;
  }

  public AudioBuffer getBuffer() {
    return mBuffer;
  }

  /**
   * True once the decoder has reported its output format.
   */
  public boolean isConfigured() {
    return mOutputFormat != null;
  }

  public boolean isDecoding() {
    return mDecoding;
  }

  public int getBytesPerFrame() {
    return mOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
  }

  public int getBytesPerSecond() {
    return mOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * getBytesPerFrame();
  }

  /**
   * In ms.
   */
  public long getDuration() {
    synchronized(mDecoderLock) {
      return mDurationUs / 1000;
    }
  }

  public void startDecoding() {
    synchronized(mDecoderLock) {
      mState = State.STARTED;
      mDecoding = true;
      mBuffer.setActive(true);
      if (mWakeLock != null) mWakeLock.acquire();
      if (mThread == null) {
        mThread = new Thread(mDecodeRunnable, TAG);
        mThread.start();
      }
      mDecoderLock.notifyAll();
    }
  }

  public void pauseDecoding() {
    synchronized(mDecoderLock) {
      mState = State.PAUSED;
      mDecoding = false;
      if (mWakeLock != null) mWakeLock.release();
    }
  }

  public void stopDecoding() {
    synchronized(mDecoderLock) {
      mState = State.STOPPED;
      mDecoding = false;
      if (mWakeLock != null) mWakeLock.release();
    }
    stopThread();
  }

  /**
   * Stops decoding, frees the source and the decoder and empties the buffer.
   */
  public void reset() {
    stopThread();
    synchronized(mDecoderLock) {
      mDecoding = false;
      if (mCodec != null) {
        try {
          mCodec.stop();
        } catch (Exception ex) {
          Log.e(TAG, "codec stop error", ex);
        }
        mCodec.release();
        mCodec = null;
      }
      if (mExtractor != null) {
        mExtractor.release();
        mExtractor = null;
      }
      mOutputFormat = null;
      mSeekRequestUs = -1;
      mDurationUs = 0;
      mState = State.IDLE;
      if (mWakeLock != null) mWakeLock.release();
    }
    mBuffer.clear();
    mBuffer.setActive(false);
  }

  /**
   * The seek is done on the decoding thread, or at once when no thread runs; onSeek follows it.
   */
  public void seekToMicro(long position) {
    boolean now;
    synchronized(mDecoderLock) {
      mSeekRequestUs = position;
      mDecoderLock.notifyAll();
      now = mThread == null;
    }
    if (now) doPendingSeek();
  }

  /**
   * Called after a seek, once the buffer holds no data from before it.
   */
  protected void onSeek(long position) {
  }

  /**
   * Called on the preparing thread when the source can't be opened or has no audio track.
   */
  protected void onPrepareFailed() {
  }

  private void stopThread() {
    Thread t;
    synchronized(mDecoderLock) {
      t = mThread;
      mThread = null;
      mDecoderLock.notifyAll();
    }
    if (t != null) {
      t.interrupt();
      // Bounded, because the thread may be waiting for a lock the caller holds (in onSeek or the
      // format listener).
      try {
        t.join(1000);
      } catch (InterruptedException ex) {
        Log.e(TAG, "join error", ex);
      }
    }
  }

  private void doPendingSeek() {
    long position;
    synchronized(mDecoderLock) {
      position = mSeekRequestUs;
      if (position == -1 || mCodec == null) return;
      mSeekRequestUs = -1;
      mExtractor.seekTo(position, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      mCodec.flush();
      mInputDone = false;
      if (mState == State.COMPLETED) mState = mDecoding ? State.STARTED : State.PAUSED;
    }
    mBuffer.clear();
    onSeek(position);
  }

  private final Runnable mDecodeRunnable = new Runnable() {
    @Override
    public void run() {
      Thread t = Thread.currentThread();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      byte[] chunk = new byte[0];
      try {
        while (!t.isInterrupted()) {
          doPendingSeek();
          synchronized(mDecoderLock) {
            // wait while paused, completed or when enough is buffered
            if (!mDecoding || mState == State.COMPLETED || mSeekRequestUs != -1 || mCodec == null
                || (mOutputFormat != null && mBuffer.size() > getBytesPerSecond() * MAX_BUFFERED_SECONDS)) {
              if (mSeekRequestUs == -1) mDecoderLock.wait(100);
              continue;
            }
          }
          MediaCodec codec = mCodec;
          if (!mInputDone) {
            int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
              ByteBuffer inBuf = codec.getInputBuffer(in);
              int size = mExtractor.readSampleData(inBuf, 0);
              if (size < 0) {
                codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mInputDone = true;
              } else {
                codec.queueInputBuffer(in, 0, size, mExtractor.getSampleTime(), 0);
                mExtractor.advance();
              }
            }
          }
          int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
          if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mOutputFormat = codec.getOutputFormat();
            if (mFormatChangedListener != null) mFormatChangedListener.onFormatChanged(AudioDecoder.this, mOutputFormat);
          } else if (out >= 0) {
            if (info.size > 0) {
              ByteBuffer outBuf = codec.getOutputBuffer(out);
              if (chunk.length < info.size) chunk = new byte[info.size];
              outBuf.position(info.offset);
              outBuf.get(chunk, 0, info.size);
              mBuffer.write(chunk, 0, info.size);
            }
            codec.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              synchronized(mDecoderLock) {
                mState = State.COMPLETED;
                mDecoding = false;
                if (mWakeLock != null) mWakeLock.release();
              }
              mBuffer.signal();
            }
          }
        }
      } catch (InterruptedException ex) {
        // stopped
      } catch (Exception ex) {
        Log.e(TAG, "decode error", ex);
        synchronized(mDecoderLock) {
          mState = State.STOPPED;
          mDecoding = false;
          if (mWakeLock != null) mWakeLock.release();
          if (mThread == t) mThread = null;
        }
        mBuffer.signal();
      }
    }
  };
}
