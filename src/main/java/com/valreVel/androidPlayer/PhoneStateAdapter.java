package com.valreVel.androidPlayer;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Pauses for a call and resumes after it, where PhoneCallMonitor is not supported.
 */
class PhoneStateAdapter extends PhoneStateListener {
    private final MediaPlaybackService service;

    PhoneStateAdapter(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            service.onAudioFocusGain();
        } else {
            service.onAudioFocusChange(true, false);
        }
    }
}
