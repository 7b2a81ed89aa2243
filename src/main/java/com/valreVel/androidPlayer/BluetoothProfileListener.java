package com.valreVel.androidPlayer;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;

/**
 * Keeps the service's A2DP profile proxy while it is connected.
 */
class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    private final MediaPlaybackService service;

    BluetoothProfileListener(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.A2DP) {
            synchronized (service.profileLock) {
                service.a2dpProfile = (BluetoothA2dp) proxy;
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.A2DP) {
            synchronized (service.profileLock) {
                service.a2dpProfile = null;
            }
        }
    }
}
