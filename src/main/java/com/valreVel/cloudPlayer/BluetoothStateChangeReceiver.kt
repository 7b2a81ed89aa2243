/*
 * Starts playback when a Bluetooth A2DP device reports that it has connected. Playback starts only
 * if the autoplay check in SettingsUtils passes and no phone call is active. The receiver then
 * waits for the media session connection to report true on connectedState before calling play. Its
 * observer removes itself on that first true value, so one broadcast triggers at most one play
 * call.
 */
package com.valreVel.cloudPlayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager
import android.util.Log

class BluetoothStateChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action!!
        Log.d(TAG, "onReceive: $action")
        // Only A2DP connection-state broadcasts whose EXTRA_STATE equals STATE_CONNECTED get
        // through. A missing extra reads as -1, and it is ignored along with the connecting and
        // disconnecting states.
        when {
            (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == action
                    && intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) -> {
                if (SettingsUtils.isBluetoothAutoplayReady(context)) {
                    // If the call-state query fails, the error is only logged and autoplay goes on
                    // as if no call were active.
                    try {
                        val telecomManager =
                            context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                        if (telecomManager.isInCall) {
                            Log.d(TAG, "isInCall, aborting autoplay")
                            // Returning here means no observer is registered, so nothing for this
                            // broadcast can start playback later.
                            return
                        }
                    } catch (se: SecurityException) {
                        Log.e(TAG, "isInCall security error", se)
                    } catch (e: Exception) {
                        Log.e(TAG, "isInCall error", e)
                    }
                    val mediaSessionConnection = MediaSessionConnection.getOrCreate(context)
                    // lateinit lets the lambda refer to itself so it can pass itself to removeObserver.
                    lateinit var observer: (Boolean?) -> Unit
                    // Waits for the session to connect, then stops observing and starts playback
                    observer = { value: Boolean? ->
                        if (value == true) {
                            mediaSessionConnection.connectedState.removeObserver(observer)
                            // If getTransportControls returns null, play is skipped. The observer
                            // has already been removed, so there is no retry.
                            mediaSessionConnection.getTransportControls()?.play()
                        }
                    }
                    // observeForever takes no lifecycle owner, so the observer stays registered
                    // until a true value arrives.
                    mediaSessionConnection.connectedState.observeForever(observer)
                }
            }
        }
    }

    companion object {
        private const val TAG = "BluetoothStateChangeReceiver"
    }
}
