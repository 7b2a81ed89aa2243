/*
 * Decodes ALAC for a Media3 player through native code on a worker thread, behind the
 * MediaCodecAdapter interface. configure turns the csd-0 cookie into a Config and allocates four
 * input and four output direct buffers, and start2 then launches the worker. The client claims a
 * free input, fills it and queues it onto inputQueue. The worker takes that input, claims a free
 * output, decodes into it, frees the input and puts the output on outputQueue. The client dequeues
 * that output and hands it back with releaseOutputBuffer. Ownership is tracked by each
 * BufferInfo's busy and state fields, which are changed under that info's lock together with the
 * lock of its array.
 */
package com.valreVel.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.CryptoInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@UnstableApi
public
class AlacMediaCodec
        implements MediaCodecAdapter
{

	/* public */
	public static boolean isNativeLoaded()
	{
		return nativeLoaded;
	}

	public static class Factory
	        implements MediaCodecAdapter.Factory
	{

		/**
		 * configure runs before start2, so the worker only starts once the buffers and queues
		 * exist. On a RuntimeException, release stops any worker and disposes the native state
		 * before the exception is rethrown.
		 */
		@Override
		public MediaCodecAdapter createAdapter(Configuration configuration)
		{
			AlacMediaCodec adapter = null;
			try {
				adapter = new AlacMediaCodec();
				adapter.configure(configuration.mediaFormat, configuration.surface, configuration.crypto, 0);
				adapter.start2();
				return adapter;
			} catch (RuntimeException e) {
				if (adapter != null) {
					adapter.release();
				}
				throw e;
			}
		}

	}

	/* MediaCodecAdapter implementation */
	public void configure(MediaFormat format, @Nullable Surface surface,
			@Nullable MediaCrypto crypto, int flags)
	{
		// A repeat configure frees the previous native state before creating a new one.
		if (mNativeHandle != 0) {
			nativeDispose();
		}
		nativeCreate();

		// csd-0 must be present and backed by an accessible array. array() passes the whole
		// backing array, regardless of the buffer's position.
		ByteBuffer csd0 = format.getByteBuffer("csd-0");
		config = nativeConfigure(csd0.array());
		if (config == null) {
			Log.e("AlacMediaCodec", "nativeConfigure failed");
			throw new IllegalArgumentException("bad magic cookie");
		}

		// One output buffer holds one decoded frame. For example, frameLength 4096 with 2 channels
		// at 16 bits gives 4096*2*2 = 16384 bytes, and at 32 bits gives 32768.
		int outputCapacity =
		        config.frameLength * config.outNumChannels * (config.outBitDepth / 8);

		// Eight bytes more than one uncompressed input frame. For example, 4096 samples * 2
		// channels * 3 bytes (24-bit) + 8 = 24584.
		int inputCapacity =
		        8 + config.frameLength * config.numChannels * (config.bitDepth / 8);

		// input ctrl info

		inputInfos = new BufferInfo[INPUT_CAPACITY];
		// Entry i of this list is the buffer of inputInfos[i], so client indexes map directly to
		// BufferInfo indexes.
		inputBuffers = new ArrayList();

		for (int i = 0; i < inputInfos.length; i++) {
			inputInfos[i] = new BufferInfo(i, inputCapacity);
			inputBuffers.add(inputInfos[i].buffer);
		}

		// output ctrl info

		outputInfos = new BufferInfo[OUTPUT_CAPACITY];
		outputBuffers = new ArrayList();

		for (int i = 0; i < outputInfos.length; i++) {
			outputInfos[i] = new BufferInfo(i, outputCapacity);
			outputBuffers.add(outputInfos[i].buffer);
		}

		// queues

		inputQueue = new ArrayBlockingQueue(INPUT_CAPACITY);
		outputQueue = new ArrayBlockingQueue(OUTPUT_CAPACITY);

		// mark format as changed - client should read that first

		formatChanged = true;
	}

	@Override
	public ByteBuffer getInputBuffer(int index)
	{
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		return inputBuffers.get(index);
	}

	@Override
	public ByteBuffer getOutputBuffer(int index)
	{
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		return outputBuffers.get(index);
	}

	@Override
	public MediaFormat getOutputFormat()
	{
		// Relies on config, which is set by configure. An outBitDepth of 32 is reported as float
		// PCM and 16 as 16-bit PCM, and any other depth throws.
		MediaFormat mf =
		        MediaFormat.createAudioFormat("audio/raw", config.outSampleRate, config.outNumChannels);
		switch (config.outBitDepth) {
		case 32:
			mf.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_FLOAT);
			break;
		case 16:
			mf.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_16BIT);
			break;
		default:
			throw new IllegalStateException("invalid outBitDepth " + config.outBitDepth);
		}
		return mf;
	}

	@Override
	public boolean needsReconfiguration()
	{
		return false;
	}

	@Override
	public void release()
	{
		// Stops the worker if it is running and frees the native state. The buffers and queues are
		// left allocated.
		if (thread != null) {
			stopThread();
		}
		if (mNativeHandle != 0) {
			nativeDispose();
		}
	}

	@Override
	public void flush()
	{
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		// The worker is stopped first, so it cannot take inputs or fill outputs while the states
		// are reset. Every buffer then becomes free, including ones the client still holds, and a
		// new worker is started.
		stopThread();
		synchronized (inputInfos) {
			inputQueue.clear();
			for (int i = 0; i < inputInfos.length; i++) {
				BufferInfo ii = inputInfos[i];
				synchronized (ii) {
					ii.busy = false;
					ii.state = 0;
				}
			}
		}

		synchronized (outputInfos) {
			outputQueue.clear();
			for (int i = 0; i < outputInfos.length; i++) {
				BufferInfo oi = outputInfos[i];
				synchronized (oi) {
					oi.busy = false;
					oi.state = 0;
				}
			}
		}
		startThread();
	}

	@Override
	public int dequeueInputBufferIndex()
	{
		// A timeout of 0 makes this non-blocking, so it returns -1 when no input is free.
		int index = dequeueInput(0);
		return index;
	}

	@Override
	public int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo)
	{
		// A timeout of 0 returns INFO_TRY_AGAIN_LATER at once when no decoded buffer is waiting.
		int index = dequeueOutput(bufferInfo, 0);
		return index;
	}

	@Override
	public void queueInputBuffer(int index, int offset, int size, long presentationUs, int flags)
	{
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		synchronized (inputInfos) {
			BufferInfo info = inputInfos[index];
			synchronized (info) {
				// Only a buffer handed out by dequeueInput (busy and state 0) is accepted. Any
				// other buffer is logged and ignored.
				if (!info.busy || info.state != 0) {
					Log.e("AlacMediaCodec", "queueInputBuffer index=" + index + " has invalid state");
					return;
				}
				// The limit is set before the position because position() throws when the new
				// position is past the current limit.
				info.buffer.limit(offset + size);
				info.buffer.position(offset);
				info.timestampUs = presentationUs;
				// Only the end-of-stream bit is kept. For example, KEY_FRAME|END_OF_STREAM becomes
				// END_OF_STREAM.
				info.flags = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
				info.state = 1;
				// The client gives up the buffer here. State 1 keeps findFreeInput from handing it
				// out again until the worker sets state back to 0.
				info.busy = false;
				try {
					inputQueue.put(info);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Override
	public void queueSecureInputBuffer(int index, int offset, CryptoInfo cryptoInfo, long presentationUs, int flags)
	{
		Log.d("AlacMediaCodec", "queueSecureInputBuffer index=" + index);
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
	}

	/**
	 * Only checks that the worker is running. The BufferInfo stays busy with state 1.
	 */
	@Override
	public void releaseOutputBuffer(int index, long renderTimestampNs)
	{
		Log.d("AlacMediaCodec", "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
	}

	@Override
	public void releaseOutputBuffer(int index, boolean render)
	{
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}

		synchronized (outputInfos) {
			BufferInfo info = outputInfos[index];
			synchronized (info) {
				if (!info.busy || info.state != 1) {
					Log.e("AlacMediaCodec", "releaseOutputBuffer index=" + index + " has invalid state");
					return;
				}
				info.busy = false;
				info.state = 0;
				outputInfos.notify();
			}
		}
	}

	/**
	 * The surface, listener, parameter and scaling calls below only log.
	 */
	@Override
	public void detachOutputSurface()
	{
		Log.d("AlacMediaCodec", "detachOutputSurface");
	}

	@Override
	public void setOutputSurface(@Nullable Surface surface)
	{
		Log.d("AlacMediaCodec", "setOutputSurface");
	}

	@Override
	public void setOnFrameRenderedListener(OnFrameRenderedListener listener, Handler handler)
	{
		Log.d("AlacMediaCodec", "setOnFrameRenderedListener");
	}

	@Override
	public void setParameters(Bundle params)
	{
		Log.d("AlacMediaCodec", "setParameters params=" + params);
	}

	@Override
	public void setVideoScalingMode(int scalingMode)
	{
		Log.d("AlacMediaCodec", "setVideoScalingMode mode=" + scalingMode);
	}

	@Override
	public PersistableBundle getMetrics()
	{
		return new PersistableBundle();
	}

	/**
	 * Must follow configure. startThread throws if a worker is already running.
	 */
	public void start2()
	{
		startThread();
	}

	/* internal */
	private BufferInfo findFreeInput()
	{
		// Returns the first free buffer in index order. Marking it busy inside its own lock
		// ensures two callers cannot claim the same buffer.
		for (int i = 0; i < inputInfos.length; i++) {
			BufferInfo info = inputInfos[i];
			synchronized (info) {
				if (!info.busy && info.state == 0) {
					info.busy = true;
					return info;
				}
			}
		}

		return null;
	}

	public final BufferInfo findFreeOutputInfo()
	{
		for (int i = 0; i < outputInfos.length; i++) {
			BufferInfo oi = outputInfos[i];
			synchronized (oi) {
				if (!oi.busy && oi.state == 0) {
					oi.busy = true;
					return oi;
				}
			}
		}

		return null;
	}

	public final int findFreeInputIndex()
	{
		BufferInfo info = findFreeInput();
		return (info != null) ? info.index : -1;
	}

	public final void startThread()
	{
		if (thread != null)
			throw new IllegalStateException("already started");
		// A Java Thread cannot be started twice, so every start, including the one in flush,
		// creates a new thread.
		thread = new Thread(decodeRunnable);
		thread.start();
	}

	/**
	 * The worker exits at its next loop check or blocking call. If this caller is interrupted
	 * during join, it keeps waiting and restores its interrupt status once the worker has ended.
	 */
	public final void stopThread()
	{
		if (thread == null)
			throw new IllegalStateException("already stopped");
		thread.interrupt();
		Uninterruptibles.joinUninterruptibly(thread);
		thread = null;
	}

	/**
	 * Running is defined only by a non-null thread. Every method that checks it therefore throws
	 * before start2, and also after release.
	 */
	public final boolean isStarted()
	{
		return thread != null;
	}

	public final int dequeueInput(long timeoutUs)
	{
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		synchronized (inputInfos) {
			/* try to get a free input right away */
			int inputIndex = findFreeInputIndex();
			if (inputIndex != -1 || timeoutUs == 0) {
				return inputIndex;
			} else {
				/* wait until we have an input */
				try {
					// A negative timeout waits with no limit. After any wakeup or interrupt there
					// is exactly one retry, which may still return -1.
					if (timeoutUs < 0) {
						inputInfos.wait();
					} else {
						long timeoutMs = timeoutUs / 1000;
						inputInfos.wait(timeoutMs, (int) (timeoutUs - 1000 * timeoutMs));
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return findFreeInputIndex();
			}
		}
	}

	public final int dequeueOutput(MediaCodec.BufferInfo outInfo, long timeoutUs)
	{
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}

		// The format change is reported once, before any decoded buffer.
		if (formatChanged) {
			formatChanged = false;
			return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
		}

		try {
			BufferInfo info = null;
			// A timeout of 0 polls, a negative timeout blocks, and a positive timeout waits up to
			// that many microseconds.
			if (timeoutUs == 0) {
				info = outputQueue.poll();
			} else if (timeoutUs < 0) {
				info = outputQueue.take();
			} else {
				info = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
			}
			if (info != null) {
				synchronized (info) {
					int currentPos = info.buffer.position();
					// Offset and size come from the buffer's position and limit. An empty or
					// failed decode has limit 0, so, for example, an end-of-stream-only input
					// comes out as size 0 with the EOS flag set.
					outInfo.set(currentPos, info.buffer.limit() - currentPos, info.timestampUs, info.flags);
					// Held by the client until releaseOutputBuffer() releases it.
					info.busy = true;
					return info.index;
				}
			}
		} catch (InterruptedException e) {
			// The interrupt status is restored and the caller is told to try again later.
			Thread.currentThread().interrupt();
		}

		return MediaCodec.INFO_TRY_AGAIN_LATER;
	}


	private native Config nativeConfigure(byte[] magicCookie);
	/**
	 * Set in the same way as ALACEncoder.nativeLoaded; isNativeLoaded reports it.
	 */
	public static boolean nativeLoaded = false;
	static {
		try {
			if (Native.isLoaded()) {
				nativeLoaded = true;
			}
		} catch (UnsatisfiedLinkError e) {
			Log.e("AlacMediaCodec", "error loading native library", e);
		}
	}

	/* private */
	private native void nativeCreate();
	private native int nativeDecode(ByteBuffer inBuffer, ByteBuffer outBuffer);
	private native void nativeDispose();

	/* BufferInfo */
	public static class BufferInfo
	{
		/**
		 * busy means the buffer is claimed. An input is claimed from dequeue until queued. An
		 * output is claimed from the moment the worker picks it until the client releases it.
		 */
		public BufferInfo(int index, int capacity)
		{
			this.index = index;
			this.buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
		}

		public int index;
		public long timestampUs;
		public int flags;
		public ByteBuffer buffer;
		public boolean busy;
		public int state; /* 0=free, 1=queued (input: for decode, output: for client) */
	}

	/* Config */
	public static class Config
	{
		int frameLength;
		int compatibleVersion;
		int bitDepth;
		int pb;
		int mb;
		int kb;

		int numChannels;
		int maxRun;
		int maxFrameBytes;
		int avgBitRate;
		int sampleRate;

		int outBitDepth;
		int outSampleRate;
		int outNumChannels;
		@Override
		public String toString() {
			String ret = "Config { ";
			ret += "frameLength=" + frameLength + ", ";
			ret += "compatibleVersion=" + compatibleVersion + ", ";
			ret += "bitDepth=" + bitDepth + ", ";
			ret += "pb=" + pb + ", ";
			ret += "mb=" + mb + ", ";
			ret += "kb=" + kb + ", ";
			ret += "numChannels=" + numChannels + ", ";
			ret += "maxRun=" + maxRun + ", ";
			ret += "maxFrameBytes=" + maxFrameBytes + ", ";
			ret += "avgBitRate=" + avgBitRate + ", ";
			ret += "sampleRate=" + sampleRate + ", ";
			ret += "outBitDepth=" + outBitDepth + ", ";
			ret += "outSampleRate=" + outSampleRate + ", ";
			ret += "outNumChannels=" + outNumChannels;
			ret += " }";
			return ret;
		}
	}

	/* fields */
	private long mNativeHandle = 0;

	/**
	 * The number of buffers in each direction, which also sets the capacity of each queue.
	 */
	private static final int INPUT_CAPACITY = 4;
	private static final int OUTPUT_CAPACITY = 4;

	public ArrayList<ByteBuffer> inputBuffers = null;
	public ArrayList<ByteBuffer> outputBuffers = null;
	public BufferInfo[] inputInfos = null;
	public BufferInfo[] outputInfos = null;
	public ArrayBlockingQueue<BufferInfo> inputQueue = null;
	public ArrayBlockingQueue<BufferInfo> outputQueue = null;

	public boolean formatChanged = false;
	public Thread thread = null;
	public Config config = null;

	/**
	 * Runs at audio priority until interrupted. stopThread's interrupt ends a blocking take, wait
	 * or put, and the catch restores the interrupt flag so the while check then exits.
	 */
	public Runnable decodeRunnable = new Runnable()
	{
		public void run()
		{
			Thread thread = Thread.currentThread();

			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

			while (!thread.isInterrupted()) {
				try {
					// Block until we have input and output
					BufferInfo input = inputQueue.take();
					BufferInfo output = null;
					// Waits until releaseOutputBuffer() releases an output buffer and notifies outputInfos.
					synchronized (outputInfos) {
						do {
							// findFreeOutputInfo marks the output busy, so the client cannot
							// dequeue it during decoding. It stays busy until releaseOutputBuffer.
							output = findFreeOutputInfo();
							if (output != null) {
								break;
							}
							outputInfos.wait();
						} while (true);
					}
					// Decode
					output.buffer.clear();
					output.flags = input.flags;
					output.timestampUs = input.timestampUs;
					int result = 0;
					// An empty input still produces an output carrying its flags and timestamp,
					// with limit 0. A decode error does the same and is only logged, not passed to
					// the client.
					if (input.buffer.limit() - input.buffer.position() > 0) {
						result = nativeDecode(input.buffer, output.buffer);
						if (result != 0) {
							Log.e("AlacMediaCodec", "nativeDecode error: " + result);
							output.buffer.limit(0);
						}
					} else {
						output.buffer.limit(0);
					}

					// Transfer to output
					synchronized (inputInfos) {
						synchronized (input) {
							input.state = 0;
							inputInfos.notify();
						}
					}

					synchronized (outputInfos) {
						synchronized (output) {
							output.state = 1;
							outputQueue.put(output);
						}
					}
				} catch (InterruptedException e) {
					thread.interrupt();
				}
			}
		}
	};

}
