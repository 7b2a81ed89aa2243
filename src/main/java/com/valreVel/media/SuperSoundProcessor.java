/*
 * Filters PCM audio for a Media3 player, either copying it through unchanged or running it through
 * a native effects engine, depending on whether the current Config has an effect for the active
 * sample rate and channel count. configure records a new format, flush makes it active, sizes a
 * three-second buffer and rebuilds the native engine through applyConfig, and queueInput and
 * getOutput then move the data. A Config set from another thread through setPendingConfig is
 * applied by getOutput between buffers. Config is a value object with a Builder, a JSON round trip
 * and field-by-field equality, which is used to skip updates that change nothing.
 */
package com.valreVel.media;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuperSoundProcessor implements AudioProcessor {
    /**
     * Checked against zero before creating or disposing the native engine; the Java code here
     * never assigns it.
     */
    private long mNativeHandle = 0;

    /**
     * Becomes true only if the static block finds the library loaded and nativeInitialize returns
     * without an UnsatisfiedLinkError.
     */
    public static boolean nativeLoaded = false;

    /**
     * inputFormat is set by configure, and activeFormat is copied from it at flush, so a new
     * format takes effect only after a flush.
     */
    public AudioFormat inputFormat, activeFormat;
    /**
     * inputBuffer is one reusable scratch buffer used by both the pass-through and the native
     * path; outputBuffer is the buffer getOutput hands out next, or EMPTY_BUFFER when there is
     * nothing to hand out.
     */
    public ByteBuffer inputBuffer, outputBuffer;
    public boolean needsReconfigure;
    public boolean outputEnded;
    public boolean inputEnded;
    public boolean nativeEnabled;
    /**
     * Size in bytes: frame size × sample rate × 3. For 16-bit stereo at 44100 Hz this is 4 × 44100
     * × 3 = 529200.
     */
    public int bufferSize;

    /**
     * Volatile because setPendingConfig can run on another thread; the audio side consumes the
     * value in applyConfig.
     */
    public volatile Config pendingConfig;
    public volatile Config activeConfig;

    static {
        try {
            if (Native.isLoaded()) {
                nativeInitialize();
                nativeLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e("SuperSoundProcessor", "error loading native library", e);
        }
    }

    public static boolean isLoaded() {
        return nativeLoaded;
    }

    public static native void nativeInitialize();
    public native void nativeCreate();
    public native void nativeConfigure(Config config,
                                       int inputEncoding, int inputSampleRate, int inputChannelCount,
                                       int outputEncoding, int outputSampleRate, int outputChannelCount);
    public native int nativeQueueInput(@Nullable ByteBuffer inputBuffer);
    public native int nativeGetOutput(ByteBuffer outputBuffer);
    public native void nativeDispose();

    //-- AudioProcessor implementation --//

    public SuperSoundProcessor(Config config) {
        activeConfig = config;
        inputFormat = activeFormat = AudioFormat.NOT_SET;
        inputBuffer = outputBuffer = EMPTY_BUFFER;
    }

    @Override
    public AudioFormat configure(AudioFormat audioFormat) throws UnhandledAudioFormatException {
        // Only 8-, 16- and 32-bit PCM are accepted; any other encoding throws, so the player does
        // not route that stream here.
        if (audioFormat.encoding != C.ENCODING_PCM_8BIT
                && audioFormat.encoding != C.ENCODING_PCM_16BIT
                && audioFormat.encoding != C.ENCODING_PCM_32BIT) {
            throw new UnhandledAudioFormatException(audioFormat);
        }

        inputFormat = audioFormat;
        needsReconfigure = true;

        // The same format is returned, because both processing paths keep encoding, rate and
        // channel count unchanged.
        return inputFormat;
    }

    @Override
    public void flush() {
        // An inactive processor skips the rebuild and only clears its output and end flags.
        if (isActive()) {
            activeFormat = inputFormat;
            bufferSize = Util.getPcmFrameSize(activeFormat.encoding, activeFormat.channelCount)
                    * activeFormat.sampleRate * 3; // 3 secs
            // The engine is rebuilt when the format changed, or when it was in use and had either
            // seen end of stream or has loudness normalisation on. The rebuild discards any state
            // the engine held.
            if (needsReconfigure ||
                    (nativeEnabled && (inputEnded || activeConfig.hasLoudnorm()))) {
                needsReconfigure = false;
                // dispose and recreate native processor
                if (mNativeHandle != 0) {
                    // The old instance is disposed first; applyConfig then creates a new one only
                    // if mNativeHandle reads zero.
                    nativeDispose();
                }
                applyConfig();
            }
        }
        outputBuffer = EMPTY_BUFFER;
        outputEnded = false;
        inputEnded = false;
    }

    @Override
    public boolean isActive() {
        return inputFormat != AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // An empty buffer is ignored, so it never replaces pending output.
        if (!inputBuffer.hasRemaining()) {
            return;
        }
        if (nativeEnabled) {
            // The count this returns is ignored; the whole buffer is marked consumed below either
            // way.
            nativeQueueInput(inputBuffer);
        } else {
            // The pass-through copies the data into the scratch buffer and flips it for reading.
            // outputBuffer then points at that same object, so the data stays valid only until the
            // scratch buffer is reused.
            ByteBuffer buffer = prepareInputBuffer(inputBuffer.remaining());
            buffer.put(inputBuffer).flip();
            outputBuffer = this.inputBuffer;
        }
        // Marking all input consumed stops the caller from offering the same bytes again.
        inputBuffer.position(inputBuffer.limit());
    }

    @Override
    public void queueEndOfStream() {
        if (nativeEnabled) {
            // A null buffer signals end of stream to the native engine.
            nativeQueueInput(null);
        }
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        if (nativeEnabled) {
            // The native engine writes into the shared scratch buffer, sized to three seconds of
            // audio.
            ByteBuffer outputBuffer = prepareInputBuffer(bufferSize);
            int removed = nativeGetOutput(outputBuffer);
            // A return of 0 publishes the scratch buffer as the next output, and -4 marks the
            // native stream as drained. Any other value leaves outputBuffer unchanged.
            if (removed == 0) {
                this.outputBuffer = inputBuffer;
            } else if (removed == -4) {
                // native processor has no more output
                outputEnded = true;
            }
        }
        // A pending config is applied here, between buffers, on the thread that pulls the output.
        if (pendingConfig != null) {
            applyConfig();
        }
        ByteBuffer outputBuffer = this.outputBuffer;
        // Each output is handed out only once; resetting to EMPTY_BUFFER lets isEnded see that
        // everything has been drained.
        this.outputBuffer = EMPTY_BUFFER;
        return outputBuffer;
    }

    @Override
    public boolean isEnded() {
        // Ending needs three things: input ended, no output waiting, and, in native mode, the -4
        // drained signal from nativeGetOutput.
        return inputEnded && outputBuffer == EMPTY_BUFFER && (!nativeEnabled || outputEnded);
    }

    @Override
    public void reset() {
        // The format and flags return to their initial state and the engine is disposed.
        // activeConfig and pendingConfig are kept, so the next configure and flush reuse them.
        inputFormat = activeFormat = AudioFormat.NOT_SET;
        inputBuffer = outputBuffer = EMPTY_BUFFER;
        needsReconfigure = false;
        outputEnded = false;
        inputEnded = false;
        nativeEnabled = false;
        if (mNativeHandle != 0) {
            nativeDispose();
        }
    }

    // internal:

    public final void applyConfig() {
        // Takes the pending config, clearing it, or falls back to the active one, then decides
        // from activeFormat whether native processing is needed. When it is not, an existing
        // native instance is left as it is.
        Config config = pendingConfig;
        pendingConfig = null;
        if (config != null) {
            activeConfig = config;
        } else {
            config = activeConfig;
        }
        nativeEnabled = config.hasEffect(activeFormat.sampleRate, activeFormat.channelCount);
        if (nativeEnabled) {
            if (mNativeHandle == 0) {
                nativeCreate();
            }
            // Input and output use identical format arguments, which matches configure returning
            // the input format unchanged.
            nativeConfigure(activeConfig,
                    activeFormat.encoding, activeFormat.sampleRate, activeFormat.channelCount,
                    activeFormat.encoding, activeFormat.sampleRate, activeFormat.channelCount);
        }
    }

    public final ByteBuffer prepareInputBuffer(int size) {
        // The buffer only grows. A new one is allocated direct and in native byte order, the form
        // JNI code can address. After clear() the limit is the full capacity, which may be more
        // than size.
        if (inputBuffer.capacity() < size) {
            inputBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        } else {
            inputBuffer.clear();
        }
        return inputBuffer;
    }

    public void setPendingConfig(Config config) {
        // A config equal to the pending or the active one is dropped, so an unchanged setting does
        // not trigger applyConfig.
        if (!config.equals(pendingConfig) && !config.equals(activeConfig)) {
            pendingConfig = config;
        }
    }

    public static class Config {
        /**
         * Every band array holds exactly this many gains; the setters and fromJson enforce this
         * length.
         */
        private static final int EQ_BAND_COUNT = 10;

        public static class Builder {
            public int mode = 0;
            public int bassBoost = 0;
            public int eqEnabled = 0;
            public double eqPreAmpGain = 0.0;
            public double loudnormI = 0.0;
            public double loudnormLRA = 0.0;
            public double loudnormTP = 0.0;
            public double[] eqBandGains = new double[EQ_BAND_COUNT];

            public Builder() {
            }

            /**
             * Copies the gains one by one, so editing the builder never changes the source config.
             */
            public Builder(Config config) {
                mode = config.mMode;
                bassBoost = config.mBassBoost;
                eqEnabled = config.mEqEnabled;
                eqBandGains = new double[EQ_BAND_COUNT];
                for (int i = 0; i < eqBandGains.length; ++i) {
                    eqBandGains[i] = config.mEqBandGains[i];
                }
                eqPreAmpGain = config.mEqPreAmpGain;
                loudnormI = config.mLoudnormI;
                loudnormLRA = config.mLoudnormLRA;
                loudnormTP = config.mLoudnormTP;
            }

            public Builder setMode(int mode) {
                this.mode = mode;
                return this;
            }

            public Builder setBassBoost(boolean enable) {
                // Bass boost is stored as level 5 or 0; getBassBoost and hasEffect only test
                // whether it is above zero.
                bassBoost = enable ? 5 : 0;
                return this;
            }

            public Builder setEqBandGain(int bandIndex, double gain) {
                // Valid indexes are 0 to 9; anything else throws instead of writing past the
                // array.
                if (bandIndex < 0 || bandIndex >= eqBandGains.length) {
                    throw new IllegalArgumentException("invalid bandIndex");
                }
                eqBandGains[bandIndex] = gain;
                return this;
            }

            public Builder setEqBandGains(double[] eqBandGains) {
                // The array must have exactly ten gains; they are copied, so the caller's array
                // can change later without effect.
                if (eqBandGains == null || eqBandGains.length != EQ_BAND_COUNT) {
                    throw new IllegalArgumentException("invalid eqBandGains");
                }
                for (int i = 0; i < this.eqBandGains.length; ++i) {
                    this.eqBandGains[i] = eqBandGains[i];
                }
                return this;
            }

            public Builder setEqPreAmpGain(double gain) {
                eqPreAmpGain = gain;
                return this;
            }

            public Builder setEqEnabled(boolean enable) {
                // The public field could have been set to null; this restores a zeroed array so
                // that build() can clone it.
                if (eqBandGains == null) {
                    eqBandGains = new double[EQ_BAND_COUNT];
                }
                eqEnabled = enable ? 1 : 0;
                // Enabling EQ clears mode and bass boost, but a later setMode or setBassBoost call
                // sets them again, so the order of calls matters.
                if (enable) {
                    // eq overrides mode & bassBoost
                    mode = 0;
                    bassBoost = 0;
                }
                return this;
            }

            public Builder setLoudnorm(double i, double lra, double tp) {
                loudnormI = i;
                loudnormLRA = lra;
                loudnormTP = tp;
                return this;
            }

            public Config build() {
                Config config = new Config();
                config.mMode = mode;
                config.mBassBoost = bassBoost;
                config.mEqEnabled = eqEnabled;
                // Cloned so that later builder edits do not reach a built config.
                config.mEqBandGains = eqBandGains.clone();
                config.mEqPreAmpGain = eqPreAmpGain;
                config.mLoudnormI = loudnormI;
                config.mLoudnormLRA = loudnormLRA;
                config.mLoudnormTP = loudnormTP;
                return config;
            }
        }

        protected int mMode = 0;
        protected int mBassBoost = 0;
        protected int mEqEnabled = 0;
        protected double[] mEqBandGains = new double[EQ_BAND_COUNT];
        protected double mEqPreAmpGain = 0.0;
        protected double mLoudnormI = 0.0;
        protected double mLoudnormLRA = 0.0;
        protected double mLoudnormTP = 0.0;

        public int getMode() {
            return mMode;
        }

        public boolean getBassBoost() {
            return mBassBoost > 0;
        }

        public double[] getEqBandGains() {
            return mEqBandGains;
        }

        public boolean isEqEnabled() {
            return mEqEnabled == 1;
        }

        public double getEqPreAmpGain() {
            return mEqPreAmpGain;
        }

        public boolean hasEffect(int sampleRate, int channelCount) {
            // EQ, bass boost or loudness normalisation always need the engine. Otherwise mode 1
            // needs 44100 Hz, and any nonzero mode needs stereo: mode 1 at 48000 gives false, mode
            // 2 in mono gives false, mode 2 in stereo at 48000 gives true.
            if (mEqEnabled == 1 || mBassBoost > 0 || mLoudnormI != 0.0) {
                return true;
            }
            if (mMode == 1 && sampleRate != 44100) {
                return false;
            }
            return mMode != 0 && channelCount == 2;
        }

        public boolean hasLoudnorm() {
            return mLoudnormI != 0.0;
        }

        public static Config fromJson(String str) {
            Config config = new Config();
            try {
                JSONObject json = new JSONObject(str);
                // mode and bassBoost are required. If either is missing, the exception is logged
                // and the config is returned with the fields read so far and defaults for the
                // rest.
                config.mMode = json.getInt("mode");
                config.mBassBoost = json.getInt("bassBoost");
                config.mEqEnabled = json.optInt("eqEnabled", 0);
                config.mEqBandGains = new double[EQ_BAND_COUNT];
                JSONArray eqGains = json.optJSONArray("eqBandGains");
                // Gains are read only from an array of exactly ten entries; otherwise all bands
                // stay at 0.0.
                if (eqGains != null && eqGains.length() == EQ_BAND_COUNT) {
                    for (int i = 0; i < config.mEqBandGains.length; ++i) {
                        config.mEqBandGains[i] = eqGains.getDouble(i);
                    }
                }
                config.mEqPreAmpGain = json.optDouble("eqPreAmpGain", 0.0);
                config.mLoudnormI = json.optDouble("loudnormI", 0.0);
                config.mLoudnormLRA = json.optDouble("loudnormLRA", 0.0);
                config.mLoudnormTP = json.optDouble("loudnormTP", 0.0);
            } catch (Exception e) {
                Log.e("SuperSoundProcessor", "error reading config from json", e);
            }
            return config;
        }

        public String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("mode", mMode);
                json.put("bassBoost", mBassBoost);
                json.put("eqEnabled", mEqEnabled);
                for (int i = 0; i < mEqBandGains.length; ++i) {
                    // Calling accumulate ten times under one key builds a ten-element array, which
                    // is the shape fromJson accepts.
                    json.accumulate("eqBandGains", mEqBandGains[i]);
                }
                json.put("eqPreAmpGain", mEqPreAmpGain);
                json.put("loudnormI", mLoudnormI);
                json.put("loudnormLRA", mLoudnormLRA);
                json.put("loudnormTP", mLoudnormTP);
                return json.toString();
            } catch (Exception e) {
                Log.e("SuperSoundProcessor", "error converting config to json", e);
            }
            // Reached only when serialisation throws, so toString can also return null.
            return null;
        }

        @Override
        public String toString() {
            return toJson();
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals compares, folding each double's 64-bit pattern
            // into an int.
            final int prime = 31;
            int result = 1302;
            result = result + mMode;
            result = prime * result + mBassBoost;
            result = prime * result + mEqEnabled;
            for (int i = 0; i < mEqBandGains.length; ++i) {
                long temp = Double.doubleToLongBits(mEqBandGains[i]);
                result = prime * result + (int) (temp ^ (temp >>> 32));
            }
            double[] fv = {
                    mEqPreAmpGain,
                    mLoudnormI, mLoudnormLRA, mLoudnormTP
            };
            for (int i = 0; i < fv.length; ++i) {
                long temp = Double.doubleToLongBits(fv[i]);
                result = prime * result + (int) (temp ^ (temp >>> 32));
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Config)) {
                return false;
            }
            Config other = (Config) obj;
            // All scalar fields and the array length must match before the gains are compared one
            // by one.
            if (mMode != other.mMode
                    || mBassBoost != other.mBassBoost
                    || mEqEnabled != other.mEqEnabled
                    || mEqPreAmpGain != other.mEqPreAmpGain
                    || mEqBandGains.length != other.mEqBandGains.length
                    || mLoudnormI != other.mLoudnormI
                    || mLoudnormLRA != other.mLoudnormLRA
                    || mLoudnormTP != other.mLoudnormTP) {
                return false;
            }
            for (int i = 0; i < mEqBandGains.length; ++i) {
                if (mEqBandGains[i] != other.mEqBandGains[i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
