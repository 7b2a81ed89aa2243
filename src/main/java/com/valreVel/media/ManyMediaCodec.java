/*
 * Implements Media3's codec adapter by decoding audio in native code on a dedicated worker thread.
 * The caller's side and the worker share four input and four output BufferInfo slots. The caller
 * claims an input slot, fills it and queues it on pendingInputs. The worker takes it, waits for a
 * free output slot, decodes into it and, if bytes came out or the stream ended, puts that slot on
 * pendingOutputs for the caller to dequeue and later release. configure must run before start3
 * starts the worker; flush stops the worker, resets slots and queues and restarts it, and release
 * stops it and disposes native state.
 */
package com.valreVel.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import androidx.media3.decoder.CryptoInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ManyMediaCodec implements MediaCodecAdapter {

    /**
     * Builds a configured, running adapter; a sampleRate of -1 skips setSampleRate, so configure
     * takes the rate from the format.
     */
    static public class Factory implements MediaCodecAdapter.Factory {
        public final int sampleRate;

        public Factory() {
            this(-1);
        }

        public Factory(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public MediaCodecAdapter createAdapter(Configuration requestedCodecConfig) {
            MediaCodecAdapter mediaCodecAdapter = null;
            try {
                ManyMediaCodec manyMediaCodec = new ManyMediaCodec();
                mediaCodecAdapter = manyMediaCodec;
                if (this.sampleRate != -1) {
                    manyMediaCodec.setSampleRate(this.sampleRate);
                }
                manyMediaCodec.configure(requestedCodecConfig.mediaFormat,
                        requestedCodecConfig.surface,
                        requestedCodecConfig.crypto,
                        0);
                manyMediaCodec.start3();
                return mediaCodecAdapter;
            } catch (RuntimeException e) {
                if (mediaCodecAdapter != null) {
                    mediaCodecAdapter.release();
                }
                throw e;
            }
        }
    }

    public static boolean initialized = false;

    static {
        // initialized stays false both when the library is not loaded and when its initializer
        // cannot be linked.
        try {
            if (Native.isLoaded()) {
                nativeInitialize();
                initialized = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e("ManyMediaCodec", "error loading native library", e);
        }
    }
    
    private static native void nativeInitialize();
    private native void nativeCreate();
    private native void nativeConfigure(MediaFormat format, int channelCount, int sampleRate);
    private native void nativeDecode(ByteBuffer _srcBuffer, ByteBuffer _dstBuffer, boolean endOfStream);
    private native void nativeFlush();
    private native void nativeDispose();

    /**
     * Holds one direct little-endian buffer of the given capacity. inUse marks a slot held by the
     * caller: an input dequeued but not yet queued, or an output dequeued but not yet released.
     * state 1 marks a slot queued for the worker or for the caller.
     */
    public static class BufferInfo {
        public BufferInfo(int index, int size) {
            this.index = index;
            this.buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        }
        
        public int index;
        public ByteBuffer buffer;
        public long timeUs;
        public int flags;
        public int state; // 0: free, 1: queued
        public boolean inUse;
    }

    private long mNativeHandle = 0;

    /**
     * These lists hold the same ByteBuffer objects as the slot arrays, at the same indices, so the
     * getters return each slot's own buffer.
     */
    public ArrayList inputBuffers = null;
    public ArrayList outputBuffers = null;
    
    public BufferInfo inputInfos[] = null;
    public BufferInfo outputInfos[] = null;
    
    /**
     * Both queues have capacity 4, equal to the slot count. A slot is queued only while its state
     * is 1, and a state-1 slot is never picked again, so no slot is queued twice and put never
     * waits for room.
     */
    public ArrayBlockingQueue pendingInputs = null;
    public ArrayBlockingQueue pendingOutputs = null;

    /**
     * Set by configure so that the first dequeueOutputBufferIndex call reports
     * INFO_OUTPUT_FORMAT_CHANGED before any buffer.
     */
    public boolean formatChanged = false;

    public Thread thread = null;
    
    public Runnable workerTask = new Runnable() {            
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                // Runs at audio priority until interrupted; an interrupt while blocked in take or
                // wait sets the flag again and leaves the loop.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                while (!thread.isInterrupted()) {                    
                    try {
                        BufferInfo src = (BufferInfo) pendingInputs.take();
                        BufferInfo dst = null;
                        
                        // The outputInfos monitor is held while scanning, and wait releases it
                        // until releaseOutputBuffer frees a slot and notifies. Within this class
                        // only the worker takes free output slots, so the chosen one stays at
                        // state 0 until it is queued below.
                        synchronized (outputInfos) {
                            dst = findFreeOutput();
                            while (dst == null) {
                                outputInfos.wait();
                                dst = findFreeOutput();
                            }
                        }
                        
                        dst.buffer.clear();
                        dst.flags = src.flags;
                        dst.timeUs = src.timeUs;
                        
                        // queueInputBuffer keeps only the end-of-stream bit, so the flags copied
                        // to the output are either 0 or that flag.
                        boolean eos = (src.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        
                        // An empty input without end of stream is not decoded; the output gets
                        // limit 0, which skips the queueing below and leaves that slot free.
                        if ((src.buffer.limit() - src.buffer.position()) > 0 || eos) {
                            nativeDecode(src.buffer, dst.buffer, eos);
                        } else {
                            dst.buffer.limit(0);
                        }
                        
                        // The input slot is freed only after decoding, so the caller cannot refill
                        // its buffer while nativeDecode still reads it; notify wakes a
                        // dequeueInputIndex caller that is waiting.
                        synchronized (inputInfos) {
                            synchronized (src) {
                                src.state = 0;
                                inputInfos.notify(); // wake a waiting dequeueInputIndex
                            }
                        }

                        synchronized (outputInfos) {
                            synchronized (dst) {
                                // Output without bytes is queued only when it carries end of
                                // stream, so the caller still receives the final flag even with
                                // zero size.
                                if (dst.buffer.limit() > 0 || eos) {                                    
                                    dst.state = 1;
                                    pendingOutputs.put(dst);
                                }
                            }
                        }
                        
                     } catch (InterruptedException e) {
                        thread.interrupt();
                        break;
                    }
                }
            }
        };

    public ManyMediaCodec() {
    }

    public static boolean isInitialized() {
        return initialized;
    }
    
    private boolean isStarted() {
        return thread != null;
    }

    /**
     * Only one worker may exist, and configure must already have built the slots and queues, since
     * the worker uses them at once.
     */
    private void startThread() {
        if (thread != null) {
            throw new IllegalStateException("already started");
        }
        thread = new Thread(workerTask);
        thread.start();
    }

    /**
     * Interrupts and joins the worker, so flush resets slots, and release frees native state,
     * only after the worker has exited. If this caller is interrupted during join, it keeps
     * waiting and restores its interrupt status once the worker has ended.
     */
    private void stopThread() {
        if (thread == null) {
            throw new IllegalStateException("already stopped");
        }
        thread.interrupt();
        Uninterruptibles.joinUninterruptibly(thread);
        thread = null;
    }
    
    private int dequeueInputIndex(long timeoutUs) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // Claims a slot under the inputInfos monitor. A timeout of 0 returns -1 at once when all
        // four slots are taken, a negative timeout waits for the worker's notify, and after any
        // wait one more scan decides, so -1 is still possible; an interrupt restores the thread's
        // flag.
        synchronized (inputInfos) {
            int index = findFreeInput();
            if (index != -1 || timeoutUs == 0) {
                return index;
            }
            try {
                if (timeoutUs < 0) {
                    inputInfos.wait();
                } else {
                    long ms = timeoutUs / 1000;
                    int ns = (int) (timeoutUs - ms * 1000);
                    inputInfos.wait(ms, ns);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return findFreeInput();
        }
    }

    private int dequeueOutputIndex(MediaCodec.BufferInfo mediaBufferInfo, long timeoutUs) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
            
        // The format change is reported once per configure, ahead of any decoded data.
        if (formatChanged) {
            formatChanged = false;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        
        try {
            BufferInfo bufferInfo = null;
            // Timeout 0 polls, a negative timeout blocks, and a positive one waits up to
            // timeoutUs; an empty result or an interrupt yields INFO_TRY_AGAIN_LATER.
            if (timeoutUs == 0) {
                bufferInfo = (BufferInfo) pendingOutputs.poll();
            } else if (timeoutUs < 0) {
                bufferInfo = (BufferInfo) pendingOutputs.take();
            } else {
                bufferInfo = (BufferInfo) pendingOutputs.poll(timeoutUs, TimeUnit.MICROSECONDS);
            }
            if (bufferInfo != null) {
                synchronized (bufferInfo) {
                    // Offset and size come from the buffer's position and limit after decoding,
                    // e.g. position 0 and limit 4096 give offset 0 and size 4096. inUse then marks
                    // the slot as held until releaseOutputBuffer.
                    int offset = bufferInfo.buffer.position();
                    mediaBufferInfo.set(offset, bufferInfo.buffer.limit() - offset,
                                        bufferInfo.timeUs, bufferInfo.flags);
                    bufferInfo.inUse = true;
                    return bufferInfo.index;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }
    
    private int findFreeInput() {
        int index = -1;
        for (int i = 0; i < inputInfos.length; i++) {
            BufferInfo bufferInfo = inputInfos[i];
            // A slot is free when it is neither held by the caller nor queued. inUse is set inside
            // the slot's lock, so two callers cannot claim the same index.
            synchronized (bufferInfo) {
                if (!bufferInfo.inUse && bufferInfo.state == 0) {
                    index = i;
                    bufferInfo.inUse = true;
                    break;
                }
            }
        }
        return index;
    }
    
    public final BufferInfo findFreeOutput() {
        BufferInfo bufferInfo = null;
        for (int i = 0; i < outputInfos.length; i++) {
            BufferInfo _bufferInfo = outputInfos[i];
            synchronized (_bufferInfo) {
                if (!_bufferInfo.inUse && _bufferInfo.state == 0) {
                    bufferInfo = _bufferInfo;
                    break;
                }
            }
        }
        return bufferInfo;
    }

    public void setSampleRate(int sampleRate) {
       // Only stores the rate; configure passes it to the decoder, and a nonzero value stops
       // configure from reading the rate from the format.
       if (this.sampleRate == sampleRate) {
            return;
        }
        this.sampleRate = sampleRate;
    }

    public void start3() {
        startThread();
    }
    
    @Override
    public void flush() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // The worker stops before the native flush and slot resets, so neither overlaps a running
        // decode. Afterwards every slot is free, indices the caller still held are no longer
        // valid, and a new worker starts.
        stopThread();
        nativeFlush();
        synchronized (inputInfos) {
            pendingInputs.clear();
            for (int i = 0; i < inputInfos.length; i++) {
                BufferInfo bufferInfo = inputInfos[i];
                synchronized (bufferInfo) {
                    bufferInfo.inUse = false;
                    bufferInfo.state = 0;
                }
            }
        }
        synchronized (outputInfos) {
            pendingOutputs.clear();
            for (int i = 0; i < outputInfos.length; i++) {
                BufferInfo bufferInfo = outputInfos[i];
                synchronized (bufferInfo) {
                    bufferInfo.inUse = false;
                    bufferInfo.state = 0;
                }
            }
        }
        startThread();
    }

    @Override
    public void release() {
        // After release, every method that checks isStarted throws; native disposal depends on
        // mNativeHandle being nonzero.
        if (isStarted()) {
            stopThread();
        }
        if (mNativeHandle != 0) {
            nativeDispose();
        }
    }

    /**
     * channelCount starts at 2, so configure reads the format's channel count only if it was set
     * to 0 beforehand; a sampleRate of 0 means the rate comes from the format.
     */
    public int channelCount = 2;
    public int sampleRate = 0;
    
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // The native decoder, slots and queues are all replaced here, which is why Factory calls
        // configure before start3 starts a worker on them.
        if (mNativeHandle != 0) {
            nativeDispose();
        }

        nativeCreate();
        
        if (this.channelCount == 0) {
            this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (this.sampleRate == 0) {
            this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // The format's rate is capped at 48000: 96000 becomes 48000, while 44100 stays 44100.
            if (this.sampleRate >= 48000)
                this.sampleRate = 48000;
        }
        nativeConfigure(format, channelCount, sampleRate);

        String codecName = format.getString("codec-name");
        // Output slots hold 81920 bytes, or 131072 when codec-name starts with wma or equals
        // wavpack; input slots are fixed at 65568 bytes.
        int bufferSize = 81920;
        if (codecName != null && (codecName.startsWith("wma") || "wavpack".equals(codecName))) {
            bufferSize = 131072;
        }

        inputInfos = new BufferInfo[4];
        inputBuffers = new ArrayList();
        for (int i = 0; i < inputInfos.length; i++) {
            inputInfos[i] = new BufferInfo(i, 65568);
            inputBuffers.add(inputInfos[i].buffer);
        }

        outputInfos = new BufferInfo[4];
        outputBuffers = new ArrayList();
        for (int i = 0; i < outputInfos.length; i++) {
            outputInfos[i] = new BufferInfo(i, bufferSize);
            outputBuffers.add(outputInfos[i].buffer);
        }

        pendingInputs = new ArrayBlockingQueue(4);
        pendingOutputs = new ArrayBlockingQueue(4);
        
        formatChanged = true;
    }

    @Override
    public void setParameters(Bundle params) {
        Log.d("ManyMediaCodec", "setParameters params=" + params);
    }

    @Override
    public void setOutputSurface(Surface surface) {
        Log.d("ManyMediaCodec", "setOutputSurface");
    }

    @Override
    public int dequeueInputBufferIndex() {
        return dequeueInputIndex(0);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        synchronized (inputInfos) {
            BufferInfo bufferInfo = inputInfos[index];
            synchronized (bufferInfo) {
                // Only a slot returned by dequeueInputBufferIndex and not yet queued is accepted;
                // any other index is logged and ignored.
                if (bufferInfo.inUse && bufferInfo.state == 0) {
                    // limit is set before position because position throws if it exceeds the
                    // current limit, e.g. offset 16 and size 1000 give position 16 and limit 1016.
                    bufferInfo.buffer.limit(offset + size);
                    bufferInfo.buffer.position(offset);
                    bufferInfo.timeUs = presentationTimeUs;
                    bufferInfo.flags = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    bufferInfo.state = 1;
                    bufferInfo.inUse = false;
                    try {
                        pendingInputs.put(bufferInfo);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    Log.e("ManyMediaCodec", "queueInputBuffer index=" + index + " has invalid state");
                }
            }
        }
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, CryptoInfo info, long presentationTimeUs, int flags) {
        Log.d("ManyMediaCodec", "queueSecureInputBuffer index=" + index);
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
    }

    @Override
    public int dequeueOutputBufferIndex(MediaCodec.BufferInfo info) {
        return dequeueOutputIndex(info, 0);
    }
    
    @Override
    public MediaFormat getOutputFormat() {
        // Decoded output is described as raw PCM at the sample rate and channel count chosen in
        // configure, whatever the input format.
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channelCount);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }        
        return (ByteBuffer) inputBuffers.get(index);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }        
        return (ByteBuffer) outputBuffers.get(index);
    }
    
    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        synchronized (outputInfos) {
            BufferInfo bufferInfo = outputInfos[index];
            synchronized (bufferInfo) {
                // Only a dequeued, unreleased output is freed, and render has no effect here.
                // notify wakes the worker if it is waiting for a free output slot.
                if (bufferInfo.inUse && bufferInfo.state == 1) {
                    bufferInfo.inUse = false;
                    bufferInfo.state = 0;
                    outputInfos.notify();
                } else {
                    Log.e("ManyMediaCodec", "releaseOutputBuffer index=" + index + " has invalid state");
                }
            }
        }
    }

    @Override
    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        Log.d("ManyMediaCodec", "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
    }

    @Override
    public boolean needsReconfiguration() {
        return false;
    }

    @Override
    public void setOnFrameRenderedListener(MediaCodecAdapter.OnFrameRenderedListener listener, Handler handler) {
        Log.d("ManyMediaCodec", "setOnFrameRenderedListener");
    }

    @Override
    public void detachOutputSurface() {
        Log.d("ManyMediaCodec", "detachOutputSurface");
    }

    @Override
    public void setVideoScalingMode(int mode) {
        Log.d("ManyMediaCodec", "setVideoScalingMode mode=" + mode);
    }

    @Override
    public PersistableBundle getMetrics() {
        return new PersistableBundle();
    }
}
