/*
 * Runs background playback as an Android service. It keeps a queue of item ids, a MediaDomain that
 * turns those ids into metadata, artwork, URIs and streams, and a MediaRenderer that plays them:
 * the on-device LocalRenderer or one chosen through the RendererManager. Commands come from
 * broadcasts, start intents, binder clients and audio-focus callbacks, and lead to openDomain,
 * play, pause, stop or next, which move queueIndex and reopen the current item. Play-state changes
 * pass through transitionPlayState to the remote control, broadcasts and Last.fm. notifyChange
 * also saves the queue, which restoreState reads back at creation.
 */
package com.valreVel.androidPlayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valreVel.androidPlayer.magicradio.DMCA;
import com.valreVel.androidPlayer.remote.RemoteControlClientCompat;
import com.valreVel.androidPlayer.remote.RemoteControlRegistrar;
import com.valreVel.media.LocalRenderer;
import com.valreVel.media.MediaRenderer;
import com.valreVel.media.MediaRenderer.PlayState;
import com.valreVel.media.RendererCallbacks;
import com.valreVel.media.RendererEventListener;
import com.valreVel.media.RendererInfo;
import com.valreVel.media.RendererManager;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.providers.media.shared.MediaUris;
import com.valreVel.util.CardIdUtils;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.JobQueue;
import com.valreVel.util.PhoneCallMonitor;
import com.valreVel.util.PlaybackCallbacks;
import com.valreVel.util.PreferenceHelper;
import com.valreVel.util.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The NewApi lint check is switched off for the whole class; newer platform calls are instead
 * guarded at run time by Build.VERSION.SDK_INT checks, as in buildNotification, initBluetooth and
 * hasPairedA2dpDevices.
 */
