package com.valreVel.cloudPlayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.lifecycle.Observer
import com.valreVel.util.Log

/**
 * Sends media button events to [MediaSessionConnection] once it is connected.
 */
class MediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Only ACTION_MEDIA_BUTTON broadcasts that carry a KeyEvent extra are forwarded; anything
        // else is logged and dropped.
        if (intent != null && Intent.ACTION_MEDIA_BUTTON == intent.action && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)

            val mediaSessionConnection = MediaSessionConnection.getOrCreate(context)

            // The observer removes itself on the first true value, so each broadcast is dispatched
            // at most once. Null or false values keep it waiting.
            val connectedObserver = object: Observer<Boolean?> {
                override fun onChanged(connected: Boolean?) {
                    if (connected == true) {
                        mediaSessionConnection.connectedState.removeObserver(this)

                        // If the controller is still null at this point, the key event is silently
                        // lost.
                        mediaSessionConnection.mediaController?.dispatchMediaButtonEvent(keyEvent)
                    }
                }
            }
            // observeForever is not tied to any lifecycle, which a receiver does not have. If
            // connectedState already holds true, LiveData delivers it right away.
            mediaSessionConnection.connectedState.observeForever(connectedObserver)
        } else {
            Log.log("MediaButtonReceiver", "Ignore unsupported intent: $intent")
        }

    }
}
