package com.valreVel.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Tells the playback callbacks of phone calls: a ringing or active call takes the output for a
 * while, and its end gives it back. Works through TelephonyCallback, so only where that exists
 * (isSupported); callers listen with a PhoneStateListener elsewhere.
 */
public class PhoneCallMonitor {
    private static final String TAG = "PhoneCallMonitor";

    private final TelephonyManager telephonyManager;
    private final Context context;
    private final PlaybackCallbacks callbacks;
    private CallStateCallback callStateCallback = null;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public PhoneCallMonitor(Context context, PlaybackCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Starts listening; a second start while listening does nothing. Without permission to read
     * the call state nothing is heard.
     */
    public void start() {
        if (callStateCallback != null || telephonyManager == null) {
            return;
        }
        try {
            callStateCallback = new CallStateCallback();
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callStateCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "cannot listen to the call state", e);
            callStateCallback = null;
        }
    }

    public void stop() {
        if (callStateCallback != null) {
            telephonyManager.unregisterTelephonyCallback(callStateCallback);
            callStateCallback = null;
        }
    }

    private class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                callbacks.onAudioFocusGain();
            } else {
                callbacks.onAudioFocusChange(true, false);
            }
        }
    }
}