@SuppressLint("NewApi")
public class MediaPlaybackService extends Service implements MediaScannerConnection.MediaScannerConnectionClient,
        PlaybackCallbacks {
    static int instanceCount = 1;
    RemoteControlClientCompat remoteControl;
    private PhoneCallMonitor phoneCallMonitor;
    private MediaScannerConnection mediaScanner;
    /**
     * The on-device renderer, created in onCreate and released and set to null in onDestroy;
     * renderer points at it at creation and after useLocalRenderer.
     */
    volatile LocalRenderer localRenderer;
    /**
     * URI that play set up for the current item; saveState stores it as "path", and stopPlayback
     * clears it.
     */
    Uri currentUri;
    /**
     * Scaled offset of the last seek a held scan key issued; used to throttle further seeks.
     */
    private long scanOffset;
    PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs;
    /**
     * Card id of the storage directory, read at creation and saved with the full state so
     * restoreState can tell whether the storage changed.
     */
    int cardId;
    Toast playlistToast;
    WeakReference<Bitmap> artworkRef;
    int streamPort;
    Toast errorToast;

    String positionKey = "position";

    StreamProxy streamProxy = null;

    /**
     * 1 means playOrder is a shuffled copy; 0 means playOrder shares the queue array. restoreState
     * maps any other saved value to 0.
     */
    int shuffleMode = 0;
    /**
     * nextTrack wraps to the first item for 2 and reopens the last item for 1 at the end of the
     * queue, and stops there for 0; restoreState keeps only 0, 1 and 2.
     */
    int repeatMode = 0;

    int queueGeneration = 0;
    /**
     * Base queue of ids in the order they were added; only the first queueSize entries are valid,
     * and growArray can leave the array longer.
     */
    long [] queue = null;
    /**
     * Playback order that queueIndex, getCurrentId and getQueue index: a permutation of queue when
     * shuffled, otherwise the same array as queue.
     */
    long [] playOrder = null;
    /**
     * When false, saveState writes nothing.
     */
    boolean persistState = true;

    /**
     * Id whose URI play last set up; savePosition records positions only for this id, and
     * stopPlayback resets it to -1.
     */
    long lastPlayingId = -1;
    /**
     * Count of valid entries in both queue and playOrder.
     */
    int queueSize = 0;
    /**
     * Current position in playOrder; removeFromQueue sets it to -1 when the queue empties.
     */
    int queueIndex = -1;

    /**
     * 30 × 60 × 1000 = 1800000 ms, thirty minutes.
     */
    private final long idleTimeout = 30 * 60 * 1000;

    PlayState playState = PlayState.Stopped;

    private boolean debugEnabled = false;

    private MediaDomain.Type lastType = null;

    private long lastScrobbleId = -1;

    /**
     * openDomain sets 4 for Magic Radio and 3 for radio; other domains leave the last value.
     */
    int radioMode = 3;
    /**
     * Playback position at the start of a scan; scans seek relative to it.
     */
    private long scanBaseline = 0;

    long tempId = 0;

    MediaDomain currentDomain = null;

    private BroadcastReceiver mountReceiver = null;

    /**
     * Latest start id from handleCommand, passed to stopSelf in onUnbind.
     */
    int startId = -1;
    /**
     * True from bind or rebind until unbind.
     */
    boolean boundToClient = false;

    /**
     * Set when a transient focus loss paused playback so that a focus gain can resume it; play and
     * a permanent loss clear it.
     */
    boolean resumeOnFocus = false;

    public RendererManager rendererManager = null;

    MediaRenderer renderer = null;
    /**
     * Records a play request made while the item is still being prepared; pausePlayback clears it.
     */
    boolean pendingPlay = false;

    RendererCallbacks rendererListener = new ServiceRendererListener(this);

    DomainListener domainListener = new DomainListenerImpl(this);

    UriListener uriListener = new UriLoadListener(this);

    private PhoneStateListener phoneListener = new PhoneStateAdapter(this);

    PlaybackHandler playbackHandler = new PlaybackHandlerImpl(this);

    private BroadcastReceiver commandReceiver =
            new CommandReceiver(this);

    RendererEventListener rendererEvents = new RendererCallbackImpl(this);

    /**
     * Lowercase hex digits for encodeQueue; decodeQueue accepts only these and ';'.
     */
    private final char hexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private Handler idleHandler = new IdleHandlerImpl(this);

    private BroadcastReceiver screenReceiver =
            new ScreenReceiver(this);

    /**
     * Lock object for prefetchQueue; its length matches the 9-item prefetch window.
     */
    final long [] queueLock = new long[9];
    /**
     * Id that openCurrentTrack last took from the play order.
     */
    long currentAudioId = -1;

    DomainCallback domainCallback = new DomainCallbackImpl(this);
    JobQueue.Queue jobQueue = new JobQueue.Queue(1, null, "MediaPlayerJobs");

    private boolean foregroundStarted = false;

    private ArtworkKey lastArtworkKey = null;

    private Notification notification;

    ArtworkTask artworkTask = null;

    /**
     * 4 core and at most 6 threads, extra threads kept 999 ms when idle, and a queue of 8; with 6
     * busy and 8 waiting, the default policy rejects new tasks.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 6, 999, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(8));

    Handler notifyHandler = new NotifyHandler(this);

    private Handler uiHandler = new UiHandler(this);

    String pendingQuery = null;
    Toast dmcaToast = null;

    /**
     * Set by nextTrack so the play that follows does not broadcast the Playing state.
     */
    boolean nextPending = false;
    /**
     * Pending seek that seekTo stores before the renderer is ready, keyed by item id and, with
     * pendingSeekType, by domain type.
     */
    long seekPosition = -1, pendingSeekId = -1;
    MediaDomain.Type pendingSeekType = null;

    private final IBinder binder = new ServiceBinder(this);

    Random random = new Random();

    BluetoothA2dp a2dpProfile = null;

    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Guards a2dpProfile while hasPairedA2dpDevices reads it.
     */
    final Object profileLock = new Object();

    private Bitmap lastBitmap = null;

    public void setPlayState(PlayState state) {
        transitionPlayState(state, true, false);
    }

    public void setPlayStateNotify(PlayState state, boolean notify) {
        transitionPlayState(state, notify, false);
    }

    /**
     * Single path for play-state changes. A broadcast goes out when notify is set and either the
     * state changed or force is set; play uses force to re-announce Playing for streams. Example:
     * Paused to Paused with notify true and force false updates nothing and broadcasts nothing.
     */
    public void transitionPlayState(PlayState state, boolean notify, boolean force) {
        boolean stateChanged = this.playState != state;
        boolean changing = (notify && stateChanged) || (notify && force);
        PlayState lastState = this.playState;
        this.playState = state;
        Log.v("MediaPlaybackService", "Transitioning from " + lastState + " to " + state + (changing ? " (will notify)" : "(will not notify)") +
                (stateChanged ? " (state changed)" : " (state not changed)"));

        // Entering or leaving Error dumps the calling stack to the log, so the code path that set
        // it is recorded.
        if (lastState == PlayState.Error || state == PlayState.Error) {
            Thread.dumpStack();
        }

        // Leaving Error always broadcasts, even with notify false, so listeners that saw the error
        // learn that playback recovered.
        if (lastState == PlayState.Error && state != PlayState.Error) {
            changing = true;
        }

        // The remote control is updated only on a real change; a forced re-announcement of the
        // same state leaves it alone.
        if (stateChanged) {
            updateRemoteState(false);
        }

        if (changing) {
            notifyChange("com.valreVel.androidPlayer.playstatechanged");
        }
        // Last.fm also needs a real change and the scrobbling preference; notifyLastFm compares
        // the previous state with the playState field set above.
        if (stateChanged) {
            if (AudioFocusHelper.isScrobblingEnabled(this)) {
                notifyLastFm(lastState);
            }
        }
    }

    /**
     * Logs only when onCreate found a debug build.
     */
    private void debugLog(String msg) {
        if (debugEnabled) {
            Log.d("MRTWO-375", msg);
        }
    }

    /**
     * Turns a play-state change into Last.fm broadcasts. lastScrobbleId and lastType remember the
     * item last announced as started, so resuming that same item can send its position instead of
     * looking like a new track. Reads currentDomain without a null check, so a domain must be set.
     */
    private void notifyLastFm(PlayState lastState) {
        Intent intent = null;
        // When the domain says the current item is not to be scrobbled, an announced item is
        // closed with a complete intent and the memory reset; nothing else is sent.
        if (!currentDomain.shouldScrobble(getCurrentId())) {
            if (lastScrobbleId != -1) {
                // Send a complete intent so last.fm stops the current track
                sendBroadcast(new Intent("fm.last.android.playbackcomplete"));
                lastScrobbleId = -1;
                lastType = null;
            }
            Log.v("MediaPlaybackService", "Force stopping Last.fm scrobbling. Domain should not notify.");
            return;
        }

        Log.v("MediaPlaybackService", "Proceeding with Last.fm notification, mDomain: " + (currentDomain != null ? currentDomain.getClass().getName() : null));

        // Playing to Paused at or past the last queue index is reported as completion and clears
        // the memory; earlier it is a pause. Example: queueSize 5 with queueIndex 4 sends
        // playbackcomplete, with queueIndex 2 playbackpaused.
        if (lastState == PlayState.Playing && playState == PlayState.Paused) {
            if (queueIndex >= queueSize - 1) {
                // Send a complete intent at the end of the queue
                intent = new Intent("fm.last.android.playbackcomplete");
                lastScrobbleId = -1;
            } else {
                intent = new Intent("fm.last.android.playbackpaused");
            }
        } else if ((lastState == PlayState.Paused || (lastState == PlayState.Preparing) ||
                (lastState == PlayState.Buffering)) && playState == PlayState.Playing) {
            // Paused, Preparing or Buffering to Playing announces the track with artist, album,
            // title and duration.
            intent = new Intent("fm.last.android.metachanged");
            intent.putExtra("artist", getCurrentArtist());
            intent.putExtra("album", getCurrentAlbum());
            intent.putExtra("track", getCurrentTitle());
            intent.putExtra("duration", getTrackDuration());

            long id = getCurrentId();
            MediaDomain.Type type = getCurrentDomainType();
            // The same id and domain type as the last announcement counts as a resume, so the
            // position is attached; otherwise this item becomes the remembered one and no position
            // is sent.
            if (lastScrobbleId == id && lastType == type) {
                intent.putExtra("position", getPlaybackPosition());
            } else {
                lastScrobbleId = id;
                lastType = type;
            }
        }

        // Other transitions, such as to Stopped or Error, leave intent null and send nothing.
        if (intent != null) {
            sendBroadcast(intent);
            Log.i("MediaPlaybackService", "Notify last.fm: " + intent.getAction());
        }
    }

    public void onServiceIdle() {
    }

    public void onServiceActive() {
    }

    /**
     * Goes through switchRenderer, which also ends any remote session.
     */
    public void useLocalRenderer() {
        switchRenderer(localRenderer);
    }

    /**
     * The renderer playing now, by the type and uuid the video player's renderers are known by.
     */
    public com.valreVel.upnp.MediaRenderer.Id getActiveRenderer() {
        RendererInfo info = renderer.getId();
        return new com.valreVel.upnp.MediaRenderer.Id(info.getType(), info.getId());
    }

    /**
     * An empty selection means local playback and always reports an update. Otherwise the manager
     * maps the descriptions to one renderer, and a null result leaves the current one in place and
     * returns false.
     */
    public boolean selectRenderers(RendererInfo [] renderersInfo) {
        boolean updatedRenderer = false;
        if (renderersInfo.length == 0) {
            useLocalRenderer();
            updatedRenderer = true;

        } else {
            MediaRenderer renderer = rendererManager.getRenderer(renderersInfo);
            updatedRenderer = switchRenderer(renderer);
        }
        return updatedRenderer;
    }

    /**
     * Moves playback to another renderer and carries the position over. Returns false only for
     * null. Choosing the renderer already in use returns true without touching playback, though
     * the remote session is still started or ended.
     */
    private boolean switchRenderer(MediaRenderer renderer) {
        if (renderer == null) {
            return false;
        }

        // A remote session is opened for a non-local target and closed for the local one, before
        // the identity check.
        if (renderer.getId().isLocal()) {
            rendererManager.endRemoteSession(this);
        } else {
            rendererManager.startRemoteSession(this);
        }

        Log.d("Playto", renderer.getId() + " from " + this.renderer.getId());

        // The position is read before stop and deactivate and then applied to the new renderer; if
        // that renderer is not yet initialized, seekTo keeps it as a pending seek for the current
        // item.
        if (!renderer.getId().isSameAs(this.renderer.getId())) {
            long position = this.renderer.getCurrentPosition();
            this.renderer.stop();
            this.renderer.deactivate();
            this.renderer = renderer;
            this.renderer.activate(this, rendererListener);
            seekTo(position);
            // isPlaying reads the service's playState field, so playback restarts on the new
            // renderer when the service still reports Playing at this point.
            if (isPlaying()) {
                play();
            }

            Intent intent = new Intent("com.valreVel.androidPlayer.rendererChanged");
            sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Idle delay in milliseconds: 300000 (five minutes) for Magic Radio or the podcast domain,
     * 60000 (one minute) otherwise. The same delay times the idle message and the message 6 that
     * pausePlayback posts for streams.
     */
    private int getIdleDelay() {
        return (isMagicRadio() || (currentDomain != null && getCurrentDomainType() == MediaDomain.Type.DtPodcast)) ? 300000 : 60000;
    }

    /**
     * Posts message 4 to the playback handler after 10 ms. onAudioFocusGain calls this when
     * resuming after a transient loss, and stopPlayback and pausePlayback remove pending message
     * 4.
     */
    final void sendPlayDelayed() {
        playbackHandler.sendEmptyMessageDelayed(4, 10);
    }

    /**
     * Loads a playlist's audio and video members in PlayOrder and plays them from the first one in
     * the local media domain.
     */
    void loadPlaylistById(long playlistId) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> params = new ArrayList<String>();
        Uri uri = MediaUris.getPlaylistMembersUri(playlistId);
        where.append("Type IN (?,?)");
        // The type filter binds the enum ordinals as strings, one for each placeholder in "Type IN
        // (?,?)".
        params.add(String.valueOf(DtMediaStore.MediaType.Audio.ordinal()));
        params.add(String.valueOf(DtMediaStore.MediaType.Video.ordinal()));
        String[] selectionArgs = params.toArray(new String[params.size()]);
        Cursor cursor = getContentResolver().query(uri, new String[] { "MediaId" }, where.toString(), selectionArgs, "PlayOrder");
        // A null cursor returns silently and an empty playlist shows a toast; in both cases the
        // queue is left as it was.
        if (cursor == null) {
            return;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            // nothing to play in this list
            Log.d("MediaPlaybackService", "Attempted to play empty playlist");
            MediaLibrary.showToast(this, MediaLibrary.makeToast(this, getString(R.string.emptyplaylist, 0), 0));
            return;
        }

        // The array is sized from the row count, so each row fills one slot in PlayOrder order.
        long [] tracks = new long[cursor.getCount()];
        int order_index = 0;
        while (cursor.moveToNext()) {
            tracks[order_index++] = cursor.getInt(cursor.getColumnIndex("MediaId"));
        }
        cursor.close();
        // Position 0 starts at the first member; openDomain keeps the current queue only if the
        // media domain already holds exactly these ids in this order.
        openDomain(MediaDomain.Type.DtMedia, tracks, 0);
        play();
    }

    /**
     * Resumes only if a transient loss paused playback and nothing is playing now. The flag is
     * cleared even when a remote renderer means nothing is restarted.
     */
    @Override
    public void onAudioFocusGain() {
        Log.d("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_GAIN");
        if (!isPlaying() && resumeOnFocus) {
            resumeOnFocus = false;
            if (renderer.getId().isLocal()) {
                sendPlayDelayed();
            }
        }
    }

    /**
     * A transient loss or a duck request pauses local playback only when the pauseOnTransientLoss
     * preference allows it, and marks it for resuming on gain. A permanent loss pauses without
     * that mark, so a later gain does not restart playback. Remote renderers keep playing in both
     * cases.
     */
    @Override
    public void onAudioFocusChange(boolean lostFocusKeepAlive, boolean duck) {
        if (lostFocusKeepAlive || duck) {
            Context context = getApplicationContext();
            boolean canDuck = duck;
            Log.d("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT" + " canDuck=" + canDuck);
            if (isPlaying() && AudioFocusHelper.pauseOnTransientLoss(context)) {
                resumeOnFocus = true;
                if (renderer.getId().isLocal()) {
                    pause();
                }
            }
        } else {
            Log.d("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS");
            if (isPlaying()) {
                resumeOnFocus = false;
                if (renderer.getId().isLocal()) {
                    pause();
                }
            }
        }
    }

    /**
     * Starts the service before binding, so it stays running as a started service after the client
     * unbinds; returns the bindService result.
     */
    public static boolean startAndBind(Context context, ServiceConnection connection) {

        Intent intent = new Intent().setClass(context, MediaPlaybackService.class);
        context.startService(intent);
        return context.bindService(intent, connection, BIND_AUTO_CREATE);
    }

    /**
     * Sets up the service. The renderer must exist before restoreState, because restoring reopens
     * the saved item and seeks in it. The default DtMedia domain is created only if restoring set
     * no domain.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        debugEnabled = DeviceUtils.isDebugBuild(this);

        debugLog("[CREATE]");

        // Drops any foreground notification so that foregroundStarted starts out correct.
        stopForeground(true);
        foregroundStarted = false;

        rendererManager = ((ValreVelApplication)getApplicationContext()).getRendererManager();
        rendererManager.addListener(rendererEvents);
        prefs = getSharedPreferences("Music", MODE_PRIVATE);
        // restoreState compares this card id with the saved one.
        cardId = CardIdUtils.getCardId(StorageUtils.getStorageDirectory().getPath());

        registerReceivers();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);

        localRenderer = new LocalRenderer(this, true);

        // renderer is null in a new instance, so playback starts on the local renderer.
        if (renderer == null) {
            renderer = localRenderer;
            renderer.activate(this, rendererListener);
        }

        restoreState();

        if (currentDomain == null) {
            currentDomain = DomainFactory.create(this, MediaDomain.Type.DtMedia, domainListener);
        }

        // Accepts the app's own command actions and the stock com.android.music ones, plus
        // artwork, Magic Radio, UPnP, widget and podcast events. Start intents reach the same
        // receiver through handleCommand.
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand");
        commandFilter.addAction("com.android.music.musicservicecommand");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.togglepause");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.togglepause.dontclearnotif");
        commandFilter.addAction("com.android.music.musicservicecommand.togglepause");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.play");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.pause");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.stop");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.repeat");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.shuffle");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.startplaylist");
        commandFilter.addAction("com.android.music.musicservicecommand.pause");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.next");
        commandFilter.addAction("com.android.music.musicservicecommand.next");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.previous");
        commandFilter.addAction("com.android.music.musicservicecommand.previous");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.toggleshuffle");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.togglerepeat");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.seek");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.fastforward");
        commandFilter.addAction("com.valreVel.androidPlayer.musicservicecommand.rewind");
        commandFilter.addAction("com.valreVel.artwork.changed");
        commandFilter.addAction("com.valreVel.androidPlayer.magicradio.artwork.song.result");
        commandFilter.addAction("com.valreVel.upnp.STOPPED");
        commandFilter.addAction("com.valreVel.androidPlayer.widgetupdate_request");
        commandFilter.addAction("com.valreVel.podcast.episode_downloaded");
        commandFilter.addAction("com.valreVel.androidPlayer.magicradio.station.delete.result");
        commandFilter.addAction("com.valreVel.androidPlayer.magicradio.subscription.invalid");
        registerReceiver(commandReceiver, commandFilter);

        resumeOnFocus = false;

        // Uses PhoneCallMonitor where it is supported, otherwise a PhoneStateListener, which
        // onDestroy unregisters under the same condition.
        if (PhoneCallMonitor.isSupported()) {
            phoneCallMonitor = new PhoneCallMonitor(this, this);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so one release undoes any number of acquires.
        wakeLock.setReferenceCounted(false);

        // The first idle message is set at creation, so a service that is never bound or commanded
        // still gets idle handling after getIdleDelay.
        Message msg = idleHandler.obtainMessage();
        idleHandler.sendMessageDelayed(msg, getIdleDelay());

        // The scanner connection opened here is closed in onDestroy if it is still connected.
        mediaScanner = new MediaScannerConnection(getApplicationContext(), this);
        mediaScanner.connect();

        registerMediaButton();
        initBluetooth();
    }

    /**
     * Teardown, roughly the reverse of onCreate. Idle and playback handler messages are removed
     * before the domain is released, so none of them runs after the release.
     */
    @Override
    public void onDestroy() {
        debugLog("[DESTROY]");

        rendererManager.removeListener(rendererEvents);
        rendererManager.endRemoteSession(this);

        if (isPlaying()) {
            Log.e("MediaPlaybackService", "Service being destroyed while still playing.");
        }

        if (phoneCallMonitor != null) {
            phoneCallMonitor.stop();
        }

        unregisterMediaButton();

        idleHandler.removeCallbacksAndMessages(null);
        playbackHandler.removeCallbacksAndMessages(null);
        if (currentDomain != null) {
            currentDomain.release();
        }

        // Jobs are dropped and the job queue set to null; openCurrentTrack checks for null before
        // using it.
        jobQueue.removeJobs(-1L, -1L);
        jobQueue = null;

        if (mediaScanner != null && mediaScanner.isConnected()) {
            mediaScanner.disconnect();
        }

        Log.d("MPS", "DESTROY CLOSE STREAM");
        // The stream proxy is closed under the service lock, as in openCurrentTrack and
        // stopPlayback.
        synchronized(this) {
            if (streamProxy != null) {
                streamProxy.close();
            }
        }

        if (!PhoneCallMonitor.isSupported()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        unregisterReceiver(commandReceiver);
        if (mountReceiver != null) {
            unregisterReceiver(mountReceiver);
            mountReceiver = null;
        }
        // Exceptions from unregistering the screen receiver are ignored.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        wakeLock.release();

        localRenderer.release();
        localRenderer = null;

        releaseBluetooth();

        super.onDestroy();
    }

    @Override
    public void onMediaScannerConnected() {}

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("MediaPlaybackService", String.format("onScanCompleted: %s %s", path, uri));
    }

    /**
     * Writes the first size ids as lowercase hex, least significant digit first, each followed by
     * ';'. Example: 300 is 0x12C and is written "c21;", and 0 is written "0;". decodeQueue reads
     * the digits in the same order.
     */
    private String encodeQueue(long[] queue, int size) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < size; i++) {
            long n = queue[i];

            if (n == 0) {
                builder.append("0;");
            } else {
                // The unsigned shift ends the loop after at most 16 digits, even for negative ids.
                while (n != 0) {
                    int digit = (int)(n & 0xf);
                    n >>>= 4;
                    builder.append(hexDigits[digit]);
                }
                builder.append(";");
            }
        }
        return builder.toString();
    }

    /**
     * Saves playback state to the "Music" preferences under the service lock. Every call stores
     * the domain type, path, queue index, position and both modes. full also stores the base
     * queue, the play order and the card id, the long strings. Nothing is written when
     * persistState is false.
     */
    private void saveState(boolean full) {
        synchronized(this) {
            if (persistState) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("domain", currentDomain.getType().toString());
                if (full) {
                    String q = encodeQueue(queue, queueSize);
                    Log.d("MediaPlaybackService", "Saving queue string: " + q);
                    ed.putString("queue", q);
                    // Both orders are saved at queueSize length so restoreState can check that
                    // they match; when playOrder and queue are one array, the two strings are the
                    // same.
                    ed.putString("orderedqueue", encodeQueue(playOrder, queueSize));
                    ed.putInt("cardid", cardId);
                }
                ed.putString("path", currentUri == null ? "" : currentUri.toString());
                ed.putInt("queuepos", queueIndex);
                // getPlaybackPosition gives -1 when nothing is loaded and no pending seek matches,
                // and that value is stored as it is.
                long pos = getPlaybackPosition();
                Log.d("MediaPlaybackService", "SAVING SEEK POSITION: " + pos);
                ed.putLong("seekpos", pos);
                ed.putInt("repmod", repeatMode);
                ed.putInt("shuffmode", shuffleMode);

                PreferenceHelper.commit(ed);
            }
        }
    }

    /**
     * If a play was requested and a later item exists, the state becomes Paused and playback goes
     * on: podcasts reopen the same item, others advance with next. Otherwise the state becomes
     * Error and the service goes idle with its notification removed.
     */
    final void advanceOrStop() {
        if (pendingPlay && queueIndex + 1 < queueSize) {
            setPlayState(PlayState.Paused);
            if (getCurrentDomainType() == MediaDomain.Type.DtPodcast) {
                reopenCurrent();
            } else {
                next();
            }
        } else {
            setPlayState(PlayState.Error);
            goIdle(true);
        }
    }

    /**
     * Parses the encodeQueue format. Null or empty input returns null, so the caller keeps its
     * queue. Digits add in at shifts growing by 4 bits: "c21;" gives 12 + (2 << 4) + (1 << 8) =
     * 300. Any character other than 0-9, a-f or ';' stops parsing with size 0, an empty queue.
     * Digits after the last ';' are dropped.
     */
    private QueueDecodeResult decodeQueue(String query) {
        long [] items = null;
        int n = 0;
        int shift = 0;
        int size = 0;

        if (query == null) {
            return null;
        }

        int len = query.length();

        if (len == 0) {
            return null;
        }

        for (int i = 0; i < len; i++) {
            char c = query.charAt(i);
            if (c == ';') {
                // growArray doubles capacity as needed, so items can be longer than size, which
                // counts the valid entries.
                items = growArray(items, size, 1 + size);
                items[size++] = n;
                n = 0;
                shift = 0;
            } else {
                if (c >= '0' && c <= '9') {
                    n += ((c - '0') << shift);
                } else if (c >= 'a' && c <= 'f') {
                    n += ((10 + (c - 'a')) << shift);
                } else {
                    // malformed input yields an empty queue
                    size = 0;
                    break;
                }
                shift += 4;
            }
        }
        return new QueueDecodeResult(this, items, size);
    }

    /**
     * Rebuilds the service from saved preferences under the service lock. A saved domain is always
     * recreated, with a stream proxy for id 0. The queue is restored unless the card id changed
     * for the media or podcast domain, and External domains reopen their saved URI instead of a
     * queue.
     */
    final void restoreState() {
        synchronized(this) {
            int id = cardId;
            boolean needsCardUpdate = false;
            // Without a saved card id, id keeps the current card id and counts as unchanged.
            if (prefs.contains("cardid")) {
                id = prefs.getInt("cardid", ~id);
            }
            if (id != cardId) {
                needsCardUpdate = true;
            }

            String domainName = prefs.getString("domain", null);
            // With no saved domain, the default domain from onCreate is used.
            if (domainName == null) {
                return;
            }

            MediaDomain.Type type = MediaDomain.Type.valueOf(domainName);
            if (type == null) {
                return;
            }

            MediaDomain domain = DomainFactory.create(this, type, domainListener);

            if (domain == null) {
                return;
            }

            Log.d("RESTORE", "Restored domain: " + domain);

            if (currentDomain != null) {
                currentDomain.release();
            }

            currentDomain = domain;

            streamProxy = currentDomain.createStreamProxy(0, this, domainCallback);

            // When the card id differs, these two domain types keep their default queue, position
            // and modes.
            if ((type == MediaDomain.Type.DtMedia && needsCardUpdate) || type == MediaDomain.Type.DtPodcast && needsCardUpdate) {
                return;
            }

            String path = prefs.getString("path", null);
            // External playback came from a URI rather than a queue, so only the saved path is
            // reopened through DomainFactory.
            if (type.equals(MediaDomain.Type.External)) {
                if (path != null) {
                    Uri uri = Uri.parse(path);
                    DomainFactory.openUri(this, uri, domainListener, uriListener);
                }
                return;
            }

            Log.d("MediaPlaybackService", "RESTORING QUEUE from string: " + prefs.getString("queue", ""));

            QueueDecodeResult result = decodeQueue(prefs.getString("queue", ""));

            // A null result from an empty string leaves queue and queueSize as they were; a
            // malformed string gives size 0.
            if (result != null) {
                queue = result.items;
                queueSize = result.size;
            }

            int pos = prefs.getInt("queuepos", 0);

            // A saved index outside the restored queue empties it. Example: queueSize 3 with
            // queuepos 3 sets queueSize to 0.
            if (pos < 0 || pos >= queueSize) {
                queueSize = 0;
            }

            int shuffle = prefs.getInt("shuffmode", 0);

            // Only shuffle mode 1 restores a separate play order, and only when it decodes to the
            // queue's length; otherwise shuffle is off and playOrder shares the queue array.
            if (shuffle != 1) {
                playOrder = queue;
                shuffle = 0;
            } else {
                QueueDecodeResult decodedResult = decodeQueue(prefs.getString("orderedqueue", ""));
                if (decodedResult == null || decodedResult.size != queueSize) {
                    playOrder = queue;
                    shuffle = 0;
                } else {
                    playOrder = decodedResult.items;
                }
            }
            shuffleMode = shuffle;

            queueIndex = pos;
            logQueue();

            Log.d("MediaPlaybackService", "Restoring position: " + pos);
            long seekPosition = prefs.getLong("seekpos", -1);
            Log.d("MediaPlaybackService", "RESTORED SEEK POSITION: " + seekPosition);
            // If the renderer is not initialized at this point, seekTo keeps the saved position as
            // a pending seek for the restored item.
            reopenCurrent();
            seekTo(seekPosition);

            int repeat = prefs.getInt("repmod", 0);

            // Only repeat modes 1 and 2 survive; any other saved value becomes 0.
            if (repeat != 2 && repeat != 1) {
                repeat = 0;
            }
            repeatMode = repeat;
        }
    }

    /**
     * Binding cancels any pending idle message; onUnbind schedules it again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        idleHandler.removeCallbacksAndMessages(null);
        boundToClient = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {

        idleHandler.removeCallbacksAndMessages(null);
        boundToClient = true;
    }

    /**
     * Sends a start intent through the same receiver as command broadcasts. The idle timer is
     * cancelled while the command runs and then restarted, so each command puts off idle handling
     * by getIdleDelay.
     */
    void handleCommand(Intent intent, int start) {
        startId = start;

        idleHandler.removeCallbacksAndMessages(null);
        commandReceiver.onReceive(this, intent);
        idleHandler.removeCallbacksAndMessages(null);
        Message msg = idleHandler.obtainMessage();
        idleHandler.sendMessageDelayed(msg, getIdleDelay());
    }

    /**
     * onStart is the entry point on older platforms; both entry points go through handleCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        debugLog("[START]");
        handleCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debugLog("[STARTCOMMAND]");
        handleCommand(intent, startId);
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Saves the full state when the last client unbinds. The service keeps running while playing
     * or while waiting to resume after a transient focus loss. A non-empty queue or a pending
     * playback message 1 schedules idle handling; otherwise it stops. stopSelf(startId) stops only
     * if startId is the latest start request. Returning true makes the system call onRebind for
     * the next client.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        debugLog("[UNBIND]");

        boundToClient = false;

        saveState(true);

        if (isPlaying() || resumeOnFocus) {
            return true;
        }

        if (queueSize > 0 || playbackHandler.hasMessages(1)) {
            Message msg = idleHandler.obtainMessage();
            idleHandler.sendMessageDelayed(msg, getIdleDelay());
        } else {
            debugLog("[UNBIND] stopSelf");
            stopSelf(startId);
        }
        return true;
    }

    /**
     * Stops playback and goes idle with a broadcast, then announces queue and metadata changes;
     * the queue itself is kept.
     */
    public void closeExternalStorageFiles(String storagePath) {
        debugLog("[CLOSEEXTERNALSTORAGEFILES] WILL STOP");
        stopPlayback(true, PlayState.Stopped, true);

        notifyChange("com.valreVel.androidPlayer.queuechanged");
        notifyChange("com.valreVel.androidPlayer.metachanged");
    }

    /**
     * Registers mountReceiver only once. The first filter has the "file" data scheme, which mount
     * and eject intents need in order to match. A filter with a data scheme does not match intents
     * without data, so the database-building action is registered again without one. The screen
     * receiver also gets an extra SCREEN_ON registration here.
     */
    public void registerReceivers() {
        if (mountReceiver == null) {
            mountReceiver = new MountReceiver(this);

            IntentFilter mountFilter = new IntentFilter();
            mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            mountFilter.addAction("com.valreVel.intent.action.SYNC_STARTED");
            mountFilter.addAction("com.valreVel.intent.action.SYNC_STOPPED");
            mountFilter.addAction("valrevel.intent.action.BUILDING_DATABASE");
            mountFilter.addAction(Intent.ACTION_SCREEN_ON);
            mountFilter.setPriority(Integer.MAX_VALUE);
            mountFilter.addDataScheme("file");
            registerReceiver(mountReceiver, mountFilter);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("valrevel.intent.action.BUILDING_DATABASE");
            registerReceiver(mountReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, intentFilter);
        }
    }

    /**
     * Broadcasts what with the full current state attached, then saves. A queue change first
     * prefetches around the current item and afterwards saves the full queue; other changes save
     * only the light state. The service lock is held throughout, and the metadata reads also hold
     * the domain's lock.
     */
    void notifyChange(String what) {
        Intent intent = new Intent();
        synchronized (this) {
            final MediaDomain domain = currentDomain;
            if (what.equals("com.valreVel.androidPlayer.queuechanged")) {
                prefetchQueue();
            }
            synchronized (domain) {
                if (domain == null) {
                    return;
                }
                String track = getCurrentTitle();
                String album = getCurrentAlbum();
                String artist = getCurrentArtist();
                String artistOrComposer = getCurrentAlbumArtist();
                String genre = getCurrentGenre();
                long duration = getCurrentDuration();
                int trackNumber = getCurrentTrackNumber();
                int controlFlags = getControlFlags();
                // The domain's "<unknown>" placeholder is replaced by localized names for album,
                // artist and album artist.
                if ("<unknown>".equals(album)) {
                    album = getString(R.string.unknown_album_name);
                }
                if ("<unknown>".equals(artist)) {
                    artist = getString(R.string.unknown_artist_name);
                }
                if ("<unknown>".equals(artistOrComposer)) {
                    artistOrComposer = getString(R.string.unknown_artist_name);
                }
                boolean radioActive = isMagicRadio();
                intent.putExtra("song_id", getCurrentId());
                intent.putExtra("art_key_str", getArtworkKey(getCurrentId()).toString());
                // Neighbouring artwork keys are attached only where those positions exist; the
                // first item has no prev_art_key_str.
                if (queueIndex > 0) {
                    intent.putExtra("prev_art_key_str", getArtworkKey(getIdAt(queueIndex - 1)).toString());
                }
                if (queueIndex < queueSize - 1) {
                    intent.putExtra("next_art_key_str", getArtworkKey(getIdAt(queueIndex + 1)).toString());
                }
                intent.putExtra("album_id", getCurrentAlbumId());
                intent.putExtra("artist", artist);
                intent.putExtra("album", album);
                intent.putExtra("album_artist", artistOrComposer);
                intent.putExtra("duration", duration);
                intent.putExtra("genre", genre);
                intent.putExtra("track_number", trackNumber);
                intent.putExtra("track", track);
                Log.d("MediaPlaybackService", "NOTIFYCHANGE: " + what + ", " + isPlaying() + ", " + isLoading() + ", " + isBuffering());
                // "playing" is also true while loading or buffering, so listeners show playback
                // while it is being prepared.
                intent.putExtra("playing", isPlaying() || isLoading() || isBuffering());
                // Magic Radio always reports repeat and shuffle as 0.
                intent.putExtra("repeat", radioActive ? 0 : getRepeatMode());
                intent.putExtra("shuffle", radioActive ? 0 : getShuffleMode());
                intent.putExtra("rating", getCurrentRating());
                intent.putExtra("position", getPlaybackPosition());
                intent.putExtra("control_flags", controlFlags);

                // Metadata changes are mirrored as the stock com.android.music broadcast, and
                // play-state changes are mirrored below.
                if ("com.valreVel.androidPlayer.metachanged".equals(what)) {
                    sendLegacyBroadcast("com.android.music.metachanged");
                }
            }
            if ("com.valreVel.androidPlayer.playstatechanged".equals(what)) {
                sendLegacyBroadcast("com.android.music.playstatechanged");
            }
            // playdatachanged, sent by setRepeatMode, is broadcast under the playstatechanged
            // action.
            if ("com.valreVel.androidPlayer.playdatachanged".equals(what)) {
                what = "com.valreVel.androidPlayer.playstatechanged";
            }

            intent.setAction(what);
            sendBroadcast(intent);

            Log.e("MediaPlaybackService", "Playing: " + isPlaying());
            if (what.equals("com.valreVel.androidPlayer.queuechanged")) {
                saveState(true);
            } else {
                saveState(false);
            }
        }
    }

    /**
     * Builds the com.android.music style broadcast. The values are boxed for putExtra. playstate,
     * playing and currentSongLoaded carry the same flag, domain is always 0 and local always true.
     */
    private void sendLegacyBroadcast(String what) {
        Intent intent = new Intent(what);
        Long id = getCurrentId();
        Long position = getPlaybackPosition();
        Boolean playing = (isPlaying() || isLoading() || isBuffering());
        String album = getCurrentAlbum();
        if (album != null && album.equals("<unknown>")) {
            album = getString(R.string.unknown_album_name);
        }
        Boolean loaded = (isPlaying() || isLoading() || isBuffering());
        String track = getCurrentTitle();
        Long listIndex = (long) queueIndex;
        Long listSize = (long) queueSize;
        Boolean playstate = (isPlaying() || isLoading() || isBuffering());
        Long duration = getCurrentDuration();
        Integer domain = 0;
        String artist = getCurrentArtist();
        if (artist != null && artist.equals("<unknown>")) {
            artist = getString(R.string.unknown_artist_name);
        }
        Boolean local = true;

        intent.putExtra("id", id);
        intent.putExtra("position", position);
        intent.putExtra("playstate", playing);
        intent.putExtra("album", album);
        intent.putExtra("currentSongLoaded", loaded);
        intent.putExtra("track", track);
        intent.putExtra("ListPosition", listIndex);
        intent.putExtra("ListSize", listSize);
        intent.putExtra("playing", playstate);
        intent.putExtra("duration", duration);
        intent.putExtra("domain", domain);
        intent.putExtra("artist", artist);
        intent.putExtra("local", local);
        sendBroadcast(intent);
    }

    /**
     * Returns an array with room for newsize entries, copying the first cursize. A new array gets
     * twice newsize slots, so repeated appends do not reallocate each time. Example: null with
     * newsize 3 gives length 6, and a later call with newsize 5 returns that same array.
     */
    private long [] growArray(long [] array, int cursize, int newsize) {
        if (array == null || newsize > array.length) {
            long [] list = new long[2 * newsize];
            if (array != null) {
                for (int i = 0; i < cursize; i++) {
                    list[i] = array[i];
                }
            }
            return list;
        } else {
            return array;
        }
    }

    /**
     * Opens a gap of items.length slots at index at by moving the tail right, then copies items
     * in. The array needs room for cursize + items.length entries. Example: [a,b,c,_,_] with
     * cursize 3, items [x,y] and at 1 gives [a,x,y,b,c].
     */
    private void insertIntoArray(long [] array, int cursize, long [] items, int at) {
        Log.d("MediaPlaybackService", "Insert in " + array + ", with space for " + array.length + " and used slots " +
            cursize + " list of size " + items.length + " at " + at);
        int size = items.length;
        cursize = cursize - at;

        // Copying from the end keeps the shifted tail from overwriting entries it has not moved
        // yet.
        for (int i = cursize - 1; i >= 0; i--) {
            array[at + i + size] = array[at + i];
        }

        for (int i = 0; i < size; i++) {
            array[at + i] = items[i];
        }
    }

    /**
     * Inserts ids into the play order at position. A negative position replaces the queue by
     * resetting size and index to 0; positions past the end append.
     */
    private void insertQueue(long [] audioIds, int position) {
        int growsize = audioIds.length;
        if (position < 0) {
            queueIndex = queueSize = position = 0;
        }
        if (position > queueSize) {
            position = queueSize;
        }

        StringBuilder builder = new StringBuilder();

        // currentPlay is the item just before the insertion point. In shuffle mode the new ids go
        // right after that item in the base queue, or are appended to it when there is no such
        // item.
        long currentPlay = -1;
        int lookup = position - 1;

        if (playOrder != null && lookup >= 0 && lookup < playOrder.length) {
            for (int i = 0; i < playOrder.length; i++) {
                builder.append(playOrder[i]);
            }
            Log.d("MediaPlaybackService", "Inserting in ordered playlist: " + builder.toString());
            currentPlay = playOrder[lookup];
        }

        playOrder = growArray(playOrder, queueSize, queueSize + growsize);
        insertIntoArray(playOrder, queueSize, audioIds, position);

        if (shuffleMode == 1) {
            queue = growArray(queue, queueSize, queueSize + growsize);
            if (currentPlay != -1) {
                Log.d("MediaPlaybackService", "Looking for " + currentPlay + " in base list");
                for (int i = 0; i < queueSize; i++) {
                    if (queue[i] == currentPlay) {
                        insertIntoArray(queue, queueSize, audioIds, i + 1);
                        break;
                    }
                }
            } else {
                insertIntoArray(queue, queueSize, audioIds, queueSize);
            }
        } else {
            // Without shuffle, queue and playOrder are one array, also after growArray
            // reallocates.
            queue = playOrder;
        }
        // The size grows only after both arrays are updated, because the inserts use the old size
        // as their count of used slots.
        queueSize += growsize;
    }

    /**
     * Adds ids to the queue. A different domain type replaces the queue through openDomain at
     * index 0 without playing. Mode 2 inserts right after the current item when one follows.
     * Otherwise ids are appended: mode 1 jumps to the first new item, reshuffles from there and
     * plays it, and other modes reshuffle from the current index and leave playback as it is.
     */
    public void openQueue(MediaDomain.Type type, long [] audioIds, int mode) {
        if (currentDomain.getType() != type) {
            openDomain(type, audioIds, 0);
        } else {
            synchronized (this) {
                if (mode == 2 && queueIndex + 1 < queueSize) {
                    insertQueue(audioIds, queueIndex + 1);
                    notifyChange("com.valreVel.androidPlayer.queuechanged");
                } else {
                    insertQueue(audioIds, Integer.MAX_VALUE);
                    if (mode == 1) {
                        queueIndex = queueSize - audioIds.length;
                        shuffleQueue(queueIndex);
                        notifyChange("com.valreVel.androidPlayer.queuechanged");
                        reopenCurrent();
                        play();
                        return;
                    } else {
                        shuffleQueue(queueIndex);
                        notifyChange("com.valreVel.androidPlayer.queuechanged");
                    }
                }
                // If there was no current item, the queue starts at its first entry and plays.
                if (queueIndex < 0) {
                    queueIndex = 0;
                    reopenCurrent();
                    play();
                }
            }
        }
    }

    /**
     * Saves only when the renderer has media loaded, so the position comes from the renderer
     * rather than from a pending seek.
     */
    public void savePositionIfReady() {
        synchronized (this) {
            if (renderer.isInitialized()) {
                savePosition(getPlaybackPosition());
            }
        }
    }

    /**
     * Records the current item's last-played position through a LastPlayedSaver job delayed by 500
     * ms. Only lastPlayingId is recorded, and since stopPlayback sets that to -1, nothing is
     * recorded after a stop.
     */
    public void savePosition(long position) {
        synchronized (this) {
            long pos = getCurrentId();
            Log.d("MediaPlaybackService", "Queue set last played position: " + currentDomain + ", " + pos + ", " + position);
            if (pos != -1 && pos == lastPlayingId) {
                LastPlayedSaver task = new LastPlayedSaver(this, currentDomain, pos, position);
                jobQueue.scheduleJob(task, 500);
            }
        }
    }

    /**
     * Opens a list of ids in a domain at position. The queue is replaced unless the same domain
     * already holds the same ids in the same order. The position is saved first, and the previous
     * domain type and id are passed on so reopening the same item does not stop it.
     */
    public void openDomain(MediaDomain.Type type, long [] audioIds, int position) {
        debugLog("[OPEN] " + (audioIds != null ? ("" + audioIds.length) : "null") + " " + position);
        Log.d("MPS", "Open: " + audioIds + ", " + position);
        savePositionIfReady();
        synchronized (this) {
            MediaDomain.Type lastType = null;
            if (currentDomain != null) {
                lastType = currentDomain.getType();
            }
            long lastId = getCurrentId();

            // radioMode becomes 4 for Magic Radio and 3 for radio; other types keep the last
            // value.
            if (type == MediaDomain.Type.DtMagicRadio) {
                radioMode = 4;
            } else if (type == MediaDomain.Type.DtRadio) {
                radioMode = 3;
            }

            boolean changed = false;
            if (currentDomain == null || currentDomain.getType() != type) {
                Log.d("MediaPlaybackService", "RELEASE DOMAIN IN OPEN");
                if (currentDomain != null) {
                    currentDomain.release();
                }
                currentDomain = DomainFactory.create(this, type, domainListener);
                changed = true;
            }
            Log.d("MPS", "GOT DOMAIN: " + currentDomain);
            // If the factory returns null, the service falls back to an empty local media queue
            // and the ids are dropped.
            if (currentDomain == null) {
                Log.d("dt", "Uh oh.... couldn't get domain. This is bad.");
                // fall back to the local media domain
                currentDomain = DomainFactory.create(this, MediaDomain.Type.DtMedia, domainListener);
                queueSize = 0;
            } else {
                int listlength = audioIds.length;

                Log.d("MPS", "listlength: " + listlength);

                boolean newlist = true;

                // The list counts as unchanged only if the domain was kept, the length matches and
                // every id is equal.
                if (!changed && queueSize == listlength) {
                    // same list if every id matches
                    newlist = false;
                    for (int i = 0; i < listlength; i++) {
                        if (audioIds[i] != queue[i]) {
                            newlist = true;
                            break;
                        }
                    }
                }
                boolean startWithRandom = false;
                // A negative position picks a random start item, which also forces the reshuffle
                // below.
                if (position < 0) {
                    position = new Random().nextInt(audioIds.length);
                    startWithRandom = true;
                    Log.d("MediaPlaybackService", "SELECTING POSITION: " + position);
                }

                // A position past the end clamps to the last item; an empty id list gives -1, and
                // the method returns without opening anything.
                if (position >= audioIds.length) {
                    position = audioIds.length - 1;
                }
                if (position < 0) {
                    Thread.dumpStack();
                    Log.d("MediaPlaybackService", "QA please report if you see anything unexpected related with playback");
                    return;
                }

                // A new list replaces the queue (position -1) and turns shuffle off.
                if (newlist) {
                    insertQueue(audioIds, -1);
                    setShuffleMode(0);
                }
                queueIndex = position;

                Log.d("MediaPlaybackService", "Time to reindex: " + queueIndex + ", " + newlist + ", " + changed + ", " + queueSize);
                // Rebuilds the play order from the start; with shuffle off this only points
                // playOrder at queue.
                if (newlist || changed || startWithRandom) {
                    shuffleQueue(0);
                    notifyChange("com.valreVel.androidPlayer.queuechanged");
                }

                // Finds the chosen id in the play order; with shuffle on, setCurrentIndexById
                // swaps it to the front so the shuffled run starts with it.
                setCurrentIndexById(audioIds[position], true);
                openCurrentTrack(lastType, lastId);
            }
        }
    }

    public void moveQueueItem(int index1, int index2) {
        moveItem(playOrder, index1, index2);
    }

    /**
     * Moves one entry and shifts those between, adjusting queueIndex so it stays on the same item.
     * Indices past the end clamp to the last entry. Example: moving 1 to 3 with queueIndex 2
     * shifts that item to 1, so queueIndex becomes 1.
     */
    private void moveItem(long [] list, int from, int to) {
        synchronized (this) {
            if (from >= queueSize) {
                from = queueSize - 1;
            }
            if (to >= queueSize) {
                to = queueSize - 1;
            }

            if (from < to) {
                long tmp = list[from];
                for (int i = from; i < to; i++) {
                    list[i] = list[i + 1];
                }
                list[to] = tmp;
                if (queueIndex == from) {
                    queueIndex = to;
                } else if (queueIndex >= from && queueIndex <= to) {
                    queueIndex--;
                }
            } else if (to < from) {
                long tmp = list[from];
                for (int i = from; i > to; i--) {
                    list[i] = list[i - 1];
                }
                list[to] = tmp;
                if (queueIndex == from) {
                    queueIndex = to;
                } else if (queueIndex >= to && queueIndex <= from) {
                    queueIndex++;
                }
            }
            notifyChange("com.valreVel.androidPlayer.queuechanged");
        }
    }

    /**
     * Returns a copy of the play order trimmed to queueSize, so callers cannot change the
     * service's arrays.
     */
    public long [] getQueue() {
        synchronized (this) {
            int length = queueSize;
            long [] list = new long[length];
            for (int i = 0; i < length; i++) {
                list[i] = playOrder[i];
            }
            return list;
        }
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Asks the domain to prefetch 9 items centred on the current one; the offset can be negative
     * near the start, for example -2 for queueIndex 2.
     */
    private void prefetchQueue() {
        // prefetch a window of items around the current position
        synchronized (queueLock) {
            int offset = queueIndex - (9 / 2);
            currentDomain.prefetch(playOrder, offset, 9);
        }
    }

    /**
     * Passing no previous item makes openCurrentTrack treat the item as new and stop playback
     * first.
     */
    final void reopenCurrent() {
        openCurrentTrack(null, -1);
    }

    /**
     * Prepares the item at queueIndex. It removes queued jobs matching (-1, 1), closes the stream
     * proxy and, unless the item is the same as before, stops playback. If the domain has the item
     * cached, message 9 is posted at once, replacing any earlier one; the prefetch window is
     * refreshed either way.
     */
    private void openCurrentTrack(MediaDomain.Type lastType, long lastId) {
        debugLog("[OPENCURRENT]");
        Log.d("MediaPlaybackService", "openCurrent");
        synchronized (this) {
            if (jobQueue != null) {
                jobQueue.removeJobs(-1L, 1L);
            }
            // With no domain or an empty queue there is nothing to open.
            if (currentDomain == null || queueSize == 0 || (queue.length == 0)) {
                return;
            }

            synchronized(this) {
                if (streamProxy != null) {
                    streamProxy.close();
                    streamProxy = null;
                }
            }

            // The same domain type and id keep the renderer and only move to Loading without a
            // broadcast; a different item stops without going idle and without a broadcast.
            if (currentDomain.getType() == lastType && getCurrentId() == lastId) {
                setPlayStateNotify(PlayState.Loading, false);
            } else {
                stopPlayback(false, PlayState.Loading, false);
            }

            // An index out of range restarts at the first item.
            if (queueIndex < 0 || queueIndex >= queueSize) {
                queueIndex = 0;
            }

            currentAudioId = playOrder[queueIndex];

            if (currentDomain.isCached(currentAudioId)) {
                Log.d("MediaPlaybackService", "Call WHAT_FINISH_OPEN for " + currentAudioId);
                playbackHandler.removeMessages(9);
                playbackHandler.sendEmptyMessage(9);
            }
            prefetchQueue();
        }
    }

    /**
     * Plays a URI: saves the position, stops, and hands the URI to DomainFactory, which answers
     * through domainListener and uriListener. Shuffle and repeat are reset and the index set to 0.
     */
    public synchronized void openUrl(String url, boolean domainBased) {
        debugLog("[OPEN] " + url + " " + domainBased);
        Log.d("MediaPlaybackService", "opening " + url + " with " + renderer);
        savePosition(getPlaybackPosition());
        Uri uri = Uri.parse(url);
        stop();

        DomainFactory.openUri(this, uri, domainListener, uriListener);
        setShuffleMode(0);
        repeatMode = 0;
        queueIndex = 0;
    }

    private boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * Loads notification artwork for lastArtworkKey, only when the new key is a wildcard or equals
     * it; otherwise returns null. Medium size is used on API 16 and later, where the big view
     * exists, and small size before that. If the current item's key no longer matches after
     * loading, the bitmap is recycled and null returned.
     */
    Bitmap loadArtwork(ArtworkKeyV2 newArtworkKey, ArtworkKeyV2 lastArtworkKey) {
        Bitmap notificationArtwork = null;

        newArtworkKey.getMediaId();
        newArtworkKey.getSource();

        if (newArtworkKey.isWildcard() || lastArtworkKey.equals(newArtworkKey)) {
            int size = isJellyBeanOrLater() ? MetadataService.getMediumArtworkSize(this) : MetadataService.getSmallArtworkSize(this);
            notificationArtwork = ArtworkLoader.loadBitmap(this, lastArtworkKey, size, size, false);
            ArtworkKeyV2 artId = currentDomain.getArtworkKey(getCurrentId());

            if (notificationArtwork != null) {
                // drop the bitmap if the track changed while loading
                if (!artId.isWildcard() && !lastArtworkKey.equals(artId)) {
                    notificationArtwork.recycle();
                    notificationArtwork = null;
                }
            }
        }
        return notificationArtwork;
    }

    /**
     * Puts the bitmap into the notification, or, when loading gave nothing, a default image for
     * the item's kind, and reposts it. Clearing lastArtworkKey on failure lets the next refresh
     * load again. notification must already have been built by refreshNotification, and a
     * RuntimeException from startForeground is only logged.
     */
    void applyArtwork(ArtworkKeyV2 artworkKey, Bitmap notificationArtwork) {
        boolean bigNotification = isJellyBeanOrLater();
        if (notificationArtwork != null) {
            notification.contentView.setBitmap(R.id.artwork, "setImageBitmap", notificationArtwork);
            if (bigNotification) {
                notification.bigContentView.setBitmap(R.id.artwork, "setImageBitmap", notificationArtwork);
            }
        } else {
            lastArtworkKey = null;
            notification.contentView.setImageViewResource(R.id.artwork, getArtResource(artworkKey.getKind()));
            if (bigNotification) {
                notification.bigContentView.setImageViewResource(R.id.artwork, R.drawable.albumart_mp_unknown);
            }
        }
        try {
            startForegroundNotification();
        } catch (RuntimeException e) {
            Log.e("MediaPlaybackService", "startForeground error, probably OOM", e);
        }
    }

    /**
     * Reusing notification id 100 makes each call replace the same notification.
     */
    private void startForegroundNotification() {
        System.currentTimeMillis();
        startForeground(100, notification);
        foregroundStarted = true;
    }

    /**
     * Podcasts and radio have their own default drawables; every other kind gets the album icon.
     */
    public static final int getArtResource(ArtKind artKind) {
        switch (artKind) {
            case Podcast:
                return R.drawable.podcast_default_thumbnail;
            case Radio:
                return R.drawable.radio_playing_artwork;
            default:
                return R.drawable.row_album_icon_default;
        }
    }

    /**
     * Builds the ongoing notification, whose tap opens the playback viewer activity. From
     * Honeycomb on, its layout has play, next and clear buttons that send command broadcasts; from
     * Jelly Bean on, a big view adds previous and high priority. Older platforms get a layout
     * without buttons. DeviceUtils checks pick alternative layouts for two device models.
     */
    private Notification buildNotification(Context context, boolean isJellyBeanOrLater) {
        Notification notification = new Notification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notification.icon = R.drawable.stat_notify_musicplayer;
        Intent intent = new Intent("com.valreVel.androidPlayer.PLAYBACK_VIEWER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        final RemoteViews smallContentView;
        final RemoteViews bigContentView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isJellyBeanOrLater) {
                bigContentView = new RemoteViews(getPackageName(),
                        R.layout.statusbar_big_with_buttons);
                notification.bigContentView = bigContentView;
            } else {
                bigContentView = null;
            }
            if (DeviceUtils.isSamsungFascinate()) {
                smallContentView = new RemoteViews(
                        getPackageName(), R.layout.samsung_fascinate_statusbar_with_buttons);
            } else if (DeviceUtils.isSamsungGalaxy()) {
                smallContentView = new RemoteViews(
                        getPackageName(), R.layout.samsung_galaxy_statusbar_with_buttons);
            } else {
                smallContentView = new RemoteViews(
                        getPackageName(), R.layout.statusbar_with_buttons);
            }

            smallContentView.setImageViewResource(R.id.clear, R.drawable.clear_button_status);
            smallContentView.setImageViewResource(R.id.next, R.drawable.next_button_status);

            // The play button sends the togglepause.dontclearnotif command, and each button has
            // its own request code.
            final Intent toggleIntentNoClear = new Intent("com.valreVel.androidPlayer.musicservicecommand.togglepause.dontclearnotif");
            final PendingIntent toggleActionNoClear = PendingIntent.getBroadcast(
                    context, 668, toggleIntentNoClear, 268435456);       //FLAG_CANCEL_CURRENT
            smallContentView.setOnClickPendingIntent(R.id.play, toggleActionNoClear);

            final Intent nextIntent = new Intent("com.valreVel.androidPlayer.musicservicecommand.next");
            final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(
                    context, 667,
                    nextIntent, 268435456);
            final Intent stopIntent = new Intent("com.valreVel.androidPlayer.musicservicecommand.stop");
            final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                    context, 669,
                    stopIntent, 268435456);     //FLAG_CANCEL_CURRENT
            smallContentView.setOnClickPendingIntent(R.id.next, nextPendingIntent);
            smallContentView.setOnClickPendingIntent(R.id.clear, stopPendingIntent);
            if (isJellyBeanOrLater) {
                notification.priority = Notification.PRIORITY_HIGH;
                bigContentView.setOnClickPendingIntent(R.id.play, toggleActionNoClear);
                bigContentView.setOnClickPendingIntent(R.id.next, nextPendingIntent);
                bigContentView.setOnClickPendingIntent(R.id.clear, stopPendingIntent);

                final Intent prevIntent = new Intent("com.valreVel.androidPlayer.musicservicecommand.previous");
                final PendingIntent prevPendingIntent = PendingIntent.getBroadcast(
                        context, 670,
                        prevIntent, 268435456);
                bigContentView.setOnClickPendingIntent(R.id.previous, prevPendingIntent);

            }
        } else if (DeviceUtils.isSamsungFascinate()) {
            smallContentView = new RemoteViews(
                    getPackageName(), R.layout.samsung_fascinate_statusbar);
        } else if (DeviceUtils.isSamsungGalaxy()) {
            smallContentView = new RemoteViews(
                    getPackageName(), R.layout.samsung_galaxy_statusbar);
        } else {
            smallContentView = new RemoteViews(getPackageName(), R.layout.statusbar);
        }
        smallContentView.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);

        notification.contentView = smallContentView;
        return notification;
    }

    private void updateNotification() {
        refreshNotification(false);
    }

    /**
     * Rebuilds and reposts the notification for the current item, only when the domain has it
     * cached. Text is read under the domain lock, and artwork comes from artworkRef if the bitmap
     * is still held, else a default image. When the artwork key changed, or skipCache is set, any
     * running ArtworkTask is cancelled and a new one is posted to notifyHandler as message 8888
     * after 222 ms.
     */
    private void refreshNotification(boolean skipCache) {
        System.currentTimeMillis();

        Log.d("MediaPlaybackService", "Updating notification.");
        if (isCurrentCached()) {
            // Removes queued jobs matching (-1, 3) before the rebuild.
            jobQueue.removeJobs(-1L, 3L);
            Context context = getApplicationContext();

            final MediaDomain domain = currentDomain;
            if (domain != null) {

                final long id = getCurrentId();

                final boolean bigNotification = isJellyBeanOrLater();

                notification = buildNotification(context, bigNotification);
                final RemoteViews smallContentView = notification.contentView;
                final RemoteViews bigContentView = bigNotification ? notification.bigContentView : null;
                ArtworkKeyV2 newArtworkKey;
                synchronized (domain) {
                    newArtworkKey = domain.getArtworkKey(id);

                    String album = domain.getAlbum(id);
                    if (album == null || album.equals("<unknown>")) {
                        album = context.getResources().getString(R.string.unknown_album_name);
                    }
                    smallContentView.setTextViewText(R.id.trackname, domain.getTitle(id));
                    smallContentView.setTextViewText(R.id.artistalbum, album);
                    if (bigNotification) {
                        bigContentView.setTextViewText(R.id.trackname, domain.getTitle(id));
                        bigContentView.setTextViewText(R.id.album, album);
                        // Podcasts show an empty artist line in the big view.
                        if (domain.getType() == MediaDomain.Type.DtPodcast) {
                            bigContentView.setTextViewText(R.id.artist, "");
                        } else {
                            String artist = domain.getArtist(id);
                            if (artist == null || artist.equals("<unknown>")) {
                                artist = context.getResources().getString(R.string.unknown_artist_name);
                            }
                            bigContentView.setTextViewText(R.id.artist, artist);
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Update the play/pause image
                    smallContentView.setImageViewResource(R.id.play,
                            isPlaying() ? R.drawable.pause_button_status : R.drawable.play_button_status);
                    if (bigNotification) {
                        bigContentView.setImageViewResource(R.id.play,
                                isPlaying() ? R.drawable.pause_button_status : R.drawable.play_button_status);
                    }
                }

                Bitmap currentArtwork = null;
                if (artworkRef != null) {
                    currentArtwork = artworkRef.get();
                }
                if (currentArtwork == null) {
                    smallContentView.setImageViewResource(R.id.artwork, getArtResource(newArtworkKey.getKind()));
                    if (bigNotification) {
                        bigContentView.setImageViewResource(R.id.artwork, R.drawable.albumart_mp_unknown);
                    }
                } else {
                    smallContentView.setImageViewBitmap(R.id.artwork, currentArtwork);
                    if (bigNotification) {
                        bigContentView.setImageViewBitmap(R.id.artwork, currentArtwork);
                    }
                }

                // lastArtworkKey is set before the task runs, so further refreshes for the same
                // key do not start another load.
                if (skipCache || !newArtworkKey.equals(lastArtworkKey)) {
                    if (lastArtworkKey != null) {
                        Log.i("MediaPlaybackService", " Updating notification, artwork key is different! " + lastArtworkKey.getMediaId());
                    }
                    lastArtworkKey = newArtworkKey;

                    if (artworkTask != null && artworkTask.getStatus() != AsyncTask.Status.FINISHED) {
                        artworkTask.cancel(true);
                    }
                    artworkTask = new ArtworkTask(this, newArtworkKey);

                    Message msg = notifyHandler.obtainMessage(8888);
                    msg.obj = artworkTask;
                    notifyHandler.sendMessageDelayed(msg, 222);
                }
                try {
                    startForegroundNotification();
                } catch (RuntimeException e) {
                    Log.e("MediaPlaybackService", "We were unable to update the notification.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts message 4 after 999 ms unless one is already pending or the handler's fade level has
     * reached 1.0.
     */
    private void scheduleProgressUpdate() {
        if (!playbackHandler.hasMessages(4) &&
                playbackHandler.getFadeLevel() < 1.0f) {
            playbackHandler.sendEmptyMessageDelayed(4, 999);
        }
    }

    /**
     * Starts or resumes playback of the current item under the service lock. If the renderer has
     * media ready, it starts at once; otherwise the item is prepared and pendingPlay is set.
     */
    public void play() {
        debugLog("[PLAY]");

        synchronized(this) {
            DeviceUtils.trace("play");

            // With Magic Radio, a query left by setPendingQuery makes play advance to the next
            // item instead.
            if (isMagicRadio() && pendingQuery != null) {
                pendingQuery = null;
                next();
                return;
            }

            pendingQuery = null;
            // An empty queue falls back to every song in the local library, shuffled from index 0;
            // if the library gives null, nothing plays.
            if (queueSize <= 0) {
                Log.d("dt", "NO MUSIC YET");
                // fall back to the whole local library
                currentDomain.release();
                currentDomain = DomainFactory.create(this, MediaDomain.Type.DtMedia, domainListener);
                queue = MediaLibrary.getAllSongs(this);
                if (queue == null) {
                    queueSize = 0;
                    return;
                }
                playOrder = new long[queue.length];
                queueSize = queue.length;
                setShuffleMode(1);
                queueIndex = 0;
                shuffleQueue(0);
                pendingPlay = true;
                reopenCurrent();
            }
            // While an item is being prepared, the request is only remembered in pendingPlay.
            if (playState == PlayState.Buffering || playState == PlayState.Loading || playState == PlayState.Preparing) {
                Log.d("MPS", "BUFFERING OR PREPARING... will play when ready: " + playState);
                pendingPlay = true;
                return;
            }
            scheduleProgressUpdate();
            // Cancels the message 6 that pausePlayback posts for streams.
            playbackHandler.removeMessages(6);
            if (renderer.isInitialized()) {
                Log.d("MPS", "ISINIT");
                resumeOnFocus = false;
                boolean streaming = currentDomain.isStream(getCurrentId());
                // After next the Playing broadcast is skipped once; for streams force re-sends it
                // even when the state was already Playing.
                transitionPlayState(PlayState.Playing, !nextPending, streaming);
                nextPending = false;
                Log.d("PlayTo", "Calling curentRenderer start");
                renderer.start();
                PlayTimeTracker job = new PlayTimeTracker(this, currentDomain, getCurrentId(), System.currentTimeMillis());
                // Schedules a PlayTimeTracker job in 5000 ms with the item id and the start time.
                jobQueue.scheduleJob(job, 5000);
                if (phoneCallMonitor != null) {
                    phoneCallMonitor.start();
                }
                updateNotification();
            } else {
                final long id = getCurrentId();

                pendingPlay = true;

                // Creates a stream proxy for the current id if none is left from stopPlayback or
                // openCurrentTrack.
                if (streamProxy == null) {
                    streamProxy = currentDomain.createStreamProxy(id, this, domainCallback);
                }

                // Items that cannot play remotely are first moved to the local renderer.
                if (!currentDomain.isRemotePlayable(id)) {
                    useLocalRenderer();
                }
                // Synchronous domains give the URI directly, and its item becomes lastPlayingId,
                // the only id savePosition records.
                if (!currentDomain.isAsync()) {
                    currentUri = currentDomain.getUri(getCurrentId());
                    if (currentUri != null) {
                        lastPlayingId = getCurrentId();
                        Log.d("MPS", "Uri for " + getCurrentId() + " is: " + currentUri);
                        if (currentDomain.isStream(id)) {
                            setPlayState(PlayState.Buffering);
                            // If the stream proxy is not running yet, it is started on the stream
                            // URL and the renderer is pointed at its local port; otherwise the
                            // renderer gets the URI directly.
                            if (streamProxy != null && !streamProxy.isStarted()) {
                                streamPort = streamProxy.getPort();
                                streamProxy.start(currentDomain.getStreamUrl(getCurrentId()));
                                Log.d("MPS", "STARTING STREAM... will play when ready");
                                renderer.setDataSource(this, Uri.parse("http://localhost:" + streamPort + "/fake.mp3"));
                            } else {
                                try {
                                    // plays the uri directly, bypassing the stream proxy
                                    renderer.setDataSource(this, currentUri);
                                } catch (IllegalStateException e) {
                                    Log.e("MediaPlaybackService", e.getMessage());
                                }
                            }
                        } else {
                            // Non-stream items go to Preparing without a broadcast.
                            setPlayStateNotify(PlayState.Preparing, false);
                            renderer.setDataSource(this, currentUri);
                        }
                    }
                } else {
                    // Asynchronous domains load the item and report back through uiHandler; for
                    // Magic Radio a DelayedSessionStart runs 49 ms later.
                    setPlayStateNotify(PlayState.Buffering, false);
                    currentDomain.loadAsync(getCurrentId(), uiHandler);
                    if (isMagicRadio()) {
                        Log.d("MediaPlaybackService", "Sending broadcast: com.valreVel.androidPlayer.magicradio.session.start // " + isBuffering());
                        uiHandler.postDelayed(new DelayedSessionStart(this), 49);
                    }
                }
            }
        }
    }

    /**
     * Stops playback in the given state. The position is saved first, while the renderer still has
     * it; currentUri and lastPlayingId are cleared, message 4 removed, and the stream proxy
     * replaced with a new one for the current id. createIdle goes idle with the notification
     * removed; otherwise only foreground mode ends and the notification stays. A Magic Radio
     * session is stopped.
     */
    private void stopPlayback(boolean createIdle, PlayState state, boolean notify) {
        debugLog("[STOP]");
        synchronized (this) {
            savePositionIfReady();
            currentUri = null;
            lastPlayingId = -1;
            setPlayStateNotify(state, notify);
            playbackHandler.removeMessages(4);
            synchronized(this) {
                if (streamProxy != null) {
                    Log.d("MPS", "STOP CLOSE STREAM");
                    streamProxy.close();

                    // Prepare to play more.
                    streamProxy = currentDomain.createStreamProxy(getCurrentId(), this, domainCallback);
                }
            }
            renderer.stop();
            if (createIdle) {
                goIdle(createIdle);
            } else {
                stopForegroundService(false);
            }
            if (currentDomain instanceof DtMagicRadioDomain) {
                ((DtMagicRadioDomain)currentDomain).stopSession();
            }
        }
    }

    public void stop() {
        stopPlayback(true, PlayState.Stopped, true);
    }

    public void stopForegroundService(boolean removeFromStatusBar) {
        debugLog("[CALLSTOPFOREGROUND]");
        stopForeground(removeFromStatusBar);
        foregroundStarted = false;
    }

    public void pause() {
        pausePlayback(true);
    }

    /**
     * Pauses. Clearing pendingPlay keeps an item still being prepared from starting later. Goes
     * idle, removing the notification only when createIdle is set, and saves the position. For
     * stream items message 6 is posted after the idle delay, and play cancels it.
     */
    public void pausePlayback(boolean createIdle) {
        debugLog("[PAUSE]");
        synchronized (this) {
            pendingPlay = false;
            setPlayState(PlayState.Paused);

            renderer.pause();
            goIdle(createIdle);
            savePositionIfReady();
            playbackHandler.removeMessages(4);
            synchronized(this) {
                if (currentDomain.isStream(getCurrentId())) {
                    int delay = getIdleDelay();
                    playbackHandler.sendEmptyMessageDelayed(6, delay);
                }
            }
            if (currentDomain instanceof DtMagicRadioDomain) {
                ((DtMagicRadioDomain) currentDomain).pauseSession();
            }
        }
    }

    public boolean isPlaying() {
        return (playState == PlayState.Playing);
    }

    public boolean isBuffering() {
        return (playState == PlayState.Buffering);
    }

    /**
     * Preparing counts as loading.
     */
    public boolean isLoading() {
        return (playState == PlayState.Loading || playState == PlayState.Preparing);
    }

    public boolean isError() {
        return (playState == PlayState.Error);
    }

    public boolean isCurrentCached() {
        return (currentDomain != null && currentDomain.isCached(getCurrentId()));
    }

    /**
     * Only Magic Radio can report a skipped item; other domains give false.
     */
    public boolean isCurrentSkipped() {
        return isMagicRadio() ? ((DtMagicRadioDomain) currentDomain).isSkipped() : false;
    }

    /**
     * Moves back one item, wrapping from the first to the last: queueIndex 0 with queueSize 5
     * becomes 4. Then reopens and plays.
     */
    public void previous() {
        synchronized (this) {
            savePositionIfReady();
            if (queueIndex > 0) {
                queueIndex--;
            } else {
                queueIndex = queueSize - 1;
            }
            reopenCurrent();
            play();
        }
    }

    /**
     * Keeps a query only for Magic Radio while not playing; play uses it up by advancing.
     */
    public synchronized void setPendingQuery(String query) {
        if (isMagicRadio() && !isPlaying()) {
            pendingQuery = query;
        }
    }

    /**
     * For Magic Radio, a skip is allowed only if DMCA.canSkip agrees. When blocked, an earlier
     * toast is cancelled, a new one shown, and nothing else happens. An allowed skip with a known
     * item id is recorded before advancing. Other domains just advance.
     */
    public void skip() {
        if (isMagicRadio()) {
            DtMagicRadioDomain domain = (DtMagicRadioDomain) currentDomain;

            if (!DMCA.canSkip(this, getCurrentId())) {
                if (dmcaToast == null) {
                    dmcaToast = DMCA.makeSkipLimitToast(getApplicationContext());
                } else {
                    dmcaToast.cancel();
                    dmcaToast = DMCA.makeSkipLimitToast(getApplicationContext());
                }
                dmcaToast.show();
                return;
            } else {
                DtMagicRadioDomain.MRItem item = domain.getCurrentItem();
                if (item != null && item.m7DId != null) {
                    DMCA.Skip skip = new DMCA.Skip(item.m7DId, System.currentTimeMillis());
                    DMCA.recordSkip(this, getCurrentId(), skip);
                }
            }
        }
        next();
    }

    public void next() {
        nextTrack(true);
    }

    /**
     * Advances to the next item. forcedSkip is true for a user skip and false for natural
     * completion.
     */
    public void nextTrack(boolean forcedSkip) {
        debugLog("[NEXT]");
        synchronized (this) {
            // With at most one item, repeat off and no Magic Radio, there is nothing to advance
            // to, so playback stops.
            if (queueSize <= 1 && repeatMode == 0 && !isMagicRadio()) {
                Log.d("MediaPlaybackService", "No more songs to play.");
                stop();
            } else {
                pendingQuery = null;
                savePositionIfReady();
                if (currentDomain != null) {
                    currentDomain.onNext();
                }
                // Magic Radio always moves forward without an end-of-list check.
                if (isMagicRadio()) {
                    queueIndex++;
                } else if (queueIndex >= queueSize - 1) {
                    // we're at the end of the list
                    if (repeatMode == 0 && !forcedSkip) {
                        // all done
                        Log.d("MPS", "NOT SUPPOSED TO BE PLAYIGN (NEXT AT, LIST END)");
                        // At the end with repeat off after natural completion, the item is
                        // rewound, playbackcomplete is broadcast, and the service pauses and idles
                        // with its notification kept.
                        seekTo(0);
                        notifyChange("com.valreVel.androidPlayer.playbackcomplete");
                        setPlayState(PlayState.Paused);
                        goIdle(false);
                        return;
                    } else if (repeatMode == 2 || forcedSkip) {
                        // Repeat mode 2 or a user skip wraps to the first item; repeat mode 1 at
                        // the end leaves the index as it is, so the same item is reopened.
                        queueIndex = 0;
                    }
                } else {
                    queueIndex++;
                }
                // nextPending keeps the following play from broadcasting the Playing state.
                nextPending = true;
                reopenCurrent();
                play();
            }
        }
    }

    /**
     * Restarts the idle timer and leaves foreground mode. The notification is removed only when
     * shouldStopForeground is true; otherwise it is rebuilt to show the new state.
     */
    private void goIdle(boolean shouldStopForeground) {
        debugLog("[GOTOIDLESTATE]");
        idleHandler.removeCallbacksAndMessages(null);
        Message msg = idleHandler.obtainMessage();
        idleHandler.sendMessageDelayed(msg, getIdleDelay());
        stopForegroundService(shouldStopForeground);
        if (!shouldStopForeground) {
            updateNotification();
        }
    }

    /**
     * Removes one position. An emptied queue stops playback; if the playing item was removed, the
     * item that now holds its index is opened and played. Always returns true.
     */
    public boolean removeAt(int index) {
        synchronized (this) {
            long id = getCurrentId();
            removeFromQueue(index);

            if (queueSize == 0) {
                stop();
            } else if (id != getCurrentId()) {
                if (queueIndex != -1) {
                    if (isPlaying()) {
                        reopenCurrent();
                        play();
                    }
                }
            }
        }
        notifyChange("com.valreVel.androidPlayer.queuechanged");
        return true;
    }

    /**
     * Removes the entry at which, clamped into range, from the play order and, when the base queue
     * is a separate array, the first matching id from it. An earlier removal moves queueIndex down
     * so it stays on the same item; removing the current item leaves the index on the next one.
     * Example: size 4 with queueIndex 3, removing 3 clamps the index to 2.
     */
    private void removeFromQueue(int which) {
        synchronized (this) {
            if (which < 0) {
                which = 0;
            }
            if (which >= queueSize) {
                which = queueSize - 1;
            }
            if (queueIndex > which) {
                queueIndex--;
            }

            long goner = playOrder[which];
            for (int i = which; i < queueSize - 1; i++) {
                playOrder[i] = playOrder[i + 1];
            }
            if (playOrder != queue) {
                boolean doit = false;
                for (int i = 0; i < queueSize - 1; i++) {
                    if (doit || queue[i] == goner) {
                        doit = true;
                        queue[i] = queue[i + 1];
                    }
                }
            }
            queueSize--;
            if (queueSize == 0) {
                Log.d("MPS", "Playlist len is 0");
                queueIndex = -1;
            } else if (queueIndex >= queueSize) {
                queueIndex = queueSize - 1;
            }
        }
    }

    /**
     * Removes every occurrence of each id; i-- rechecks the slot that received the following
     * entry. One queuechanged broadcast is sent if anything was removed, then the same
     * stop-or-restart rule as removeAt applies. Returns the number removed.
     */
    public int removeIds(long [] ids) {
        synchronized (this) {
            long id = getCurrentId();
            int removed = 0;
            for (long targetId : ids) {
                for (int i = 0; i < queueSize; i++) {
                    if (playOrder[i] == targetId) {
                        Log.d("MPS", "Removing track " + targetId + " at position " + i);
                        removeFromQueue(i);
                        removed++;
                        i--;
                    }
                }
            }
            if (removed > 0) {
                notifyChange("com.valreVel.androidPlayer.queuechanged");
            }

            if (queueSize == 0) {
                stop();
            } else if (id != getCurrentId()) {
                if (queueIndex != -1) {
                    if (isPlaying()) {
                        reopenCurrent();
                        play();
                    }
                }
            }
            return removed;
        }
    }

    /**
     * Changes the mode while keeping the current item: its id is saved, the whole order is rebuilt
     * from 0, and the id is found again and, when shuffling, moved to the front. It also runs with
     * an unchanged mode if the queue is empty.
     */
    public void setShuffleMode(int shufflemode) {
        synchronized (this) {
            if (shuffleMode != shufflemode || queueSize <= 0) {
                Log.d("SHUFFLE", "start set shuffle mode: " + queueIndex);
                shuffleMode = shufflemode;
                long id = getCurrentId();
                shuffleQueue(0);
                setCurrentIndexById(id, true);
                notifyChange("com.valreVel.androidPlayer.queuechanged");
                Log.d("SHUFFLE", "end set shuffle mode");
            }
        }
    }

    /**
     * Raw domain values for clients, without the "<unknown>" substitution that notifyChange does.
     */
    public Bundle getMetadataBundle() {
        long duration = getCurrentDuration();
        String artId = getArtworkKey(getCurrentId()).toString();
        String artist = getCurrentArtist();
        String album = getCurrentAlbum();
        String artistOrComposer = getCurrentAlbumArtist();
        String genre = getCurrentGenre();
        String track = getCurrentTitle();
        int trackNumber = getCurrentTrackNumber();
        int rating = getCurrentRating();
        Bundle bundle = new Bundle();
        bundle.putString("artist", artist);
        bundle.putString("album", album);
        bundle.putString("album_artist", artistOrComposer);
        bundle.putString("genre", genre);
        bundle.putString("track", track);
        bundle.putInt("track_number", trackNumber);
        bundle.putLong("duration", duration);
        bundle.putString("art_key_str", artId);
        bundle.putInt("rating", rating);
        return bundle;
    }

    /**
     * playing is 1 while playing, loading or buffering, the same rule as notifyChange.
     */
    public Bundle getStatusBundle() {
        boolean isPlaying = isPlaying() || isLoading() || isBuffering();
        long position = getPlaybackPosition();
        int repeat = isMagicRadio() ? 0 : getRepeatMode();
        int shuffle = isMagicRadio() ? 0 : getShuffleMode();
        int controlFlags = getControlFlags();
        Bundle bundle = new Bundle();
        bundle.putInt("playing", isPlaying ? 1 : 0);
        bundle.putLong("position", position);
        bundle.putInt("repeat", repeat);
        bundle.putInt("shuffle", shuffle);
        bundle.putInt("control_flags", controlFlags);
        return bundle;
    }

    private int getControlFlags() {
        // transport flags: 8 play/pause, 128 next, 1 previous
        int controlFlags;
        if (isMagicRadio()) {
            boolean canSkip = DMCA.canSkip(this, getCurrentId());
            // For Magic Radio, 136 is play/pause plus next and 8 is play/pause alone once the skip
            // limit is reached; other domains get 137, which adds previous.
            controlFlags = canSkip ? 136 : 8;
        } else {
            controlFlags = 137;
        }
        return controlFlags;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /**
     * Stores the mode without checking it, saves the light state and broadcasts playdatachanged,
     * which notifyChange sends as playstatechanged.
     */
    public void setRepeatMode(int repeatmode) {
        synchronized (this) {
            repeatMode = repeatmode;
            saveState(false);
        }
        notifyChange("com.valreVel.androidPlayer.playdatachanged");
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public boolean isSeekable() {
        return currentDomain.isRemotePlayable(getCurrentId());
    }

    public long getCurrentId() {
        return getIdAt(queueIndex);
    }

    /**
     * Gives -1 with no play order or an index out of range; getCurrentId uses this, so an empty
     * queue has current id -1.
     */
    public long getIdAt(int mIndex) {
        synchronized (this) {
            if (playOrder == null || mIndex < 0 || mIndex >= queueSize) {
                Log.d("MPS", "Couldn't get audioID: " + playOrder + ", " + mIndex);
                return -1;
            } else {
                return playOrder[mIndex];
            }
        }
    }

    public int getCurrentDomainIndex() {
        return getDomainIndex(getCurrentId());
    }

    public int getDomainIndex(long audioId) {
        return currentDomain.getIndex(audioId);
    }

    public String getCurrentPathName() {
        return currentDomain.getPathName(getCurrentId());
    }

    public int getQueuePosition() {
        synchronized (this) {
            return queueIndex;
        }
    }

    /**
     * No bounds check here; openCurrentTrack resets an index out of range to 0.
     */
    public void setQueuePosition(int index) {
        synchronized (this) {
            savePositionIfReady();
            queueIndex = index;
            reopenCurrent();
            play();
        }
    }

    public synchronized String getCurrentGenre() {
        return currentDomain.getGenre(getCurrentId());
    }

    public synchronized int getCurrentTrackNumber() {
        return currentDomain.getTrackNumber(getCurrentId());
    }

    public synchronized String getCurrentAlbumArtist() {
        return currentDomain.getAlbumArtist(getCurrentId());
    }

    public synchronized long getCurrentDuration() {
        return currentDomain.getDuration(getCurrentId());
    }

    public synchronized String getCurrentArtist() {
        return currentDomain.getArtist(getCurrentId());
    }

    public ArtworkKeyV2 getArtworkKey(long audioId) {
        return currentDomain.getArtworkKey(audioId);
    }

    public ArtworkKeyV2 getCurrentArtworkKey() {
        return currentDomain.getArtworkKey(getCurrentId());
    }

    /**
     * Throws UnsupportedOperationException unless the current domain is Magic Radio;
     * getRadioThumbKey follows the same rule.
     */
    public ArtworkKeyV2 getRadioArtworkKey() {
        if (!isMagicRadio()) {
            throw new UnsupportedOperationException();
        }
        return ((DtMagicRadioDomain)currentDomain).getRadioArtworkKey(getCurrentId());
    }

    public ArtworkKeyV2 getRadioThumbKey() {
        if (!isMagicRadio()) {
            throw new UnsupportedOperationException();
        }
        return ((DtMagicRadioDomain)currentDomain).getThumbKey(getCurrentId());
    }

    public long getCurrentTimestamp() {
        return currentDomain.getTimestamp(getCurrentId());
    }

    public String getCurrentAlbum() {
        return currentDomain.getAlbum(getCurrentId());
    }

    public long getCurrentAlbumId() {
        return getAlbumIdOf(getCurrentId());
    }

    public long getAlbumIdOf(long audioId) {
        return currentDomain.getAlbumId(audioId);
    }

    public int getCurrentRating() {
        return currentDomain.getRating(getCurrentId());
    }

    /**
     * The rating is written by a RatingUpdater job added to the job queue.
     */
    public void setRating(int rating) {
        RatingUpdater job = new RatingUpdater(this, currentDomain, getCurrentId(), rating);
        jobQueue.addJob(job);
    }

    public String getCurrentTitle() {
        synchronized (this) {
            return currentDomain.getTitle(getCurrentId());
        }
    }

    public String getCurrentSortName() {
        synchronized (this) {
            return currentDomain.getSortName(getCurrentId());
        }
    }

    /**
     * Uses the domain's duration when the item's duration is fixed or nothing is loaded, otherwise
     * the renderer's.
     */
    public long getTrackDuration() {
        if (currentDomain.hasFixedDuration(getCurrentId()) || !renderer.isInitialized()) {
            return currentDomain.getDuration(getCurrentId());
        } else {
            return renderer.getDuration();
        }
    }

    /**
     * Uses the renderer's position once media is loaded; before that, a pending seek set for this
     * same item and domain type, else -1.
     */
    public long getPlaybackPosition() {
        if (renderer.isInitialized()) {
            return renderer.getCurrentPosition();
        } else {
            if (getCurrentId() == pendingSeekId && getCurrentDomainType() == pendingSeekType) {
                return seekPosition;
            } else {
                return -1;
            }
        }
    }

    /**
     * Clamps into 0 to the renderer's duration and seeks, broadcasting only for positions past 0.
     * Before the renderer is initialized, the position is kept as a pending seek keyed by item id
     * and domain type. A null renderer ignores the call.
     */
    public void seekTo(long position) {
        if (renderer != null) {
            if (renderer.isInitialized()) {
                if (position < 0) {
                    position = 0;
                } else if (position > renderer.getDuration()) {
                    position = renderer.getDuration();
                }
                renderer.seek(position);
                if (position > 0) {
                    notifyChange("com.valreVel.androidPlayer.playstatechanged");
                }
            } else {
                Log.d("MediaPlaybackService", "SET PENDING SEEK: " + getCurrentId() + " to " + position);
                pendingSeekId = getCurrentId();
                pendingSeekType = getCurrentDomainType();
                seekPosition = position;
            }
        }
    }

    /**
     * Handles a held rewind. Repeat count 0 records the start position; later repeats seek back by
     * the held time scaled: under 5000 ms times ten, after that 50000 plus forty times the excess.
     * Example: 3000 ms gives 30000, and 7000 ms gives 50000 + 2000 × 40 = 130000. When not
     * playing, playback starts instead.
     */
    private void scanBackward(int repcnt, long delta) {
        try {
            if (!isPlaying()) {
                play();
            } else if (repcnt == 0) {
                scanBaseline = getPlaybackPosition();
                scanOffset = 0;
            } else {
                long newpos;
                if (delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                    delta = delta * 10;
                } else {
                    // seek at 40x after that
                    delta = 50000 + (delta - 5000) * 40;
                }
                newpos = scanBaseline - delta;
                // Passing the start moves to the previous item and adds its duration, so the seek
                // lands that far before its end.
                if (newpos < 0) {
                    // move to previous track
                    previous();
                    long duration = getTrackDuration();
                    scanBaseline += duration;
                    newpos += duration;
                }
                // don't fill up the event loop with seeks
                if ((delta - scanOffset) > 250 || repcnt < 0) {
                    // Seeks only when the scaled offset grew by more than 250 ms since the last
                    // seek, or for a negative repeat count.
                    seekTo(newpos);
                    scanOffset = delta;
                }
            }
        } catch (Exception ex) {
            Log.e("MediaPlaybackService", "scanBackward error", ex);
        }
    }

    /**
     * Fast-forward version of scanBackward with the same scaling and throttling; passing the end
     * advances with nextTrack(true) and subtracts the duration read before advancing.
     */
    private void scanForward(int repcnt, long delta) {
        try {
            if (!isPlaying()) {
                play();
            } else if (repcnt == 0) {
                scanBaseline = getPlaybackPosition();
                scanOffset = 0;
            } else {
                long newpos;
                if (delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                    delta = delta * 10;
                } else {
                    // seek at 40x after that
                    delta = 50000 + (delta - 5000) * 40;
                }
                newpos = scanBaseline + delta;
                long duration = getTrackDuration();
                if (newpos >= duration) {
                    // move to next track
                    nextTrack(true);
                    scanBaseline -= duration;
                    newpos -= duration;
                }
                // don't fill up the event loop with seeks
                if ((delta - scanOffset) > 250 || repcnt < 0) {
                    seekTo(newpos);
                    scanOffset = delta;
                }
            }
        } catch (Exception ex) {
            Log.e("MediaPlaybackService", "scanForward error", ex);
        }
    }

    public String getRadioInfo() {
        if (currentDomain != null && currentDomain.getType() == MediaDomain.Type.DtMagicRadio) {
            return ((DtMagicRadioDomain) currentDomain).getInfo();
        } else {
            return null;
        }
    }

    /**
     * Gives an empty list for every domain but Magic Radio.
     */
    public ArrayList<DtMagicRadioDomain.MRItem> getMagicRadioItems() {
        ArrayList<DtMagicRadioDomain.MRItem> mItems = new ArrayList<DtMagicRadioDomain.MRItem>();

        if (currentDomain != null && currentDomain.getType() == MediaDomain.Type.DtMagicRadio) {
            mItems = ((DtMagicRadioDomain)currentDomain).getItems();
        }

        return mItems;
    }

    public DtMagicRadioDomain.MRItem getMagicRadioCurrent() {
        if (currentDomain != null &&
                currentDomain.getType() == MediaDomain.Type.DtMagicRadio) {
            return ((DtMagicRadioDomain)currentDomain).getCurrentItem();
        }
        return null;
    }

    public float getRadioRating() {
        return getRadioRatingOf(getCurrentId());
    }

    /**
     * Gives -1 for every domain but Magic Radio, as the score does below.
     */
    public float getRadioRatingOf(long audioId) {
        return isMagicRadio() ? ((DtMagicRadioDomain) currentDomain).getRadioRating(audioId) : -1;
    }

    public float getRadioScore() {
        return getRadioScoreOf(getCurrentId());
    }

    public float getRadioScoreOf(long audioId) {
        return isMagicRadio() ? ((DtMagicRadioDomain) currentDomain).getScore(audioId) : -1;
    }

    public boolean applyRadioThumbUp(float howMuch) {
        return applyRadioThumbUpOf(getCurrentId(), howMuch);
    }

    public boolean applyRadioThumbUpOf(long id, float howMuch) {
        return isMagicRadio() ? ((DtMagicRadioDomain)currentDomain).thumbUp(id, howMuch) : false;
    }

    public boolean applyRadioThumbDown(float howMuch) {
        return applyRadioThumbDownOf(getCurrentId(), howMuch);
    }

    public boolean applyRadioThumbDownOf(long id, float howMuch) {
        return isMagicRadio() ? ((DtMagicRadioDomain)currentDomain).thumbDown(id, howMuch) : false;
    }

    /**
     * Ends the current domain and resets to an empty local media queue with no current item; stop
     * runs before and after the reset.
     */
    public synchronized void closeCurrent() {
        debugLog("[CLOSECURRENT]");
        if (currentDomain != null) {
            if (currentDomain instanceof DtMagicRadioDomain) {
                ((DtMagicRadioDomain) currentDomain).stopSession();
            }
            currentDomain.release();
        }
        stop();
        currentDomain = DomainFactory.create(this, MediaDomain.Type.DtMedia, domainListener);
        queue = new long [0];
        queueSize = 0;
        queueIndex = -1;
        stop();
    }

    public boolean isMagicRadio() {
        return currentDomain != null && currentDomain.getType() == MediaDomain.Type.DtMagicRadio;
    }

    /**
     * The id of the radio station playing, -1 when the queue is not a radio station.
     */
    public long getStationId() {
        return currentDomain != null && currentDomain.getType() == MediaDomain.Type.DtRadio ? getCurrentId() : -1;
    }

    public int getRadioIndex() {
        return isMagicRadio() ? ((DtMagicRadioDomain) currentDomain).getRadioIndex(getCurrentId()) : -1;
    }

    // Equalizer
    public boolean isEqualizerAvailable() {
        return renderer.isEqAvailable();
    }

    public boolean isEqualizerEnabled() {
        return renderer.isEqEnabled();
    }

    public RendererInfo [] getRendererList() {
        return rendererManager.getRendererInfos(renderer);
    }

    public int getLocalVolume() {
        return localRenderer.getVolume();
    }

    public MediaDomain.Type getCurrentDomainType() {
        return currentDomain.getType();
    }

    /**
     * Rebuilds the play order from position on. With shuffle mode 1, the first position entries of
     * the old order are kept and the rest is a random arrangement of queue[position..queueSize),
     * built by the inside-out Fisher-Yates method. Otherwise playOrder becomes the queue array
     * itself. An empty queue is left as it is.
     */
    private void shuffleQueue(int position) {
        if (queue == null || queueSize == 0) {
            return;
        }
        if (position < 0) {
            position = 0;
        }
        if (shuffleMode == 1) {
            long [] oldOrder = playOrder;
            playOrder = new long[queueSize];
            if (oldOrder != null) {
                for (int i = 0; i < position; i++) {
                    playOrder[i] = oldOrder[i];
                }
            }

            Random random = new Random();
            for (int i = position; i < queueSize; i++) {
                playOrder[i] = queue[i];
                // rnd is uniform over [position, i]; the entry there moves to slot i and queue[i]
                // takes its place.
                int rnd = position + random.nextInt(i + 1 - position);
                playOrder[i] = playOrder[rnd];
                playOrder[rnd] = queue[i];
            }
        } else {
            playOrder = queue;
        }
        logQueue();
    }

    private void logQueue() {
        StringBuilder builder = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();
        for (int i = 0; i < queueSize; i++) {
            builder.append(queue[i] + ", ");
            builder2.append(playOrder[i] + ", ");
        }
        Log.d("SHUFFLE", "Queue: " + builder.toString());
        Log.d("SHUFFLE", "Shuffled Queue: " + builder2.toString());
    }

    /**
     * Points queueIndex at audioId in the play order if it is not already there; with duplicates
     * the last match wins. If needsBackup and shuffle are on and the item is not first, it is
     * swapped to index 0. Example: [7,3,9] with id 9 gives index 2, then [9,3,7] with index 0.
     */
    public void setCurrentIndexById(long audioId, boolean needsBackup) {
        if (playOrder != null && audioId != -1) {
            if (queueIndex < 0 || queueIndex >= queueSize || playOrder[queueIndex] != audioId) {
                for (int i = 0; i < queueSize; i++) {
                    if (playOrder[i] == audioId) {
                        queueIndex = i;
                    }
                }
            }
        }
        if (playOrder != null && queueIndex > 0) {
            if (queueIndex < playOrder.length && needsBackup ) {
                if (shuffleMode == 1) {
                    long tempId = playOrder[0];
                    playOrder[0] = playOrder[queueIndex];
                    playOrder[queueIndex] = tempId;
                    queueIndex = 0;
                }
            }
        }
    }

    /**
     * Requests the A2DP profile proxy, which arrives later through BluetoothProfileListener;
     * nothing happens before Honeycomb or without an adapter.
     */
    private void initBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                BluetoothProfileListener listener = new BluetoothProfileListener(this);
                bluetoothAdapter.getProfileProxy(getApplicationContext(), listener, BluetoothProfile.A2DP);
            }
        }
    }

    private void releaseBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bluetoothAdapter != null && a2dpProfile != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            }
        }
    }

    /**
     * True if any device in the connected list is connected, connecting or disconnecting; false
     * before Honeycomb or before the profile proxy has arrived.
     */
    final boolean hasPairedA2dpDevices() {
        boolean hasA2DP = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.d("MediaPlaybackService", "Checking if any Bluetooth A2DP devices are paired");
            synchronized (profileLock) {
                if (a2dpProfile != null) {
                    List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
                    if (devices == null || devices.size() <= 0) {
                        Log.d("MediaPlaybackService", "No paired Bluetooth A2DP devices found");
                    } else {
                        Log.d("MediaPlaybackService", "Found " + devices.size() + " paired Bluetooth A2DP devices");
                        for (BluetoothDevice device : devices) {
                            int state = a2dpProfile.getConnectionState(device);
                            hasA2DP = hasA2DP || state == BluetoothProfile.STATE_CONNECTED ||
                                    state == BluetoothProfile.STATE_CONNECTING ||
                                    state == BluetoothProfile.STATE_DISCONNECTING;
                        }
                    }
                }
            }
        }
        return hasA2DP;
    }

    /**
     * Registers only once: media button intents go to MediaButtonBaseReceiver through a
     * PendingIntent, and the remote control client is registered with AudioManager.
     */
    private void registerMediaButton() {
        Context context;
        if (remoteControl == null) {
            context = getApplicationContext();

            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(new ComponentName(context, MediaButtonBaseReceiver.class));
            remoteControl = new RemoteControlClientCompat(PendingIntent.getBroadcast(context, 0, intent, 0));
            RemoteControlRegistrar.register((AudioManager)getSystemService(Context.AUDIO_SERVICE), remoteControl);
        }
    }

    private void unregisterMediaButton() {
        if (remoteControl != null) {
            RemoteControlRegistrar.unregister((AudioManager)getSystemService(Context.AUDIO_SERVICE), remoteControl);
        }

    }

    /**
     * Maps the play state onto the remote control; Loading, Buffering and Preparing leave it
     * unchanged. Metadata is sent on every change into Playing or when playDataChanged is set.
     */
    private void updateRemoteState(boolean playDataChanged) {

        switch (playState) {
            case Stopped:
                setRemoteState(RemoteControlClient.PLAYSTATE_STOPPED);
                break;
            case Error:
                setRemoteState(RemoteControlClient.PLAYSTATE_ERROR);
                break;
            case Paused:
                setRemoteState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            case Playing:
                setRemoteState(RemoteControlClient.PLAYSTATE_PLAYING);
                break;
            default:
                break;
        }
        if (playState == PlayState.Playing || playDataChanged) {
            // notify remote of metadata update on play, even if running back-to-back
            updateRemoteMetadata();
        }
    }

    /**
     * The transport flags are refreshed with each state, because for Magic Radio the next button
     * depends on the skip limit.
     */
    private void setRemoteState(int state) {
        if (remoteControl != null) {
            Log.d("MediaPlaybackService", "Setting Remote Control State to " + state);
            remoteControl.setPlaybackState(state);
            int mControlFlags = getControlFlags();
            remoteControl.setTransportControlFlags(mControlFlags);
        }
    }

    /**
     * Sends lock-screen metadata with "<unknown>" replaced by localized names; a null album artist
     * falls back to the artist. Artwork is loaded on the calling thread.
     */
    final void updateRemoteMetadata() {
        if (remoteControl != null) {
            long audioId = getCurrentId();
            Log.d("MediaPlaybackService", "Setting Remote Control metadata for audioId: " + audioId);
            String album = getCurrentAlbum();
            String artist = getCurrentArtist();
            String albumArtistName = getCurrentAlbumArtist();
            if ("<unknown>".equals(album)) {
                album = getString(R.string.unknown_album_name);
            }
            if ("<unknown>".equals(artist)) {
                artist = getString(R.string.unknown_artist_name);
            }
            if ("<unknown>".equals(albumArtistName)) {
                albumArtistName = getString(R.string.unknown_artist_name);
            } else if (albumArtistName == null) {
                albumArtistName = artist;
            }
            Bitmap artwork = loadRemoteArtwork();
            remoteControl.editMetadata(false)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getCurrentTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, albumArtistName)
                    .putString(MediaMetadataRetriever.METADATA_KEY_GENRE, getCurrentGenre())
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getCurrentDuration())
                    .putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, getCurrentTrackNumber())
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork)
                    .apply();
        }
    }

    /**
     * Loads artwork at the application's artwork size; if the item or domain changed while
     * loading, the bitmap is recycled and null returned.
     */
    private Bitmap loadRemoteArtwork() {
        long audioId = getCurrentId();
        MediaDomain.Type domainType = getCurrentDomainType();
        ArtworkKeyV2 artworkKey = currentDomain.getArtworkKey(audioId);
        int size = ValreVelApplication.getArtworkSize();
        Bitmap artwork = ArtworkLoader.loadBitmap(this, artworkKey, size, size, false);
        if (artwork != null) {
            // drop the bitmap if the track changed while loading
            if (audioId != getCurrentId() || domainType != getCurrentDomainType()) {
                artwork.recycle();
                artwork = null;
            }
        }
        return artwork;
    }

    /**
     * The binder of clients in this process: it hands them the service itself.
     */
    public static class LocalBinder extends android.os.Binder {
        private final MediaPlaybackService service;

        public LocalBinder(MediaPlaybackService service) {
            this.service = service;
        }

        public MediaPlaybackService getService() {
            return service;
        }
    }
}
