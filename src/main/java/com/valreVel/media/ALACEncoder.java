/*
 * Wraps a native ALAC encoder. The constructor creates the native state and dispose frees it.
 * initialize keeps the stream parameters in Java fields and also passes them to native code.
 * encode hands the input and output arrays to native code and returns its int result.
 * getMagicCookie builds its bytes only from the kept fields, so it must be called after
 * initialize; before that, each of those values is 0.
 */
package com.valreVel.media;

import android.util.Log;

public final class ALACEncoder
{

	public ALACEncoder()
	{
		nativeCreate();
	}

	public void dispose()
	{
		nativeDispose();
	}

	public void initialize(int sampleRate, int channels, int bitDepth, int frameLength)
	{
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitDepth = bitDepth;
		this.frameLength = frameLength;
		nativeInitialize(sampleRate, channels, bitDepth, frameLength);
	}

	/**
	 * The 24-byte ALACSpecificConfig for the values given to initialize, big-endian, with the
	 * standard tuning (pb 40, mb 10, kb 14, maxRun 255). maxFrameBytes and avgBitRate are 0, unknown.
	 */
	public byte[] getMagicCookie()
	{
		// bitDepth and channels are each cast to a single byte, so 24 bits and 2 channels become
		// bytes 24 and 2, while values above 255 lose their high bits.
		return java.nio.ByteBuffer.allocate(24)
		        .putInt(frameLength)
		        .put((byte)0)
		        .put((byte)bitDepth)
		        .put((byte)40)
		        .put((byte)10)
		        .put((byte)14)
		        .put((byte)channels)
		        .putShort((short)255)
		        .putInt(0)
		        .putInt(0)
		        .putInt(sampleRate)
		        .array();
	}

	public int encode(byte[] inBuffer, byte[] outBuffer, int bitSpeedHint)
	{
		return nativeEncode(inBuffer, outBuffer, bitSpeedHint);
	}

	/**
	 * Becomes true only when Native.isLoaded() returns true. An UnsatisfiedLinkError during that
	 * check is logged and leaves it false.
	 */
	public static boolean nativeLoaded = false;
	static {
		try {
			if (Native.isLoaded()) {
				nativeLoaded = true;
			}
		} catch (UnsatisfiedLinkError e) {
			Log.e("ALACEncoder", "error loading native library", e);
		}
	}

	/* native */
	public native void nativeCreate();
	public native void nativeDispose();
	public native void nativeInitialize(int sampleRate, int channels, int bitDepth, int frameLength);
	public native int nativeEncode(byte[] inBuffer, byte[] outBuffer, int bitSpeedHint);

	private long mNativeHandle = 0L;
	private int sampleRate;
	private int channels;
	private int bitDepth;
	private int frameLength;
};
