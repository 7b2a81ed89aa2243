/*
 * Keeps one shared connection to the AudioPlayerService media session and republishes its state as
 * LiveData. Construction starts the browser connecting, and onConnected builds a
 * MediaControllerCompat, registers a controller callback and sends a "GetBinder" command. Only
 * when that command's result carries the service binder are service, playbackState, metadata and
 * connectedState filled in. The controller callback then keeps metadata and playback state
 * current. Suspension and session destruction both clear the service and controller, then either
 * reconnect at once or leave a flag that getOrCreate consumes.
 */
package com.valreVel.cloudPlayer

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.BundleCompat
import androidx.lifecycle.MutableLiveData
import com.valreVel.util.Log

class MediaSessionConnection(context: Context) {
    /**
     * Declared before browser because property initializers run in order, and the browser
     * constructor needs this callback.
     */
    private val connectionCallback = MediaBrowserConnectionCallback(context)
    private val browser = MediaBrowserCompat(
        context,
        ComponentName(context, AudioPlayerService::class.java),
        connectionCallback, null
    )
    /**
     * Starts false so observers see "disconnected" until the binder round-trip completes.
     */
    val connectedState = MutableLiveData<Boolean>().apply { value = false }
    val playbackState = MutableLiveData<PlaybackStateCompat>()
    val metadata = MutableLiveData<MediaMetadataCompat>()

    var service : AudioPlayerService? = null
        private set
    var mediaController: MediaControllerCompat? = null
        private set
    @Volatile
    private var reconnectPending = false

    fun getTransportControls(): MediaControllerCompat.TransportControls? {
        return mediaController?.transportControls
    }

    private inner class MediaBrowserConnectionCallback(val context: Context) : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The session token is only usable once the browser is connected, so the controller
            // can only be built here.
            mediaController = MediaControllerCompat(context, browser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
            mediaController?.let { controller ->
                controller.sendCommand("GetBinder",
                    null, object : ResultReceiver(Handler()) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        resultData?.let { bundle ->
                            BundleCompat.getBinder(bundle, "Binder")?.let { binder ->
                                service = (binder as AudioPlayerService.LocalBinder).service
                                playbackState.value = mediaController?.playbackState
                                metadata.value = mediaController?.metadata
                                // Set last, so an observer reacting to true already finds service,
                                // playback state and metadata populated.
                                connectedState.value = true
                            }
                        }
                    }
                })
            }
        }
        override fun onConnectionFailed() {
            Log.v(TAG, "onConnectionFailed")
            connectedState.value = false
        }
        override fun onConnectionSuspended() {
            Log.v(TAG, "onConnectionSuspended")
            // Cleared so getTransportControls returns null while disconnected.
            service = null
            mediaController = null
            connectedState.value = false
            if (connectedState.hasActiveObservers()) {
                // still observed: reconnect right away
                browser.disconnect()
                browser.connect()
            }
            else
                // nobody observing: reconnect on the next getOrCreate
                reconnectPending = true
        }
    }

    private inner class MediaControllerCallback() : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // The qualifier is needed because the parameter named metadata shadows the outer
            // LiveData.
            this@MediaSessionConnection.metadata.value = metadata
        }
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.value = state
        }
        /**
         * Queue changes are ignored.
         */
        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
        }
        override fun onSessionDestroyed() {
            Log.v(TAG, "onSessionDestroyed")
            // A destroyed session goes through the same clear-and-reconnect path as a suspension.
            connectionCallback.onConnectionSuspended()
        }
    }

    companion object {
        private const val TAG = "MediaSessionConnection"

        @Volatile
        private var instance : MediaSessionConnection? = null

        /**
         * Synchronized on the companion, so concurrent first calls build only one instance; later
         * calls also perform a deferred reconnect and clear its flag.
         */
        fun getOrCreate(context: Context) : MediaSessionConnection {
            return synchronized(this) {
                if (instance == null)
                    // The application context is used so the shared instance does not keep an
                    // Activity alive.
                    instance = MediaSessionConnection(context.applicationContext)
                else {
                    instance?.let {
                        if (it.reconnectPending) {
                            it.reconnectPending = false
                            it.browser.disconnect()
                            it.browser.connect()
                        }
                    }
                }
                instance!!
            }
        }
    }

    /**
     * Runs after every property initializer above it, so the callback, browser and LiveData exist
     * before connecting starts.
     */
    init {
        browser.connect()
    }
}
