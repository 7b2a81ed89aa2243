/*
 * Adapts a native audio decoder to a MediaCodec-style buffer interface, with four input and four
 * output slots, each holding a ByteBuffer. Callers must configure first, then start (which
 * launches the decode thread), before any buffer call, since every buffer and flush method throws
 * until that thread exists. Filled input slots are handed to the decode thread through inputQueue,
 * and output slots come back through outputQueue. Slot state lives in each slot's e and f fields,
 * which are read and written only while holding that slot's monitor. Flush stops the thread,
 * resets native state and every slot, then restarts the thread.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ManyMediaCodec extends a_2 {
    /**
     * Checked by configure and release: a nonzero value makes them call nativeDispose before
     * anything else.
     */
    private long mNativeHandle = 0;
    ArrayList<ByteBuffer> inputBuffers = null;
    ArrayList<ByteBuffer> outputBuffers = null;
    /**
     * Each array is also used as a monitor, so that slot scans, state changes and waits on a side
     * do not interleave.
     */
    s[] inputSlots = null;
    s[] outputSlots = null;
    /**
     * Each queue's capacity equals its slot count, so a put can block only when every slot of that
     * side is already queued.
     */
    ArrayBlockingQueue<s> inputQueue = null;
    ArrayBlockingQueue<s> outputQueue = null;
    /**
     * Set by configure so that the next output dequeue reports a format change once, before any
     * buffer.
     */
    private boolean formatChanged = false;

    private Thread thread = null;

    /**
     * Zero means the rate is read from the configured format; any other value overrides that
     * format.
     */
    private int fixedSampleRate = 0;
    private int sampleRate = 0;

    private Runnable decodeRunnable = new r(this);

    private static boolean initialized = false;
    static {
        try {
            // If either call fails to link, the error is logged and initialized stays false; the
            // class still loads.
            ar.a();
            nativeInitialize();
            initialized = true;
        }
        catch (UnsatisfiedLinkError e) {
            Log.e("ManyMediaCodec", "error loading native library", e);
        }
    }

    private native void nativeConfigure(MediaFormat format, int sampleRate);
    private native static void nativeInitialize();
    private native void nativeCreate();
    private native void nativeDispose();
    private native void nativeFlush();
    final native void nativeDecode(ByteBuffer inputBuffer, ByteBuffer outputBuffer, boolean eos);

    public ManyMediaCodec() {}

    public ManyMediaCodec(int sampleRate) {
        this.fixedSampleRate = sampleRate;
    }

    @Override
    public void a(MediaFormat format, Surface nativeWindow, MediaCrypto crypto, int flags) {
        // Reconfiguring drops the earlier native instance so that only one exists at a time.
        if (mNativeHandle != 0)
            nativeDispose();

        nativeCreate();

        // Example: a format at 96000 Hz is clamped to 48000, while 44100 passes through; a fixed
        // rate skips both the lookup and the cap.
        if (fixedSampleRate != 0)
            sampleRate = fixedSampleRate;
        else {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (sampleRate >= 48000)
                sampleRate = 48000;
        }

        nativeConfigure(format, sampleRate);

        // Output buffers are 80 KiB, or 112 KiB when the format's "codec-name" string starts with
        // "wma". Input buffers are always 64 KiB plus 32 bytes.
        int bufferSize = 80 * 1024;
        String codecName = format.getString("codec-name");
        if (codecName != null && codecName.startsWith("wma"))
            bufferSize = 112 * 1024;

        inputSlots = new s[4];
        inputBuffers = new ArrayList<ByteBuffer>();
        for (int i = 0; i < inputSlots.length; i++) {
            inputSlots[i] = new s(i, 64 * 1024 + 32);
            inputBuffers.add(inputSlots[i].d);
        }

        outputSlots = new s[4];
        outputBuffers = new ArrayList<ByteBuffer>();
        for (int i = 0; i < outputSlots.length; i++) {
            outputSlots[i] = new s(i, bufferSize);
            outputBuffers.add(outputSlots[i].d);
        }

        inputQueue = new ArrayBlockingQueue<s>(inputSlots.length);
        outputQueue = new ArrayBlockingQueue<s>(outputSlots.length);

        // The queues are new and empty here, so any slot left queued by an earlier configuration
        // is dropped.
        formatChanged = true;
    }

    @Override
    public void e() {
        if (mNativeHandle != 0)
            nativeDispose();
    }

    @Override
    public MediaFormat d() {
        // Always reports two-channel raw PCM at the rate chosen during configure.
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, 2);
    }

    @Override
    public ByteBuffer[] b() {
        if (!isStarted())
            throw new IllegalStateException("not started");
        return inputBuffers.toArray(new ByteBuffer[inputBuffers.size()]);
    }

    @Override
    public ByteBuffer[] c() {
        if (!isStarted())
            throw new IllegalStateException("not started");
        return outputBuffers.toArray(new ByteBuffer[outputBuffers.size()]);
    }

    // slot state: 0 = ready, 1 = filled
    private int findFreeInputSlot() {
        // Claims the first slot whose e is false and whose f is 0 by setting e to true under that
        // slot's lock, so two callers cannot take the same index. Returns -1 when none qualify.
        int slot = -1;
        for (int i = 0; i < inputSlots.length; ++i) {
            s codecBufferSlot = inputSlots[i];
            synchronized (codecBufferSlot) {
                if (!codecBufferSlot.e && codecBufferSlot.f == 0) {
                    slot = i;
                    codecBufferSlot.e = true;
                    break;
                }
            }
        }
        return slot;
    }

    @Override
    public int a(long timeoutUs) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        synchronized (inputSlots) {
            int index = findFreeInputSlot();
            // A zero timeout returns at once, a negative one waits without limit, and a positive
            // one waits once and then rescans a single time. It can still return -1 after the
            // wait.
            if (index == -1 && timeoutUs != 0) {
                try {
                    if (timeoutUs < 0)
                        inputSlots.wait();
                    else {
                        // Example: 2500 µs gives wait(2, 500).
                        final long longMilliseconds = timeoutUs / 1000L;
                        final int intNanoseconds = (int) (timeoutUs - (longMilliseconds * 1000L));
                        inputSlots.wait(longMilliseconds, intNanoseconds);
                    }
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                index = findFreeInputSlot();
            }
            return index;
        }
    }

    @Override
    public int a(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        int dequeueOutputBufferReturn = -1;

        // The format change takes precedence over any queued output and is reported once per
        // configure.
        if (formatChanged) {
            dequeueOutputBufferReturn = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            formatChanged = false;
        }
        else {
            s slot;
            try {
                // Zero polls, a negative value blocks until a slot arrives, and a positive value
                // waits up to that many microseconds. Nothing arriving leaves -1, which equals
                // MediaCodec.INFO_TRY_AGAIN_LATER.
                if (timeoutUs == 0L)
                    slot = outputQueue.poll();
                else if (timeoutUs < 0)
                    slot = outputQueue.take();
                else
                    slot = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);

                if (slot != null) {
                    synchronized (slot) {
                        // Offset and size come from the buffer's position and limit, and the
                        // slot's c and b fields are passed as the presentation time and flags.
                        int start = slot.d.position();
                        final int size = slot.d.limit() - start;
                        info.set(start, size, slot.c, slot.b);
                        slot.e = true;
                        dequeueOutputBufferReturn = slot.a;
                    }
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return dequeueOutputBufferReturn;
    }

    @Override
    public void a(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        synchronized (inputSlots) {
            s slot = inputSlots[index];
            synchronized (slot) {
                // Only a slot claimed by dequeueInputBuffer (e true, f 0) is accepted; any other
                // index is logged and ignored.
                if (!slot.e || slot.f != 0) {
                    Log.e("ManyMediaCodec", "queueInputBuffer index=" + index + " has invalid state");
                }
                else {
                    // The limit is set before the position because ByteBuffer.position throws when
                    // the new position exceeds the current limit.
                    slot.d.limit(offset + size);
                    slot.d.position(offset);
                    slot.c = presentationTimeUs;
                    // Every flag except end-of-stream is dropped.
                    slot.b = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    slot.f = 1;
                    slot.e = false;

                    try {
                        // Clearing e while setting f to 1 keeps findFreeInputSlot from handing the
                        // slot out again until f returns to 0.
                        inputQueue.put(slot);
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    @Override
    public void a(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        Log.d("ManyMediaCodec", "queueSecureInputBuffer index=" + index);

        if (!isStarted())
            throw new IllegalStateException("not started");
    }

    @Override
    public void a(int index, boolean render) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        synchronized (outputSlots) {
            s slot = outputSlots[index];
            synchronized (slot) {
                // Only a slot that has been handed out by dequeueOutputBuffer (e true) and whose f
                // is 1 can be released. The render flag is not used.
                if (!slot.e || slot.f != 1) {
                    Log.e("ManyMediaCodec", "releaseOutputBuffer index=" + index + " has invalid state");
                }
                else {
                    slot.e = false;
                    slot.f = 0;
                    // Wakes one thread waiting on the outputSlots monitor after a slot returns to
                    // the free state.
                    outputSlots.notify();
                }
            }
        }
    }

    @Override
    public void a(int index, long renderTimestampNs) {
        Log.d("ManyMediaCodec", "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);

        if (!isStarted())
            throw new IllegalStateException("not started");
    }

    @Override
    public void a() {
        if (!isStarted())
            throw new IllegalStateException("not started");

        // The decode thread is stopped before native state and slots are reset, so it cannot touch
        // them midway.
        stopThread();

        nativeFlush();

        // Clearing the queue and zeroing e and f returns every slot to free, discarding queued
        // input and undelivered output.
        synchronized (inputSlots) {
            inputQueue.clear();
            for (int i = 0; i < inputSlots.length; i++) {
                s codecBufferSlot = inputSlots[i];
                synchronized (codecBufferSlot) {
                    codecBufferSlot.e = false;
                    codecBufferSlot.f = 0;
                }
            }
        }

        synchronized (outputSlots) {
            outputQueue.clear();
            for (int i = 0; i < outputSlots.length; i++) {
                s codecBufferSlot = outputSlots[i];
                synchronized (codecBufferSlot) {
                    codecBufferSlot.e = false;
                    codecBufferSlot.f = 0;
                }
            }
        }

        startThread();
    }

    @Override
    public void a(int mode) {
        Log.d("ManyMediaCodec", "setVideoScalingMode mode=" + mode);
    }

    /**
     * Being started means only that a decode thread exists; configure does not start one.
     */
    private boolean isStarted() {
        return thread != null;
    }

    private void startThread() {
        if (thread != null)
            throw new IllegalStateException("already started");

        thread = new Thread(decodeRunnable);
        thread.start();
    }

    /**
     * Blocks until the decode thread ends. An interrupted join is only logged, and the field is
     * cleared anyway so that a later start can succeed.
     */
    private void stopThread() {
        if (thread == null)
            throw new IllegalStateException("already stopped");

        // interrupt the decode thread, then wait for it to exit
        thread.interrupt();

        try {
            thread.join();
        }
        catch (InterruptedException e) {
            Log.e("ManyMediaCodec", "join interrupted", e);
        }
        thread = null;
    }

    @Override
    public void f() {
        startThread();
    }

    @Override
    public void g() {
        stopThread();
    }

    /**
     * Unlike the input scan, this does not claim the slot: it returns the first slot with e false
     * and f 0, or null.
     */
    final s findFreeOutputSlot() {
        s slot = null;
        for (int i = 0; i < outputSlots.length; i++) {
            s s = outputSlots[i];
            synchronized (s) {
                if (!s.e && s.f == 0) {
                    slot = s;
                    break;
                }
            }
        }

        return slot;
    }
}
