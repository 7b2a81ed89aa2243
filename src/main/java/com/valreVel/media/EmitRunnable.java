package com.valreVel.media;

import android.util.Log;

/**
 * One per sink. It sends Play, fills the sink's fifo, then refills it each time the sink reports a
 * new fifo position. It stops on interrupt or after the last, short packet.
 */
class EmitRunnable implements Runnable {
  final MagicPlayRenderer renderer;
  
  private SinkInfo si;
  
  public EmitRunnable(MagicPlayRenderer renderer, SinkInfo si) {
    this.renderer = renderer;
    this.si = si;
  }
  
  public void run() {
    final String TAG = "MagicPlayRenderer";
    Log.d(TAG, String.format("EmitThread[%s] start", si.friendlyName));
    
    // tell the sink to play
    try {
      si.audioSinkIntf.Play();
    }
    catch (Exception ex) {
      Log.e(TAG, "Play failed", ex);
    }
    
    Thread t = Thread.currentThread();
    
    // how many bytes to send each time, for a full packet of 16384 frames
    int fullSendLength = renderer.mDecoder.getBytesPerFrame() * 16384;
    // bytes per second of decoded audio
    int bps = renderer.mDecoder.getBytesPerSecond();
    // bytes sent during the initial fill
    int totalSent = 0;
    
    // our temp copy of audio data from the decoder's buffer
    byte[] buf = new byte[fullSendLength];
    
    AudioBuffer b = renderer.mDecoder.getBuffer();
    
    // we need a new buffer for ALAC
    byte[] encodedBuf = null;
    if (si.alacEncoder != null) {
      // the maximum size of ALACEncoder's output is a full packet plus 8 bytes of escape header
      encodedBuf = new byte[fullSendLength + 8];
    }
    
    int sendLength = fullSendLength;
    
    // first fill the sink's fifo
    Log.d(TAG, String.format("EmitThread[%s] normal fill", si.friendlyName));
    
    // With a 200,000-byte fifo and 65,536-byte packets, the initial fill sends 3 packets (196,608
    // bytes).
    while (!t.isInterrupted() && (totalSent + sendLength) <= si.fifoSize) {
      // wait until enough decoded data is available
      while (!t.isInterrupted() && b.available(si.bufferOffset) < sendLength) {
        // check for End Of Stream
        if (renderer.mDecoder.getState() == AudioDecoder.State.COMPLETED) {
          // when we're at the EOF, we adjust the Send Length, which we use to terminate the loop
          sendLength = b.available(si.bufferOffset);
          break;
        }
        // wait for more data from the decoder
        if (!b.waitForData()) break;
      }
      if (t.isInterrupted() || sendLength == 0) break;
      
      // buf and encodedBuf are reused for every packet.
      int len = b.read(si.bufferOffset, sendLength, buf, 0);
      
      byte[] arrToSend = null;
      // a short read only happens for the last packet of the stream
      if (len != buf.length) {
        arrToSend = new byte[len];
        System.arraycopy(buf, 0, arrToSend, 0, len);
      }
      else arrToSend = buf;
      
      // potentially ALAC compress it
      if (si.alacEncoder != null) {
        int ret = si.alacEncoder.encode(arrToSend, encodedBuf, 0);
        if (ret != encodedBuf.length) {
          arrToSend = new byte[ret];
          System.arraycopy(encodedBuf, 0, arrToSend, 0, ret);
        }
        else arrToSend = encodedBuf;
      }
            
      // send with the timestamp of the packet's first sample
      si.signallingObj.emitAudioData(si.timestamp, arrToSend);

      totalSent += len;
      
      synchronized(si.timestampLock) {
        // advance the timestamp and the buffer offset past the data just sent
        si.timestamp += (long)(((double)len / bps) * 1000000000L);
        si.bufferOffset += len;
      }
      
      // a packet shorter than full size is the last one
      if (sendLength != fullSendLength) break;
    }
    
    Log.d(TAG, String.format("EmitThread[%s] fast fill", si.friendlyName));
    
    // A fifo of 176,400 bytes at 176,400 bytes/s gives a 1000 ms wait.
    long ms = (long)((float)si.fifoSize / (float)bps * 1000.0f);

    // then refill the fifo whenever the sink reports a new fifo position, until interrupted or
    //  the last packet has been sent
    while (!t.isInterrupted() && sendLength == fullSendLength) {
      // Returns false only on interrupt. A timeout still goes on to read the fifo position and
      // refill.
      if (!si.signallingObj.waitUntilReadyToEmit(ms)) break;

      // read the sink's fifo position, retrying up to 15 times
      int fp = si.fifoSize;
      flush: {
        for (int i = 0; i < 15; ++i) {
          try {
            fp = si.audioSinkIntf.getFifoPosition();
            break flush;
          }
          catch (Exception ex) {
            Log.e(TAG, "getFifoPosition error", ex);
          }
          try {
            Thread.sleep(2000);
          }
          catch (InterruptedException ex) {
            // Restores the interrupt flag so the enclosing loops exit.
            Thread.currentThread().interrupt();
            break flush;
          }
        }
      }
      final int resetFifoPos = fp;
          
      int spaceAvailable = si.fifoSize - resetFifoPos;
      int totalSent2 = 0;

      // send data while there is space left in the sink's fifo
      while (!t.isInterrupted() && (totalSent2 + sendLength) <= spaceAvailable) {
        while (!t.isInterrupted() && b.available(si.bufferOffset) < sendLength) {
          // check for End Of Stream
          if (renderer.mDecoder.getState() == AudioDecoder.State.COMPLETED) {
            // when we're at the EOF, we adjust the Send Length, which we use to terminate the loop
            sendLength = b.available(si.bufferOffset);
            break;
          }
          // wait for more data from the decoder
          if (!b.waitForData()) break;
        }
        if (t.isInterrupted() || sendLength == 0) break;
        
        int len = b.read(si.bufferOffset, sendLength, buf, 0);
        
        byte[] arrToSend = null;
        // a short read only happens for the last packet of the stream
        if (len != buf.length) {
          arrToSend = new byte[len];
          System.arraycopy(buf, 0, arrToSend, 0, len);
        }
        else arrToSend = buf;
        
        // potentially ALAC compress it
        if (si.alacEncoder != null) {
          int ret = si.alacEncoder.encode(arrToSend, encodedBuf, 0);
          if (ret != encodedBuf.length) {
            arrToSend = new byte[ret];
            System.arraycopy(encodedBuf, 0, arrToSend, 0, ret);
          }
          else arrToSend = encodedBuf;
        }
              
        // send with the timestamp of the packet's first sample
        si.signallingObj.emitAudioData(si.timestamp, arrToSend);

        totalSent2 += len;
        
        synchronized(si.timestampLock) {
          // advance the timestamp and the buffer offset past the data just sent
          si.timestamp += (long)(((double)len / bps) * 1000000000L);
          si.bufferOffset += len;
        }
        
        // a packet shorter than full size is the last one
        if (sendLength != fullSendLength) break;
      }
    }
    
    if (!t.isInterrupted() && renderer.mDecoder.getState() == AudioDecoder.State.COMPLETED) {
      // let the handler thread wait for the sinks to finish playing
      renderer.mHandler.sendEmptyMessage(MagicPlayRenderer.WHAT_WAIT_FOR_COMPLETED);
    }
    
    Log.d(TAG, String.format("EmitThread[%s] end", si.friendlyName));
  }
}
