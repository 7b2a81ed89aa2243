package com.valreVel.media;

import android.util.Log;

public final class ALACEncoder
{

	/**
	 * Creates the native encoder state as soon as the object exists. Call dispose() when done,
	 * because nothing else in this class frees it.
	 */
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
		nativeInitialize(sampleRate, channels, bitDepth, frameLength);
	}

	public int encode(byte[] inBuffer, byte[] outBuffer, int bitSpeedHint)
	{
		return nativeEncode(inBuffer, outBuffer, bitSpeedHint);
	}

	/**
	 * This is true only if the native library reports it is loaded. A link failure is logged and
	 * leaves it false.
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
};
