/*
 * Plays a queue of media items either locally through ExoPlayer or on a remote media-router route,
 * and mirrors the state into a media session, a notification, widgets and scrobbler broadcasts.
 * mainHandler does the player, session and notification work, while workerHandler runs on a
 * HandlerThread and does the database, artwork, URI and save work, posting its results back; most
 * shared fields are guarded by the one `lock` monitor. Installing a queue queues
 * WORK_LOAD_CURRENT_ITEM, whose ItemHolder comes back as MSG_SET_CURRENT_ITEM to prepare a source
 * or fetch a URI. From then on, player and remote status callbacks drive setPlayStateFull, and
 * main-side handlers discard any result whose ItemHolder is no longer currentItem.
 */
package com.valreVel.cloudPlayer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.BundleCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.mediarouter.media.DTRemotePlaybackClient;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.valreVel.androidPlayer.R;
import com.valreVel.helpers.CarHelper;
import com.valreVel.helpers.MediaIDHelper;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.helpers.WearHelper;
import com.valreVel.media.AlacMediaCodec;
import com.valreVel.media.DTMediaCodecUtil;
import com.valreVel.media.ManyMediaCodec;
import com.valreVel.media.ManyMediaSource;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.media.routing.AirTunesProvider;
import com.valreVel.media.routing.PlatinumProvider;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.providers.VoiceSearchParams;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.Log;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.SystemUtils;
import com.google.android.gms.cast.CastDevice;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class AudioPlayerService extends MediaBrowserServiceCompat {
    private static final String TAG = "AudioPlayerService";
    /**
     * Chosen once, when the class loads, from App.isClassicPlayer. It is the small icon for both
     * the playback notification and the placeholder notification that onStartCommand posts.
     */
    public static final int notifyIconRes = App.isClassicPlayer ? R.drawable.notify_audioplayerservice_classic : R.drawable.notify_audioplayerservice;

    // main handler messages
    private static final int MSG_SET_CURRENT_ITEM = 1;
    /**
     * Codes for mainHandler. Several of these cases compare the ItemHolder in obj with currentItem
     * and discard the payload when the queue has moved on, so a worker result that arrives late
     * has no effect.
     */
    private static final int MSG_UPDATE_NOTIFICATION_ARTWORK = 3;
    private static final int MSG_UPDATE_SESSION_METADATA_ARTWORK = 4;
    private static final int MSG_PLAY_REMOTE_ITEM = 6;
    private static final int MSG_SET_PLAY_QUEUE = 7;
    private static final int MSG_UPDATE_SESSION_METADATA_NOW = 8;
    private static final int MSG_REMOTE_URI_RESULT = 9;
    private static final int MSG_SET_NEXT_ITEM = 10;
    private static final int MSG_HANDLE_REMOTE_STOP = 11;

    // worker handler messages
    private static final int WORK_RESTORE_QUEUE = 1;
    /**
     * Codes for workerHandler. They reuse integer values from the main set (3 is both
     * MSG_UPDATE_NOTIFICATION_ARTWORK and WORK_LOAD_CURRENT_ITEM), but they cannot clash because
     * each set is dispatched by its own Handler and callback.
     */
    private static final int WORK_SAVE_QUEUE = 2;
    private static final int WORK_LOAD_CURRENT_ITEM = 3;
    private static final int WORK_LOAD_NOTIFICATION_ARTWORK = 4;
    private static final int WORK_LOAD_SESSION_ARTWORK = 5;
    private static final int WORK_UPDATE_NOTIFICATION = 7;
    private static final int WORK_LOAD_CURRENT_ITEM_URI = 8;
    private static final int WORK_INCREMENT_PLAY_COUNT = 9;
    private static final int WORK_SAVE_PLAY_POSITION = 10;
    private static final int WORK_SET_RATING = 11;
    private static final int WORK_UPDATE_WIDGET = 12;
    private static final int WORK_GET_REMOTE_URI = 13;
    private static final int WORK_PLAY_FROM_MEDIA_ID = 15;
    private static final int WORK_PLAY_FROM_SEARCH = 16;
    private static final int WORK_SET_DURATION = 17;
    private static final int WORK_SAVE_SPEED = 18;
    private static final int WORK_LOAD_NEXT_ITEM = 19;
    private static final int WORK_AUTOLOAD_STATION = 20;

    /**
     * Separate IDs let cancelSleepTimer remove the countdown notification without touching the
     * playback notification. The playback notification is both posted through notify and passed to
     * startForeground under NOTIFICATION_ID, so each post replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 43894823;
    private static final int SLEEP_TIMER_NOTIFICATION_ID = 23821984;
    private static final String USER_AGENT = "ExamplePlayer";
    /**
     * startCastSession puts this into its session bundle as the cast application id, and only when
     * isCasting is true.
     */
    private static final String CAST_APP_ID = "CAST_APP_ID_PLACEHOLDER";

    /**
     * Registered in onCreate for networks that have internet and are validated, and unregistered
     * in onDestroy. controlReceiver also calls it on Wi-Fi state changes.
     */
    public MyNetworkCallback networkCallback;
    public AudioPlayerHelper browserHelper;
    public ConnectivityManager connectivityManager;

    // Binder given to clients
    public final IBinder binder = new LocalBinder();
    /**
     * A partial wake lock created in onCreate with reference counting off, so the repeated acquire
     * calls from updateAudioFocus are undone by a single release.
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Created only when setMediaRoute connects a remote route, and released and nulled on
     * disconnect. While it is null, updateAudioFocus and onDestroy skip it.
     */
    public WifiManager.WifiLock wifiLock = null;
    /**
     * Non-null between onCreate and onDestroy. onCreate throws if it is already set, because that
     * means a previous onDestroy did not run.
     */
    public Handler mainHandler = null;
    public HandlerThread handlerThread = null;
    /**
     * Handler on handlerThread. Its cases may block on storage, network or artwork decoding, and
     * they hand their results to mainHandler.
     */
    public Handler workerHandler = null;
    /**
     * The latest startId from onStartCommand. onUnbind passes it to stopSelf, so a start request
     * that arrived later keeps the service running; onDestroy resets it to -1.
     */
    public int lastStartId = -1;
    /**
     * Monitor for the player, queue, item and state fields. Java monitors are reentrant, so the
     * locked helpers in this class call one another freely; both handlers, the receivers and the
     * remote-client callbacks all take it.
     */
    public final Object lock = new Object();
    /**
     * True from a granted focus request until a granted abandon. It also tells whether
     * noisyReceiver is registered, because requestAudioFocus and abandonAudioFocus change the two
     * together.
     */
    public boolean audioFocusHeld = false;
    public AudioManager audioManager = null;
    public AudioFocusRequest audioFocusRequest = null;
    public AudioAttributes audioAttributes = null;
    public MediaSessionCompat mediaSession = null;
    public ExoPlayer exoPlayer = null;
    /**
     * Filled by the renderers factory each time it builds an audio sink, and cleared before a new
     * player is built. The list has its own monitor; the config-change branch of controlReceiver
     * takes lock first and then this list.
     */
    public ArrayList<SuperSoundProcessor> superSoundProcessors = new ArrayList<>();
    /**
     * Holds the current item's source at index 0 and, once a preload is done, the next item's
     * source at index 1. prepareSource rebuilds it and releasePlayer nulls it.
     */
    public ConcatenatingMediaSource concatenatedSource = null;
    /**
     * The speed last applied to the player. applyPlayerSettings derives it from currentItem.speed,
     * and releasePlayer(true) resets it to DEFAULT.
     */
    public PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    public DataSource.Factory dataSourceFactory = null;
    public OkHttpClient okHttpClient = null;

    /**
     * Static accessor for the OkHttpClient built in onCreate; it returns null if called before
     * onCreate.
     */
    public static OkHttpClient getHttpClient(AudioPlayerService service) {
        return service.okHttpClient;
    }
    public LeastRecentlyUsedCacheEvictor cacheEvictor = null;
    /**
     * Null when SimpleCache construction threw. buildMediaSource then streams HTTP items without a
     * cache.
     */
    public SimpleCache simpleCache = null;
    public MediaRouter mediaRouter = null;
    public boolean receiversRegistered = false;
    /**
     * MIME types that buildMediaSource sends to ManyMediaSource instead of ProgressiveMediaSource.
     * The list is filled in onCreate.
     */
    public ArrayList<String> unsupportedMimeTypes = null;
    /**
     * Set in onCreate from whether the wearable companion package is installed. When true,
     * updateMediaSessionArtwork embeds artwork bitmaps directly in the session metadata.
     */
    public boolean isWearable = false;

    /**
     * One receiver for three sources: app-local broadcasts, system broadcasts (screen, headset,
     * Wi-Fi) and intents that onStartCommand forwards directly. The last route is how notification
     * buttons and the sleep-timer alarm reach this code.
     */
    public final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onStartCommand forwards its intent unchanged, and a START_STICKY restart delivers a
            // null intent, so null is only logged.
            if (intent == null) {
                Log.i(TAG, "IntentReceiver: null intent");
                return;
            }
            final String action = intent.getAction();
            // Media-button intents go through the session callback, so the same key filtering and
            // double-press detection apply as for session events.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                mediaSessionCallback.onMediaButtonEvent(intent);
            } else if (INTENT_ACTION_PREVIOUS.equals(action)) {
                mediaSessionCallback.onSkipToPrevious();
            } else if (INTENT_ACTION_PLAY.equals(action)) {
                mediaSessionCallback.onPlay();
            } else if (INTENT_ACTION_PAUSE.equals(action)) {
                mediaSessionCallback.onPause();
            } else if (INTENT_ACTION_NEXT.equals(action)) {
                mediaSessionCallback.onSkipToNext();
            } else if (INTENT_ACTION_TOGGLE_REPEAT.equals(action)) {
                mediaSessionCallback.toggleRepeat(null);
            } else if (INTENT_ACTION_TOGGLE_SHUFFLE.equals(action)) {
                mediaSessionCallback.toggleShuffle(null);
            } else if (INTENT_ACTION_TOGGLE_FAVORITE.equals(action)) {
                mediaSessionCallback.toggleFavorite(null);
            } else if (INTENT_ACTION_SHOW_PLAY_QUEUE.equals(action)) {
                // Gets the launch intent from App and replaces its action with
                // INTENT_ACTION_SHOW_PLAYER, the same action the notification's content intent
                // carries.
                Intent activityIntent = ((App) getApplication()).createLaunchIntent();
                activityIntent.setAction(INTENT_ACTION_SHOW_PLAYER);
                context.startActivity(activityIntent);
            } else if (INTENT_ACTION_CLEAR.equals(action)) {
                // Sent by the notification's delete intent. When not paused, the pause is issued
                // with suppressNotificationUpdate set, so the notification refresh that the pause
                // triggers removes the notification instead of rebuilding it. When already paused,
                // foreground and notification are dropped at once.
                synchronized (lock) {
                    if (playState != PlayState.Paused) {
                        suppressNotificationUpdate = true;
                        mediaSessionCallback.onPause();
                    } else {
                        stopForeground(true);
                        notificationBuilder = null;
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                synchronized (lock) {
                    // artworkCached means the session metadata went out without its artwork
                    // bitmap. When the screen turns on, a session-size artwork load is queued,
                    // replacing one already queued, and its result is merged into the metadata on
                    // the main thread.
                    if (artworkCached) {
                        workerHandler.removeMessages(WORK_LOAD_SESSION_ARTWORK);
                        workerHandler.sendMessage(workerHandler.obtainMessage(WORK_LOAD_SESSION_ARTWORK, currentItem));
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Opens LockPlayerActivity when the screen turns off during playback and the
                // lock-player setting is on. NEW_TASK is required to start an activity from a
                // non-activity context; CLEAR_TOP brings back an existing instance.
                if (isPlayingNow() && SettingsUtils.isLockPlayer(context)) {
                    Intent activityIntent = new Intent(context, LockPlayerActivity.class);
                    activityIntent.setAction(INTENT_ACTION_SHOW_PLAYER);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // isInitialStickyBroadcast is true for the headset state replayed at registration,
                // so only real plug events count. A "state" extra of 1 (plugged in) starts
                // playback when autoplay is enabled.
                if (!isInitialStickyBroadcast() && SettingsUtils.isHeadsetAutoplay(context)) {
                    ((App) getApplication()).getCurrentActivityClass();
                    if (intent.getIntExtra("state", 0) == 1) {
                        mediaSessionCallback.onPlay();
                    }
                }
            } else if (INTENT_ACTION_SUPER_SOUND_CONFIG_CHANGED.equals(action)) {
                synchronized (lock) {
                    // Lock order here is lock, then the processor list. The new config is only
                    // staged on each live processor through setPendingConfig.
                    synchronized (superSoundProcessors) {
                        for (SuperSoundProcessor processor : superSoundProcessors) {
                            processor.setPendingConfig(SettingsUtils.getSuperSoundConfig(context));
                        }
                    }
                }
            } else if (INTENT_ACTION_STREAMING_CACHE_SIZE_CHANGED.equals(action)) {
                synchronized (lock) {
                    long size = SettingsUtils.getStreamingCacheSize(context);
                    // The setting is in megabytes: 64 becomes 67,108,864 bytes.
                    // LeastRecentlyUsedCacheEvictor has no size setter, so the cache is reopened
                    // with a new evictor.
                    if (simpleCache != null) {
                        // A local player may read through the old cache, so it is released and
                        // the current item is reloaded at the same position with the new cache.
                        if (exoPlayer != null && playQueue != null) {
                            seekPosition = getCurrentPosition();
                            releasePlayer(false);
                            scheduleCurrentItemLoad();
                        }
                        simpleCache.release();
                        simpleCache = null;
                    }
                    // If SimpleCache construction throws, simpleCache stays null and later HTTP
                    // items stream without a cache.
                    cacheEvictor = new LeastRecentlyUsedCacheEvictor(size * 1048576L);
                    try {
                        simpleCache = new SimpleCache(new File(FileUtils.getCacheDir(context), "media_cache"), cacheEvictor, new StandaloneDatabaseProvider(context));
                    } catch (Exception ex) {
                        Log.e(TAG, "error creating cache", ex);
                    }
                }
            } else if (INTENT_ACTION_REQUEST_UPDATE.equals(action)) {
                // The state is snapshotted under the lock and the widget work is posted outside
                // it. With no queue, repeatMode and shuffleMode stay null.
                PlaybackStateCompat pState;
                MediaMetadataCompat meta;
                Integer repeatMode = null;
                Boolean shuffleMode;
                synchronized (lock) {
                    pState = buildPlaybackState();
                    meta = (currentItem != null) ? currentItem.item.getMetadata() : null;
                    if (playQueue != null) {
                        repeatMode = playQueue.getRepeatMode();
                        shuffleMode = playQueue.isShuffleEnabled();
                    } else {
                        shuffleMode = null;
                    }
                }
                BaseWidgetProvider.UpdateInfo uInfo = new BaseWidgetProvider.UpdateInfo(pState, meta, repeatMode, shuffleMode);
                workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGET, uInfo));
            } else if (INTENT_ACTION_SLEEP_TIMER_EXPIRED.equals(action)) {
                // The alarm's PendingIntent targets this service, so expiry arrives through
                // onStartCommand. After the pause, cancelSleepTimer clears both the alarm and its
                // countdown notification.
                Log.i(TAG, action);
                mediaSessionCallback.onPause();
                cancelSleepTimer(context);
            } else if (INTENT_ACTION_CANCEL_SLEEP_TIMER.equals(action)) {
                cancelSleepTimer(context);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A Wi-Fi on/off change is checked on the same path as the network callback, which
                // notifies browser clients only when the validity flips.
                networkCallback.checkNetworkChanged();
            }
        }
    };

    /**
     * Shared by the media session, controlReceiver, the focus handling and noisyReceiver, so
     * transport requests from every source go through the same state checks.
     */
    public MediaSessionCallback mediaSessionCallback = new MediaSessionCallback();
    /**
     * Assigned only in setPlayStateFull. It is volatile because receivers and isPlayingNow-style
     * checks read it without holding the lock.
     */
    public volatile PlayState playState = PlayState.None;
    public volatile PlayStateError playStateError = null;
    /**
     * The value of isPlayingNow last seen by setPlayStateFull. A change between calls drives the
     * foreground and notification refresh.
     */
    public volatile boolean wasForeground = false;
    /**
     * Id of the item last announced to the scrobbler as metachanged. A playbackcomplete clears it,
     * so the same item is announced again later.
     */
    public volatile String lastNotifiedItemId = null;
    /**
     * Cached scrobbler receiver. It is looked up again when it is null or its package has been
     * removed.
     */
    public volatile ComponentName scrobblerComponent = null;
    /**
     * True while the volume is lowered to 0.5 for a duckable focus loss; AUDIOFOCUS_GAIN sets it
     * back to 1.0.
     */
    public boolean duckingFocus = false;
    /**
     * True while paused by a transient focus loss. abandonAudioFocus refuses to release focus in
     * that case, so the later AUDIOFOCUS_GAIN still arrives and resumes playback.
     */
    public boolean pausedByFocusLoss = false;

    /**
     * Passed to every AudioFocusRequest built in requestAudioFocus, which delivers it on
     * mainHandler.
     */
    public final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> onAudioFocusChange(focusChange);

    /**
     * Registered only while audio focus is held. It pauses local playback when the output becomes
     * noisy and clears pausedByFocusLoss, so a later focus gain does not resume; remote playback
     * is left alone.
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i(TAG, "ACTION_AUDIO_BECOMING_NOISY");
                if (remotePlayer == null) {
                    if (isPlayingNow()) {
                        mediaSessionCallback.onPause();
                    }
                    pausedByFocusLoss = false;
                }
            }
        }
    };

    // current state
    public volatile PlayQueue playQueue = null;
    /**
     * The intended play/pause state. isPlayingNow is true when this or playPending is set, so a
     * play request counts even before a player exists.
     */
    public volatile boolean playWhenReady = false;
    /**
     * Set when play should start once the loading item is ready. STATE_READY consumes it by
     * calling setPlayWhenReady(true), and onPause clears it.
     */
    public volatile boolean playPending = false;
    /**
     * Pending seek target in milliseconds, -1 for none. getCurrentPosition reports it first,
     * prepareSource applies it to a freshly prepared source, and onPlay from Stopped resumes from
     * it.
     */
    public volatile long seekPosition = -1;
    /**
     * Together with pauseTime, estimates a remote player's position as wall-clock time elapsed
     * since playStartTime; see getCurrentPosition. -1 means unknown.
     */
    public volatile long playStartTime = -1; // based on System.currentTimeMillis()
    public volatile long pauseTime = -1; // based on System.currentTimeMillis()

    // remote device
    public volatile MediaServer mediaServer = null;
    /**
     * True when the route's provider class name marks it as a cast route. It changes the session
     * options, the radio URI handling and how errors are handled.
     */
    public volatile boolean isCasting = false;
    public volatile MediaRouter.RouteInfo routeInfo = null;
    /**
     * Non-null while a remote route is selected. Most transport methods branch on it before they
     * touch exoPlayer.
     */
    public volatile DTRemotePlaybackClient remotePlayer = null;
    /**
     * Item id returned by the remote play result. Status updates for other ids are ignored, and
     * pause, resume and seek are sent only while it is set.
     */
    public volatile String currentRemoteItemId = null;
    /**
     * Sends keep-alive packets while a cast route is active; releaseRemoteSession interrupts it.
     */
    public Thread antiDozeThread = null;

    /**
     * Status updates from the remote client. They set the play state and the clock fields used to
     * estimate the remote position.
     */
    public DTRemotePlaybackClient.StatusCallback remoteStatusCallback = new DTRemotePlaybackClient.StatusCallback() {
        @Override
        public void onItemStatusChanged(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
            Log.i(TAG, "STATUS CALLBACK onItemStatusChanged itemStatus=" + itemStatus);
            // Updates for any item other than the one last started are dropped, so a late finished
            // or cancelled report for a previous item cannot move the queue.
            if (!itemId.equals(currentRemoteItemId)) {
                Log.i(TAG, "UNKNOWN ITEM ID: " + itemId);
                return;
            }
            synchronized (lock) {
                // Any fresh status for the current item cancels the delayed stop posted by a cast
                // error below.
                if (isCasting) {
                    mainHandler.removeMessages(MSG_HANDLE_REMOTE_STOP);
                }
                long now = System.currentTimeMillis();
                switch (itemStatus.getPlaybackState()) {
                    case MediaItemStatus.PLAYBACK_STATE_PENDING: {
                        setPlayState(PlayState.Preparing);
                        break;
                    }
                    case MediaItemStatus.PLAYBACK_STATE_PLAYING: {
                        // Back-computes the start time from the reported position. At now =
                        // 1,000,000 with content position 30,000, playStartTime is 970,000, so
                        // five seconds later getCurrentPosition returns 35,000.
                        playStartTime = now - itemStatus.getContentPosition();
                        pauseTime = -1;
                        seekPosition = -1;
                        playWhenReady = true;
                        // quiet=true republishes even when the state is already Playing, because
                        // the position has changed, and it suppresses the scrobbler broadcast.
                        setPlayStateQuietly(PlayState.Playing, true);
                        break;
                    }
                    case MediaItemStatus.PLAYBACK_STATE_PAUSED: {
                        playStartTime = now - itemStatus.getContentPosition();
                        pauseTime = now;
                        playWhenReady = false;
                        setPlayState(PlayState.Paused);
                        break;
                    }
                    case MediaItemStatus.PLAYBACK_STATE_BUFFERING: {
                        setPlayState(PlayState.Buffering);
                        break;
                    }
                    // The clock is reset and the play is counted. Repeat mode 1 replays the same
                    // item through startRemotePlayback; any other mode hands completion to the
                    // queue.
                    case MediaItemStatus.PLAYBACK_STATE_FINISHED: {
                        playStartTime = -1;
                        pauseTime = -1;
                        incrementCurrentItemPlayCount();
                        if (playQueue.getRepeatMode() == 1) {
                            startRemotePlayback();
                            break;
                        }
                        playQueue.onItemCompleted(true);
                        break;
                    }
                    // When a paused item is invalidated, its position is kept in seekPosition so
                    // the next load resumes there. The case then falls through to forget the item
                    // id, as CANCELED does.
                    case MediaItemStatus.PLAYBACK_STATE_INVALIDATED: {
                        if (playState == PlayState.Paused) {
                            seekPosition = getCurrentPosition();
                        }
                    }
                    // fall through
                    case MediaItemStatus.PLAYBACK_STATE_CANCELED: {
                        currentRemoteItemId = null;
                        break;
                    }
                    // A cast error waits 4 s for a later status, which cancels
                    // MSG_HANDLE_REMOTE_STOP above, before it counts as a failure. Other routes
                    // fail at once.
                    case MediaItemStatus.PLAYBACK_STATE_ERROR: {
                        if (isCasting) {
                            mainHandler.sendEmptyMessageDelayed(MSG_HANDLE_REMOTE_STOP, 4000L);
                            break;
                        }
                        handlePlaybackFailure();
                        break;
                    }
                    default: {
                        Log.i(TAG, "unhandled onItemStatusChanged: " + itemStatus.getPlaybackState());
                        break;
                    }
                }
            }
        }

        @Override
        public void onSessionChanged(String sessionId) {
            Log.i(TAG, "STATUS CALLBACK onSessionChanged sessionId=" + sessionId);
        }

        @Override
        public void onSessionStatusChanged(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus) {
            Log.i(TAG, "STATUS CALLBACK onSessionStatusChanged sessionStatus=" + sessionStatus);
            int sessionState = sessionStatus.getSessionState();
            // Session states other than 1 and 2 are ignored. For those two, the callback is
            // detached and the item id cleared, so later item updates fail the id check.
            if (sessionState != 1 && sessionState != 2) {
                return;
            }
            remotePlayer.setStatusCallback(null);
            currentRemoteItemId = null;
        }
    };
    /**
     * Kept so showToast can cancel the previous toast before showing a new one.
     */
    public Toast toast = null;

    // decoding
    public volatile ItemHolder currentItem = null;
    /**
     * Set by a queue restore, so the first loaded item gets its saved position back even when it
     * is shorter than the bookmark threshold. setCurrentItemInternal clears it after one use.
     */
    public volatile boolean restorePosition = false;
    /**
     * True when artwork exists but the session metadata went out without an embedded bitmap. The
     * screen-on branch then loads it asynchronously.
     */
    public volatile boolean artworkCached = false;
    /**
     * Holder of the gapless preload sitting at index 1 of concatenatedSource; null means nothing
     * is preloaded.
     */
    public volatile ItemHolder nextItem = null;
    // notifications
    public volatile Notification notification = null;
    /**
     * One-shot flag read by consumeSuppressNotificationUpdate. It makes the next notification
     * refresh remove the notification instead of rebuilding it.
     */
    public volatile boolean suppressNotificationUpdate = false;
    /**
     * Non-null while a playback notification is shown. onStartCommand reuses the last built
     * notification for startForeground only when this is set.
     */
    public volatile Notification.Builder notificationBuilder = null;

    /**
     * setPlayQueueInternal registers this listener with mainHandler, so these callbacks run on the
     * main thread.
     */
    public PlayQueue.Listener queueListener = new PlayQueue.Listener() {
        @Override
        public void onQueueBecameEmpty() {
            Log.i(TAG, "onQueueBecameEmpty");
            synchronized (lock) {
                // An empty queue clears the queue with playWhenReady forced to false, which ends
                // in PlayState.None.
                setPlayQueueInternal(null, Boolean.FALSE, true);
            }
        }

        @Override
        public void onCurrentItemChanged(int reason, boolean isContentVisuallyContiguous) {
            Log.i(TAG, "onCurrentItemChanged reason=" + reason);
            synchronized (lock) {
                // Reason 6 comes from onPositionDiscontinuity after the gapless next item has
                // already taken over, so nothing is reloaded. The queue is saved for every reason.
                if (reason != 6) {
                    savePlayPosition();
                    playPending = isContentVisuallyContiguous;
                    // For reason 2 the preload is kept, so setCurrentItemInternal can commit it
                    // instead of rebuilding the player when it matches. Every other reason drops
                    // it.
                    if (reason != 2) {
                        nextItem = null;
                    }
                    seekPosition = -1;
                    scheduleCurrentItemLoad();
                }
                scheduleQueueSave();
            }
        }

        @Override
        public void onQueueChanged() {
            Log.i(TAG, "onQueueChanged");
            synchronized (lock) {
                // The items around the current one may have changed, so a preloaded next item is
                // resolved again. WORK_LOAD_NEXT_ITEM returns early when it is still the same
                // item.
                if (nextItem != null) {
                    workerHandler.sendEmptyMessage(WORK_LOAD_NEXT_ITEM);
                }
                scheduleQueueSave();
            }
        }

        @Override
        public void onEndOfQueue() {
            Log.i(TAG, "onEndOfQueue");
            synchronized (lock) {
                // End of the queue. setPlayStateFull saves the position and the queue on Stopped.
                setPlayState(PlayState.Stopped);
            }
        }
    };
    /**
     * Counts consecutive automatic skips after errors. Reaching Playing resets it, and
     * handlePlaybackError stops skipping once it reaches 10.
     */
    public int retryCount = 0;

    public Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Log.i(TAG, "onShuffleModeEnabledChanged shuffleModeEnabled=" + shuffleModeEnabled);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            synchronized (lock) {
                Log.e(TAG, "onPlayerError", error);
                // A null player has already been released, so the error came from an old instance.
                if (exoPlayer == null) {
                    return;
                }
                String errorDescription = error.toString();
                // Permission errors are recognised from the error text. When READ_MEDIA_AUDIO is
                // not granted, they become a plain Error without an auto-skip, plus a
                // PermissionRequest session event if playback was wanted. Every other error goes
                // to handlePlaybackError.
                if ((!errorDescription.contains("EACCES") && !errorDescription.contains("Permission denied"))
                        || getApplicationContext().checkSelfPermission("android.permission.READ_MEDIA_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    handlePlaybackError(error);
                } else {
                    boolean isPlaying = isPlayingNow();
                    setPlayState(PlayState.Error);
                    if (isPlaying) {
                        mediaSession.sendSessionEvent("PermissionRequest", null);
                    }
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.i(TAG, "onPositionDiscontinuity reason=" + reason);
            synchronized (lock) {
                if (reason == 0) {
                    // Only discontinuity reason 0 is handled. A window index above 0 with a
                    // preload means playback crossed into the appended source. The queue then
                    // advances with reason 6 (no reload), the finished item's play count is raised
                    // while it is still currentItem, and commitNextItem promotes the preload.
                    if (exoPlayer.getCurrentMediaItemIndex() != 0 && nextItem != null) {
                        playQueue.moveToNext(6, true);
                        incrementCurrentItemPlayCount();
                        commitNextItem();
                    } else {
                        updatePlaybackState();
                    }
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters pbp) {
            Log.i(TAG, "onPlaybackParametersChanged: speed=" + pbp.speed);
            // Stores the speed the player actually uses, so buildPlaybackState reports it.
            playbackParameters = pbp;
            updatePlaybackState();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (timeline != null) {
                Log.i(TAG, "onTimelineChanged windowCount=" + timeline.getWindowCount() + ", periodCount=" + timeline.getPeriodCount());
                int periodIndex;
                synchronized (lock) {
                    // window is current/next item
                    ItemHolder[] itemHolders = new ItemHolder[]{currentItem, nextItem};
                    int count = timeline.getWindowCount();
                    periodIndex = 0;
                    for (int i = 0; i < count; i++) {
                        Timeline.Window window = new Timeline.Window();
                        timeline.getWindow(i, window);
                        Log.i(TAG, String.format("onTimelineChanged window %d { defaultPositionUs=%d, durationUs=%d }", i, window.getDefaultPositionUs(), window.getDurationUs()));
                        // -9223372036854775807 is media3's C.TIME_UNSET. A single window with a
                        // known duration while playing means no preload has been appended yet, so
                        // one is scheduled.
                        if (count == 1 && window.getDurationUs() != -9223372036854775807L && playState == PlayState.Playing) {
                            scheduleNextItemLoad();
                        }
                        // Window 0 maps to currentItem and window 1 to nextItem; any later window
                        // has no holder.
                        if (i < 2 && itemHolders[i] != null) {
                            long duration = window.getDurationUs();
                            // Window durations are in microseconds. 215,000,000 becomes 215,000 ms
                            // and is compared with the item's millisecond duration; a mismatch is
                            // saved on the worker. The item's duration is the one its metadata
                            // was loaded with (no database read on the main thread).
                            if (duration != -9223372036854775807L && itemHolders[i].item.getDurationMs() != duration / 1000L) {
                                Pair<ItemHolder, Long> pair = new Pair<>(itemHolders[i], duration);
                                workerHandler.sendMessage(workerHandler.obtainMessage(WORK_SET_DURATION, pair));
                            }
                        }
                    }
                }
                // periodIndex stays 0 in the loop above, so this logs every period, outside the
                // lock.
                for (; periodIndex < timeline.getPeriodCount(); periodIndex++) {
                    Timeline.Period period = new Timeline.Period();
                    timeline.getPeriod(periodIndex, period);
                    Log.i(TAG, String.format("onTimelineChanged period %d { durationUs=%d, positionInWindowUs=%d }", periodIndex, period.getDurationUs(), period.getPositionInWindowUs()));
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReadyNow, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged playWhenReady=" + playWhenReadyNow + ", playbackState=" + playbackStateName(playbackState));
            // The player's value is mirrored into playWhenReady before the switch, so the mapping
            // below works on the current intent.
            if (playWhenReady != playWhenReadyNow) {
                Log.i(TAG, "playWhenReady changed from " + playWhenReady + " to " + playWhenReadyNow);
                playWhenReady = playWhenReadyNow;
            }
            synchronized (lock) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        setPlayState(PlayState.Buffering);
                        break;
                    case Player.STATE_READY:
                        // A ready item with a pending play starts the player. The Playing state
                        // comes from the next callback, where playWhenReady is true.
                        if (!playWhenReady && playPending) {
                            exoPlayer.setPlayWhenReady(true);
                        } else if (playWhenReady || playState != PlayState.Paused) {
                            // The state becomes Playing when the player wants to play. Otherwise a
                            // previous Playing becomes Paused and any other state becomes Ready,
                            // except that an existing Paused is left untouched.
                            setPlayState(playWhenReady ? PlayState.Playing : playState == PlayState.Playing ? PlayState.Paused : PlayState.Ready);
                        }
                        playPending = false;
                        // The next-item preload runs only while playing; pausing cancels a delayed
                        // preload set by scheduleNextItemLoad.
                        if (playWhenReady) {
                            scheduleNextItemLoad();
                        } else {
                            workerHandler.removeMessages(WORK_LOAD_NEXT_ITEM);
                        }
                        break;
                    case Player.STATE_ENDED:
                        // The play is counted only when the end is reached while playing. Repeat
                        // mode 1 restarts the same item; other modes let the queue move on.
                        if (isPlayingNow()) {
                            incrementCurrentItemPlayCount();
                            if (playQueue.getRepeatMode() == 1) {
                                exoPlayer.seekTo(0L);
                            } else {
                                playQueue.onItemCompleted(true);
                            }
                        } else {
                            Log.i(TAG, "unexpected STATE_ENDED as playWhenReady=false");
                        }
                        break;
                }
            }
        }

        // Used only to build log text.
        public final String playbackStateName(int state) {
            switch (state) {
                case Player.STATE_IDLE:
                    return "IDLE";
                case Player.STATE_BUFFERING:
                    return "BUFFERING";
                case Player.STATE_READY:
                    return "READY";
                case Player.STATE_ENDED:
                    return "ENDED";
                default:
                    return "UNKNOWN";
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.i(TAG, "onRepeatModeChanged repeatMode=" + repeatMode);
        }
    };

    // runs on the main thread
    public Handler.Callback mainCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            getApplicationContext();
            // An exception in any case is logged and the message reported as unhandled, so one bad
            // payload does not stop the main looper.
            try {
                switch (msg.what) {
                    case MSG_SET_CURRENT_ITEM: {
                        ItemHolder itemHolder = (ItemHolder) msg.obj;
                        // The worker posts a holder with a null item when the queue had no current
                        // item.
                        if (itemHolder.item == null) {
                            handlePlaybackFailure();
                            break;
                        }
                        long start = System.currentTimeMillis();
                        setCurrentItemInternal(itemHolder);
                        Log.i(TAG, "setCurrentItem took " + (System.currentTimeMillis() - start) + "ms");
                        break;
                    }
                    case MSG_UPDATE_NOTIFICATION_ARTWORK: {
                        synchronized (lock) {
                            Object[] args = (Object[]) msg.obj;
                            ArtworkCache.CacheDrawable drawable = (ArtworkCache.CacheDrawable) args[1];
                            // A drawable for an item that is no longer current is marked not in
                            // use, so the artwork cache can reclaim it. ignoreCache=true stops the
                            // notification code from looking up the cache again.
                            if (args[0] == currentItem) {
                                updateNotificationWithArtwork(true, drawable);
                            } else if (drawable != null) {
                                drawable.setInUse(false);
                            }
                            break;
                        }
                    }
                    case MSG_UPDATE_SESSION_METADATA_ARTWORK: {
                        synchronized (lock) {
                            Pair<ItemHolder, Bitmap> pair = (Pair<ItemHolder, Bitmap>) msg.obj;
                            // The bitmap is a copy made on the worker, so a stale one is recycled
                            // here.
                            if (mediaSession != null && pair.first == currentItem) {
                                MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder(currentItem.item.getMetadata());
                                metaBuilder.putBitmap("android.media.metadata.ART", pair.second);
                                try {
                                    applyMetadata(metaBuilder.build(), false);
                                } catch (OutOfMemoryError outOfMemoryError) {
                                    // An OutOfMemoryError while applying the bitmap is logged and
                                    // the metadata stays as it was.
                                    Log.e(TAG, "oom updating lockscreen artwork", outOfMemoryError);
                                }
                            } else {
                                pair.second.recycle();
                            }
                            break;
                        }
                    }
                    case MSG_PLAY_REMOTE_ITEM: {
                        loadRemoteItem((Pair<Uri, Map<String, String>>) msg.obj);
                        break;
                    }
                    case MSG_SET_PLAY_QUEUE: {
                        // arg1 == 1 forces playWhenReady to true; otherwise null keeps the current
                        // value. arg2 == 1 schedules a queue save. startPlayQueue sets both; the
                        // restore path sets neither, so a restored queue does not start playing.
                        setPlayQueueInternal((PlayQueue) msg.obj, msg.arg1 == 1 ? Boolean.TRUE : null, msg.arg2 == 1);
                        break;
                    }
                    case MSG_UPDATE_SESSION_METADATA_NOW: {
                        synchronized (lock) {
                            // After the worker changed the item's rating or duration, republishes
                            // the metadata, the state and the notification, unless the item has
                            // moved on.
                            if (currentItem == msg.obj) {
                                setMetadata(currentItem.item.getMetadata());
                                updatePlaybackState();
                                refreshNotification();
                            }
                            break;
                        }
                    }
                    case MSG_REMOTE_URI_RESULT: {
                        Pair<ItemHolder, RemoteUriResult> pair = (Pair<ItemHolder, RemoteUriResult>) msg.obj;
                        synchronized (lock) {
                            // Stale results are ignored. A null uriPair is reported through
                            // handlePlaybackError with the worker's exception, which is null when
                            // the fetch simply returned nothing.
                            if (currentItem == pair.first) {
                                if (pair.second.uriPair == null) {
                                    handlePlaybackError(pair.second.error);
                                } else {
                                    prepareSource(pair.second.uriPair);
                                }
                            }
                            break;
                        }
                    }
                    case MSG_SET_NEXT_ITEM: {
                        Object[] args = (Object[]) msg.obj;
                        long start = System.currentTimeMillis();
                        setNextItemInternal((ItemHolder) args[0], (Pair<Uri, Map<String, String>>) args[1]);
                        Log.i(TAG, "setNextItem took " + (System.currentTimeMillis() - start) + "ms");
                        break;
                    }
                    // Reached 4 s after a cast error when no newer status cancelled it.
                    case MSG_HANDLE_REMOTE_STOP: {
                        synchronized (lock) {
                            handlePlaybackFailure();
                            return false;
                        }
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            } catch (Exception error) {
                Log.e(TAG, "handleMessage(main) error for what=" + msg.what, error);
                return false;
            }
        }
    };

    // runs on the background handler thread
    public Handler.Callback workerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on handlerThread. Each case may block on storage, network or artwork decoding,
            // and hands its results back through mainHandler.
            Context ctx = getApplicationContext();
            try {
                switch (msg.what) {
                    case WORK_RESTORE_QUEUE: {
                        // Restores the saved queue at service start, queued from onCreate.
                        PlayQueue queue = PlayQueue.load(ctx);
                        if (queue != null) {
                            queue.attach(ctx);
                            // A saved queue without a current item is deleted instead of restored.
                            if (queue.getCurrentItem() == null) {
                                Log.e(TAG, "aborting play queue restore as currentItem is null");
                                PlayQueue.delete(ctx);
                                break;
                            }
                            // A restore cancels any pending automatic station start and replaces a
                            // queued queue change. arg1 and arg2 stay 0, so playback does not
                            // start.
                            restorePosition = true;
                            workerHandler.removeMessages(WORK_AUTOLOAD_STATION);
                            mainHandler.removeMessages(MSG_SET_PLAY_QUEUE);
                            mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SET_PLAY_QUEUE, queue));
                        }
                        break;
                    }
                    case WORK_SAVE_QUEUE: {
                        PlayQueue queue;
                        // Only the queue reference is read under the lock; the save runs outside
                        // it. A null queue deletes the saved copy.
                        synchronized (lock) {
                            queue = playQueue;
                        }
                        if (queue == null) {
                            PlayQueue.delete(ctx);
                            break;
                        }
                        queue.save();
                        break;
                    }
                    case WORK_LOAD_CURRENT_ITEM: {
                        // The item is read under the lock; its speed and saved position are read
                        // after the lock is released. A null item is still posted, so the main
                        // side reports the failure.
                        ItemHolder itemHolder = new ItemHolder();
                        MediaItem item;
                        synchronized (lock) {
                            item = playQueue.getCurrentItem();
                            itemHolder.item = item;
                        }
                        if (item == null) {
                            Log.e(TAG, "getCurrentItem returned null");
                        } else {
                            itemHolder.speed = item.getDomainSpeed();
                            itemHolder.playPosition = itemHolder.item.getPlayPosition();
                        }
                        // Only the newest current-item result stays queued.
                        mainHandler.removeMessages(MSG_SET_CURRENT_ITEM);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SET_CURRENT_ITEM, itemHolder));
                        break;
                    }
                    case WORK_LOAD_NOTIFICATION_ARTWORK: {
                        ItemHolder itemHolder = (ItemHolder) msg.obj;
                        // Loads artwork variant 0 for the notification off the main thread. The
                        // main side then checks whether the item is still current.
                        ArtworkCache.CacheDrawable drawable = ArtworkCache.requireInstance().getArtworkForItem(itemHolder.item, 0);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_UPDATE_NOTIFICATION_ARTWORK, new Object[]{itemHolder, drawable}));
                        break;
                    }
                    case WORK_LOAD_SESSION_ARTWORK: {
                        ItemHolder itemHolder = (ItemHolder) msg.obj;
                        ArtworkCache.CacheDrawable drawable = ArtworkCache.requireInstance().getArtworkForItem(itemHolder.item, 1);
                        if (drawable != null) {
                            Bitmap bitmap = null;
                            Bitmap source = drawable.getBitmap();
                            try {
                                // The copy is what goes to the session, so the cached drawable can
                                // be released right after.
                                bitmap = source.copy(source.getConfig(), false);
                            } catch (Error error) {
                                Log.e(TAG, "bmp copy error", error);
                            }
                            if (bitmap != null) {
                                mainHandler.sendMessage(mainHandler.obtainMessage(MSG_UPDATE_SESSION_METADATA_ARTWORK, new Pair<>(itemHolder, bitmap)));
                            }
                            drawable.setInUse(false);
                        }
                        break;
                    }
                    case WORK_UPDATE_NOTIFICATION: {
                        long start = System.currentTimeMillis();
                        // arg1 is 1 while playing, so startForeground keeps the service in the
                        // foreground; otherwise the notification is only updated.
                        if (msg.arg1 == 1) {
                            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                            Log.i(TAG, "startForeground took " + (System.currentTimeMillis() - start) + "ms");
                        } else {
                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
                            Log.i(TAG, "notify took " + (System.currentTimeMillis() - start) + "ms");
                        }
                        // updateNotificationWithArtwork passes its artwork as obj, and it is
                        // released once the notification is posted.
                        if (msg.obj instanceof ArtworkCache.CacheDrawable) {
                            ((ArtworkCache.CacheDrawable) msg.obj).setInUse(false);
                        }
                        break;
                    }
                    case WORK_LOAD_CURRENT_ITEM_URI: {
                        MediaItem item;
                        synchronized (lock) {
                            item = playQueue.getCurrentItem();
                        }
                        if (item == null) {
                            Log.e(TAG, "getCurrentItem returned null");
                            break;
                        }
                        // Remote playback prefers a local URI and falls back to fetching a remote
                        // one.
                        Pair<Uri, Map<String, String>> pair = item.getLocalUri();
                        if (pair == null) {
                            pair = item.fetchRemoteUri();
                        }
                        if (pair == null) {
                            Log.i(TAG, "getUri returned null");
                            break;
                        }
                        mainHandler.removeMessages(MSG_PLAY_REMOTE_ITEM);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PLAY_REMOTE_ITEM, pair));
                        break;
                    }
                    case WORK_INCREMENT_PLAY_COUNT: {
                        MediaItem item = (MediaItem) msg.obj;
                        item.incrementPlayCount();
                        Bundle b = new Bundle();
                        long duration = item.getDomainDuration();
                        // The analytics value is the domain duration divided by 1000: 215,000
                        // becomes 215, and a non-positive duration becomes 0.
                        b.putLong("value", duration > 0L ? duration / 1000L : 0L);
                        App.logEventWithParams(ctx, "dt_song_played", b);
                        break;
                    }
                    case WORK_SAVE_PLAY_POSITION: {
                        Pair<MediaItem, Long> pair = (Pair<MediaItem, Long>) msg.obj;
                        // Persists the position that savePlayPosition captured.
                        pair.first.setPosition(pair.second);
                        break;
                    }
                    case WORK_SET_RATING: {
                        Pair<ItemHolder, RatingCompat> pair = (Pair<ItemHolder, RatingCompat>) msg.obj;
                        // Metadata is republished only when setRating reports a change. For
                        // analytics, a set heart logs a favorite, a rated 5-star rating logs its
                        // star count, and anything else logs nothing.
                        if (pair.first.item.setRating(pair.second)) {
                            mainHandler.removeMessages(MSG_UPDATE_SESSION_METADATA_NOW);
                            mainHandler.sendMessage(mainHandler.obtainMessage(MSG_UPDATE_SESSION_METADATA_NOW, pair.first));
                            // analytics event
                            try {
                                RatingCompat rating = pair.second;
                                int style = rating.getRatingStyle();
                                if (style != RatingCompat.RATING_HEART) {
                                    if (style != RatingCompat.RATING_5_STARS || !rating.isRated()) {
                                        break;
                                    }
                                    Bundle b = new Bundle();
                                    b.putLong("value", (long) rating.getStarRating());
                                    App.logEventWithParams(ctx, "dt_rate", b);
                                    break;
                                }
                                if (rating.hasHeart()) {
                                    App.logEvent(ctx, "dt_favorite");
                                }
                            } catch (Exception error) {
                                Log.e(TAG, "answers error", error);
                            }
                        }
                        break;
                    }
                    case WORK_UPDATE_WIDGET: {
                        BaseWidgetProvider.updateAllWidgets(ctx, (BaseWidgetProvider.UpdateInfo) msg.obj);
                        break;
                    }
                    case WORK_GET_REMOTE_URI: {
                        ItemHolder itemHolder = (ItemHolder) msg.obj;
                        long start = System.currentTimeMillis();
                        RemoteUriResult result;
                        try {
                            // A blocking fetch. An exception becomes the result's error instead of
                            // escaping the handler.
                            Pair<Uri, Map<String, String>> pair = itemHolder.item.fetchRemoteUri();
                            Log.i(TAG, "getRemoteUri took " + (System.currentTimeMillis() - start) + "ms");
                            if (pair == null) {
                                Log.e(TAG, "getRemoteUri returned null");
                            }
                            result = new RemoteUriResult(itemHolder, pair);
                        } catch (Exception error) {
                            Log.e(TAG, "getRemoteUri error", error);
                            result = new RemoteUriResult(itemHolder, error);
                        }
                        // Only the newest URI result stays queued.
                        mainHandler.removeMessages(MSG_REMOTE_URI_RESULT);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_REMOTE_URI_RESULT, new Pair<>(itemHolder, result)));
                        break;
                    }
                    case WORK_PLAY_FROM_MEDIA_ID: {
                        playFromMediaId((String) msg.obj);
                        break;
                    }
                    case WORK_PLAY_FROM_SEARCH: {
                        playFromSearch((VoiceSearchParams) msg.obj);
                        break;
                    }
                    case WORK_SET_DURATION: {
                        Pair<ItemHolder, Long> pair = (Pair<ItemHolder, Long>) msg.obj;
                        // The player reports microseconds and setDuration takes milliseconds. The
                        // metadata is refreshed only when setDuration reports a change.
                        if (pair.first.item.setDuration(pair.second / 1000L)) {
                            mainHandler.removeMessages(MSG_UPDATE_SESSION_METADATA_NOW);
                            mainHandler.sendMessage(mainHandler.obtainMessage(MSG_UPDATE_SESSION_METADATA_NOW, pair.first));
                        }
                        break;
                    }
                    case WORK_SAVE_SPEED: {
                        Pair<MediaItem, Float> pair = (Pair<MediaItem, Float>) msg.obj;
                        // Debounced by the SetSpeed command, which posts this 2 s later and
                        // replaces any pending save.
                        pair.first.setSpeed(pair.second);
                        break;
                    }
                    case WORK_LOAD_NEXT_ITEM: {
                        ItemHolder itemHolder = new ItemHolder();
                        synchronized (lock) {
                            itemHolder.item = playQueue.getNextItem();
                            // Nothing to do when the next item is already preloaded.
                            if (nextItem != null && nextItem.item == itemHolder.item) {
                                break;
                            }
                        }
                        if (itemHolder.item == null) {
                            Log.e(TAG, "getNextItem returned null");
                            break;
                        }
                        // The preload needs a playable URI; without one, the current item ends
                        // with no gapless source appended.
                        itemHolder.speed = itemHolder.item.getDomainSpeed();
                        itemHolder.playPosition = itemHolder.item.getPlayPosition();
                        Pair<Uri, Map<String, String>> pair = itemHolder.item.getPlayableUri();
                        if (pair == null) {
                            Log.e(TAG, "getAnyUri for nextItem returned null");
                            break;
                        }
                        mainHandler.removeMessages(MSG_SET_NEXT_ITEM);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SET_NEXT_ITEM, new Object[]{itemHolder, pair}));
                        break;
                    }
                    case WORK_AUTOLOAD_STATION: {
                        synchronized (lock) {
                            // Starts a default playback only when no queue exists and none is
                            // waiting on mainHandler.
                            if (playQueue != null || mainHandler.hasMessages(MSG_SET_PLAY_QUEUE)) {
                                break;
                            }
                        }
                        // Searches with a null query and null extras, and plays whatever comes
                        // back from index 0.
                        playFromSearch(new VoiceSearchParams(null, null));
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            } catch (Exception error) {
                Log.e(TAG, "handleMessage(back) error for what=" + msg.what, error);
                return false;
            }
        }
    };

    /**
     * Rebuilds the PendingIntent with the same target, action, request code and flags that
     * SetSleepTimer used, so it matches the alarm being cancelled. The countdown notification is
     * removed as well.
     */
    public static void cancelSleepTimer(Context ctx) {
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(
                PendingIntent.getService(ctx, 0, new Intent(ctx, AudioPlayerService.class).setAction(INTENT_ACTION_SLEEP_TIMER_EXPIRED), PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SLEEP_TIMER_NOTIFICATION_ID);
    }

    /**
     * Checks three scrobbler packages in a fixed order. The first installed one wins; null when
     * none is installed.
     */
    public static ComponentName findScrobblerComponent(Context ctx) {
        // find an installed last.fm scrobbler
        if (SystemUtils.isPackageInstalled(ctx, "fm.last.android")) {
            return new ComponentName("fm.last.android", "fm.last.android.scrobbler.AndroidMusicIntentReceiver");
        }
        if (SystemUtils.isPackageInstalled(ctx, "com.adam.aslfms")) {
            return new ComponentName("com.adam.aslfms", "com.adam.aslfms.receiver.AndroidMusicReceiver");
        }
        if (SystemUtils.isPackageInstalled(ctx, "fr.outadev.lastfm.scrobb")) {
            return new ComponentName("fr.outadev.lastfm.scrobb", "fr.outadev.lastfm.scrobb.scrobbler.AndroidMusicIntentReceiver");
        }
        return null;
    }

    public static InetAddress getWifiAddress(Context ctx) {
        try {
            WifiInfo info = getWifiInfo(ctx);
            if (info == null) {
                return null;
            }
            // The int holds the address lowest byte first: 0x04030201 yields the bytes 01, 02, 03,
            // 04 in that order. Zero means no address is assigned.
            int ipAddress = info.getIpAddress();
            if (ipAddress == 0) {
                return null;
            }
            return InetAddress.getByAddress(new byte[]{(byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff),
                    (byte) (ipAddress >> 16 & 0xff), (byte) (ipAddress >> 24 & 0xff)});
        } catch (Exception error) {
            Log.e(TAG, "getWifiAddress", error);
            return null;
        }
    }

    /**
     * Returns null when the Wi-Fi service throws.
     */
    public static WifiInfo getWifiInfo(Context ctx) {
        try {
            return ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        } catch (Exception error) {
            Log.e(TAG, "getWifiInfo", error);
            return null;
        }
    }

    /**
     * Scans the running services for this class name. The first match's foreground flag is the
     * result, or false when nothing matches.
     */
    public static boolean isServiceForeground(Context ctx, Class serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * Checks one control action under the remote-playback category.
     */
    public static boolean hasRemoteCategory(MediaRouter.RouteInfo route, String action) {
        return route.supportsControlAction("android.media.intent.category.REMOTE_PLAYBACK", action);
    }

    // determines when we have a valid remote playback connection
    public static boolean isRemotePlaybackRoute(MediaRouter.RouteInfo route) {
        // A route counts as remote only when it supports play, seek, status, pause, resume and
        // stop together.
        return hasRemoteCategory(route, "android.media.intent.action.PLAY")
                && hasRemoteCategory(route, "android.media.intent.action.SEEK")
                && hasRemoteCategory(route, "android.media.intent.action.GET_STATUS")
                && hasRemoteCategory(route, "android.media.intent.action.PAUSE")
                && hasRemoteCategory(route, "android.media.intent.action.RESUME")
                && hasRemoteCategory(route, "android.media.intent.action.STOP");
    }

    /**
     * The normal transition: skipped when the state is unchanged, and broadcast to the scrobbler.
     */
    public final void setPlayState(PlayState state) {
        setPlayStateQuietly(state, false);
    }

    public final void setPlayStateWithError(PlayState state, PlayStateError error) {
        setPlayStateFull(state, false, error);
    }

    /**
     * quiet=true both forces the update for an unchanged state and suppresses the scrobbler
     * broadcast.
     */
    public final void setPlayStateQuietly(PlayState state, boolean quiet) {
        setPlayStateFull(state, quiet, null);
    }

    /**
     * The central state transition. Under the lock it updates the play flags, then locks and audio
     * focus, then the session state, the foreground and notification, the scrobbler broadcast and
     * the saves, in that order. Waits for the lock, or work, over 5 ms are logged.
     */
    public final void setPlayStateFull(PlayState state, boolean quiet, PlayStateError error) {
        long start = System.currentTimeMillis();
        synchronized (lock) {
            long lockTime = System.currentTimeMillis() - start;
            if (lockTime > 5) {
                Log.i(TAG, "setPlayState lockTime=" + lockTime + "ms");
            }
            start = System.currentTimeMillis();
            if (playState == state && !quiet) {
                Log.i(TAG, "PlayState already set to: " + playState);
            } else {
                PlayState oldState = playState;
                playState = state;
                playStateError = error;
                Log.i(TAG, "PlayState changed " + oldState + " -> " + playState);

                // None, Stopped and Error cancel any play intent. None also forgets both items and
                // the artwork flag.
                boolean isNone = (playState == PlayState.None);
                if (isNone || playState == PlayState.Stopped || playState == PlayState.Error) {
                    playWhenReady = false;
                    playPending = false;
                    if (isNone) {
                        artworkCached = false;
                        nextItem = null;
                        currentItem = null;
                    }
                }
                long ts = System.currentTimeMillis();
                // Locks and focus are settled before the state is published, so a client that sees
                // Playing finds focus already requested.
                updateAudioFocus();
                Log.i(TAG, "setPlayState updateAudioFocus took " + (System.currentTimeMillis() - ts) + "ms");
                start = System.currentTimeMillis();
                setSessionPlaybackState(buildPlaybackState());
                Log.i(TAG, "setPlayState PS took " + (System.currentTimeMillis() - start) + "ms");
                boolean fg = isPlayingNow();
                // Leaving the playing state drops foreground but keeps the notification. It does
                // not drop foreground for None or while pausedByFocusLoss is set. The notification
                // is rebuilt only when the playing flag changed or the state is None.
                if (wasForeground != fg || isNone) {
                    if (wasForeground && !fg && !isNone && !pausedByFocusLoss) {
                        stopForeground(false);
                    }
                    wasForeground = fg;
                    refreshNotification();
                }
                if (!quiet) {
                    sendPlaybackBroadcast(oldState);
                }
                // Pausing and stopping persist the position and the queue; reaching Playing resets
                // the error skip counter.
                if (playState == PlayState.Paused || playState == PlayState.Stopped) {
                    savePlayPosition();
                    scheduleQueueSave();
                } else if (playState == PlayState.Playing) {
                    retryCount = 0;
                }
            }
            long execTime = System.currentTimeMillis() - start;
            if (execTime > 5) {
                Log.i(TAG, "setPlayState took " + execTime + "ms");
            }
        }
    }

    /**
     * Returns true, clearing the flag, when the notification should be removed instead of built: a
     * pending suppress, an Error state, or a state that is neither playing nor Paused.
     */
    public final boolean consumeSuppressNotificationUpdate() {
        synchronized (lock) {
            if (suppressNotificationUpdate || playState == PlayState.Error || !isPlayingNow() && playState != PlayState.Paused) {
                suppressNotificationUpdate = false;
                return true;
            }
        }
        return false;
    }

    public final void abandonAudioFocus() {
        synchronized (lock) {
            // Focus is kept while paused by a transient loss, because giving it up would stop the
            // AUDIOFOCUS_GAIN that resumes playback.
            if (!audioFocusHeld || pausedByFocusLoss) {
                return;
            }
            // noisyReceiver is unregistered only when the abandon is granted, which keeps it
            // paired with audioFocusHeld.
            if (audioManager.abandonAudioFocusRequest(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(TAG, "ABANDONED AUDIO FOCUS");
                unregisterReceiver(noisyReceiver);
                audioFocusHeld = false;
            } else {
                Log.i(TAG, "abandonAudioFocus failed");
            }
        }
    }

    public final void refreshNotification() {
        updateNotificationWithArtwork(false, null);
    }

    /**
     * Needs exoPlayer and currentItem to be non-null. Returns true when new playback parameters
     * were pushed to the player.
     */
    public final boolean applyPlayerSettings() {
        synchronized (lock) {
            // Skip-silence applies only to podcast or radio metadata, and only with the setting
            // on.
            boolean skipSilence = MediaCompat.isPodcastOrRadio(currentItem.item.getMetadata()) && SettingsUtils.isSkipSilence(getApplicationContext());
            exoPlayer.setSkipSilenceEnabled(skipSilence);
            // The item's stored speed wins; pitch stays at 1.0.
            if (playbackParameters.speed != currentItem.speed) {
                playbackParameters = new PlaybackParameters(currentItem.speed, 1.0f);
            }
            PlaybackParameters pbp = exoPlayer.getPlaybackParameters();
            if (pbp == null || !pbp.equals(playbackParameters)) {
                exoPlayer.setPlaybackParameters(playbackParameters);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds and posts the playback notification for currentItem, or removes it when
     * consumeSuppressNotificationUpdate says so. With no drawable and ignoreCache false, cached
     * artwork is tried first. A cache miss queues a load whose result comes back here with
     * ignoreCache true, so at most one extra pass follows.
     */
    public final void updateNotificationWithArtwork(boolean ignoreCache, ArtworkCache.CacheDrawable drawable) {
        ArtworkCache.CacheDrawable artwork = drawable;
        synchronized (lock) {
            Context ctx = getApplicationContext();
            if (!consumeSuppressNotificationUpdate()) {
                System.currentTimeMillis();
                boolean hasArtwork = ArtworkCache.requireInstance().hasArtwork(currentItem.item);
                if (drawable == null && hasArtwork && !ignoreCache) {
                    long start = System.currentTimeMillis();
                    artwork = ArtworkCache.requireInstance().getCachedDrawableForItem(currentItem.item, 0);
                    Log.i(TAG, "getCachedArtwork took " + (System.currentTimeMillis() - start) + "ms");
                    // Returns without posting; the notification appears when the artwork load
                    // finishes.
                    if (artwork == null) {
                        workerHandler.removeMessages(WORK_LOAD_NOTIFICATION_ARTWORK);
                        workerHandler.sendMessage(workerHandler.obtainMessage(WORK_LOAD_NOTIFICATION_ARTWORK, currentItem));
                        return;
                    }
                }
                // A fresh builder is made on each pass, so actions from the previous state do not
                // carry over.
                notificationBuilder = new Notification.Builder(ctx);
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setSmallIcon(notifyIconRes);
                notificationBuilder.setShowWhen(false);
                notificationBuilder.setCategory(Notification.CATEGORY_TRANSPORT);
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                notificationBuilder.setChannelId(PLAYBACK_CHANNEL_ID);
                Intent contentIntent = ((App) getApplication()).createLaunchIntent();
                contentIntent.setAction(INTENT_ACTION_SHOW_PLAYER);
                PendingIntent piContentIntent = PendingIntent.getActivity(ctx, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(piContentIntent);

                Intent clearIntent = new Intent(ctx, AudioPlayerService.class);
                clearIntent.setAction(INTENT_ACTION_CLEAR);
                PendingIntent piClear = PendingIntent.getService(ctx, 0, clearIntent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setDeleteIntent(piClear);
                // Ongoing only while playing, so a paused notification can be swiped away, which
                // sends INTENT_ACTION_CLEAR to the service.
                boolean ongoing = isPlayingNow();
                notificationBuilder.setOngoing(ongoing);
                MediaMetadataCompat metadata = currentItem.item.getMetadata();
                String trackTitle = metadata.getString("android.media.metadata.TITLE");
                String artist = metadata.getString("android.media.metadata.ARTIST");
                String album = metadata.getString("android.media.metadata.ALBUM");
                if (TextUtils.isEmpty(artist)) {
                    artist = ctx.getString(R.string.unknown_artist);
                }
                Bitmap largeIcon = (artwork != null) ? artwork.getBitmap() : null;
                Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
                mediaStyle.setMediaSession((MediaSession.Token) mediaSession.getSessionToken().getToken());
                notificationBuilder.setStyle(mediaStyle);
                notificationBuilder.setContentTitle(trackTitle);
                notificationBuilder.setContentText(artist);
                notificationBuilder.setSubText(album);
                Icon icon = (largeIcon != null) ? Icon.createWithBitmap(largeIcon) : null;
                // Without artwork, a default image is used only up to API 32.
                if (icon == null && Build.VERSION.SDK_INT <= 32) {
                    icon = Icon.createWithResource(ctx, R.drawable.default_album_artwork_2x);
                }
                notificationBuilder.setLargeIcon(icon);

                // Insertion order fixes the action indices used by the compact view. With
                // previous, play/pause, next and favorite, they are 0, 1, 2 and 3, and the compact
                // view shows 0, 1, 2. Without previous, play is 0 and next is 1.
                LinkedHashMap<String, AbstractMap.SimpleEntry<Integer, String>> actions = new LinkedHashMap<>();
                int iconIndexPrev;
                if (playQueue.hasPrevious()) {
                    iconIndexPrev = actions.size();
                    actions.put(INTENT_ACTION_PREVIOUS, new AbstractMap.SimpleEntry<>(R.drawable.notify_previous, "Previous"));
                } else {
                    iconIndexPrev = -1;
                }
                int iconIndexPlay = actions.size();
                if (ongoing) {
                    actions.put(INTENT_ACTION_PAUSE, new AbstractMap.SimpleEntry<>(R.drawable.notify_pause, "Pause"));
                } else {
                    actions.put(INTENT_ACTION_PLAY, new AbstractMap.SimpleEntry<>(R.drawable.notify_play, "Play"));
                }
                int iconIndexNext;
                if (playQueue.hasNext()) {
                    iconIndexNext = actions.size();
                    actions.put(INTENT_ACTION_NEXT, new AbstractMap.SimpleEntry<>(R.drawable.notify_next, "Next"));
                } else {
                    iconIndexNext = -1;
                }
                Boolean favorite = getFavoriteState();
                if (favorite != null) {
                    actions.put(INTENT_ACTION_TOGGLE_FAVORITE, new AbstractMap.SimpleEntry<>(favorite ? R.drawable.notify_favorite : R.drawable.notify_favorite_border, "Favorite"));
                }

                for (String action : actions.keySet()) {
                    AbstractMap.SimpleEntry<Integer, String> entry = actions.get(action);
                    int iconRes = entry.getKey();
                    String title = entry.getValue();
                    Intent intent = new Intent(ctx, AudioPlayerService.class);
                    intent.setAction(action);
                    // Request code 0 for every button still yields distinct PendingIntents,
                    // because the intents differ in action.
                    PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.addAction(new Notification.Action.Builder(iconRes, title, pendingIntent).build());
                }
                // Without a next button, the compact view shows only play/pause, even when
                // previous exists.
                if (iconIndexPrev != -1 && iconIndexNext != -1) {
                    mediaStyle.setShowActionsInCompactView(iconIndexPrev, iconIndexPlay, iconIndexNext);
                } else if (iconIndexNext != -1) {
                    mediaStyle.setShowActionsInCompactView(iconIndexPlay, iconIndexNext);
                } else {
                    mediaStyle.setShowActionsInCompactView(iconIndexPlay);
                }
                notification = notificationBuilder.build();
                // Posting happens on the worker. arg1 selects startForeground while playing, and
                // the artwork is released there afterwards.
                workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_NOTIFICATION, ongoing ? 1 : 0, 0, artwork));
                return;
            }
            // Removal path: the drawable passed in is released, then foreground is stopped
            // together with the notification, or the notification is cancelled directly when not
            // in the foreground.
            if (drawable != null) {
                drawable.setInUse(false);
            }
            if (isServiceForeground(ctx, getClass())) {
                stopForeground(true);
            } else {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            }
            notificationBuilder = null;
        }
    }

    /**
     * Shows a toast only when one of the app's activities is current, cancelling the previous
     * toast first.
     */
    public final void showToast(int resId) {
        if (((App) getApplication()).getCurrentActivityClass() == null) {
            return;
        }
        Context ctx = getApplicationContext();
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(ctx, resId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reads routeInfo's control filters, so a route must be selected.
     */
    public final boolean hasDataScheme(String scheme) {
        for (IntentFilter filter : routeInfo.getControlFilters()) {
            if (filter.hasDataScheme(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cast options bundle is sent only for cast routes; other routes start a session with null
     * options. Once the session exists, playback starts if it is still wanted.
     */
    public final void startCastSession() {
        Bundle casting = null;
        if (isCasting) {
            casting = new Bundle();
            casting.putString("com.google.android.gms.cast.EXTRA_CAST_APPLICATION_ID", CAST_APP_ID);
            casting.putBoolean("com.google.android.gms.cast.EXTRA_CAST_RELAUNCH_APPLICATION", true);
            casting.putBoolean("com.google.android.gms.cast.EXTRA_DEBUG_LOGGING_ENABLED", true);
            casting.putBoolean("com.google.android.gms.cast.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS", true);
        }
        remotePlayer.startSession(casting, new DTRemotePlaybackClient.SessionActionCallback() {
            @Override
            public void onResult(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus) {
                Log.i(TAG, "START SESSION onResult sessionId=" + sessionId);
                synchronized (lock) {
                    if (playWhenReady) {
                        startRemotePlayback();
                    }
                }
            }
        });
    }

    public MediaItem getCurrentMediaItem() {
        synchronized (lock) {
            return (currentItem != null) ? currentItem.item : null;
        }
    }

    /**
     * Publishes currentItem's metadata and refreshes the notification. Artwork is embedded
     * directly only on a wearable, or in car mode with car projection; otherwise artworkCached
     * records that artwork exists but was left out. When embedding and the drawable is not cached
     * yet, a load is queued and MSG_UPDATE_SESSION_METADATA_ARTWORK adds the bitmap later.
     */
    public final void updateMediaSessionArtwork() {
        Context ctx = getApplicationContext();
        synchronized (lock) {
            MediaMetadataCompat meta = currentItem.item.getMetadata();
            if (mediaSession != null) {
                boolean hasArtwork = ArtworkCache.requireInstance().hasArtwork(currentItem.item);
                if (!isWearable && (!DeviceUtils.isCarMode(ctx) || !SystemUtils.isCarProjection(ctx))) {
                    artworkCached = hasArtwork;
                } else {
                    artworkCached = false;
                    // put the artwork directly in the metadata
                    if (hasArtwork) {
                        ArtworkCache.CacheDrawable drawable = ArtworkCache.requireInstance().getCachedDrawableForItem(currentItem.item, 1);
                        if (drawable != null) {
                            Bitmap source = drawable.getBitmap();
                            Bitmap bitmap;
                            try {
                                // A failed copy leaves the metadata without artwork.
                                bitmap = source.copy(source.getConfig(), false);
                            } catch (Error error) {
                                Log.w(TAG, "bmp copy error", error);
                                bitmap = null;
                            }
                            if (bitmap != null) {
                                MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder(meta);
                                metaBuilder.putBitmap("android.media.metadata.ART", bitmap);
                                meta = metaBuilder.build();
                            }
                            // Released right after copying; the copy is what goes into the
                            // metadata.
                            drawable.setInUse(false);
                        } else {
                            workerHandler.removeMessages(WORK_LOAD_SESSION_ARTWORK);
                            workerHandler.sendMessage(workerHandler.obtainMessage(WORK_LOAD_SESSION_ARTWORK, currentItem));
                        }
                    }
                }
            }
            setMetadata(meta);
            refreshNotification();
        }
    }

    /**
     * Priority: a pending seek target, then the remote clock estimate, then the local player, else
     * 0. For a remote item, playStartTime 970,000 and pauseTime 1,010,000 give 40,000 however long
     * the pause lasts.
     */
    public final long getCurrentPosition() {
        long start = System.currentTimeMillis();
        long position;
        synchronized (lock) {
            long lockTime = System.currentTimeMillis() - start;
            if (lockTime > 5) {
                Log.i(TAG, "getCurrentPosition lockTime=" + lockTime + "ms");
            }
            if (seekPosition != -1) {
                position = seekPosition;
            } else if (remotePlayer != null) {
                if (playStartTime != -1) {
                    position = (pauseTime != -1) ? (pauseTime - playStartTime) : (System.currentTimeMillis() - playStartTime);
                } else {
                    position = 0;
                }
            } else if (exoPlayer != null) {
                position = exoPlayer.getCurrentPosition();
            } else {
                position = 0;
            }
        }
        return position;
    }

    // acquires or releases the wake/wifi locks and audio focus for the current state
    public final void updateAudioFocus() {
        synchronized (lock) {
            // The wake lock, and the Wi-Fi lock once a remote route has created one, are held
            // while preparing, buffering or playing.
            if (playState == PlayState.Preparing || playState == PlayState.Buffering || playState == PlayState.Playing) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
            // In non-playing states, focus is given up for Stopped, Paused, Error and None, and
            // also whenever a remote route is active. Locks are released for None, Ready, Paused,
            // Stopped and Error. Preparing and Buffering keep whatever they hold.
            if (playState != PlayState.Playing) {
                if (playState == PlayState.Stopped || playState == PlayState.Paused || playState == PlayState.Error || playState == PlayState.None) {
                    abandonAudioFocus();
                }
                // remote playback doesn't need local audio focus
                if (audioFocusHeld && remotePlayer != null) {
                    abandonAudioFocus();
                }
                if (playState == PlayState.None || playState == PlayState.Ready || playState == PlayState.Paused || playState == PlayState.Stopped || playState == PlayState.Error) {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
                return;
            }
            // Local Playing requests focus; remote playback does not.
            if (remotePlayer == null) {
                requestAudioFocus();
            }
        }
    }

    /**
     * The player's duration when playing locally and known, otherwise the metadata duration, and 0
     * with no current item.
     */
    public final long getDuration() {
        synchronized (lock) {
            if (remotePlayer == null && exoPlayer != null) {
                long playerDuration = exoPlayer.getDuration();
                if (playerDuration != -9223372036854775807L) {
                    return playerDuration;
                }
            }
            if (currentItem != null) {
                return currentItem.item.getMetadata().getLong("android.media.metadata.DURATION");
            }
            return 0L;
        }
    }

    /**
     * True once playback is wanted, even before a player is ready.
     */
    public final boolean isPlayingNow() {
        return playWhenReady || playPending;
    }

    /**
     * Maps PlayState to a session state. Preparing and Buffering become BUFFERING, Ready becomes
     * STOPPED, and only Playing reports a non-zero speed, so clients advance the position only
     * then.
     */
    public final PlaybackStateCompat buildPlaybackState() {
        synchronized (lock) {
            PlaybackStateCompat.Builder pbBuilder = new PlaybackStateCompat.Builder();
            long position = getCurrentPosition();
            switch (playState) {
                case None: {
                    pbBuilder.setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
                    break;
                }
                case Preparing:
                case Buffering: {
                    pbBuilder.setState(PlaybackState.STATE_BUFFERING, position, 0f);
                    break;
                }
                case Ready: {
                    pbBuilder.setState(PlaybackState.STATE_STOPPED, position, 0f);
                    break;
                }
                case Paused: {
                    pbBuilder.setState(PlaybackState.STATE_PAUSED, position, 0f);
                    break;
                }
                case Playing: {
                    pbBuilder.setState(PlaybackState.STATE_PLAYING, position, playbackParameters.speed);
                    break;
                }
                case Stopped: {
                    // Stopped reports the pending seek target, or an unknown position when there
                    // is none.
                    pbBuilder.setState(PlaybackState.STATE_STOPPED, seekPosition != -1 ? seekPosition : PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
                    break;
                }
                case Error: {
                    pbBuilder.setState(PlaybackState.STATE_ERROR, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
                    if (playStateError != null) {
                        pbBuilder.setErrorMessage(playStateError.code, playStateError.description);
                    }
                    break;
                }
                default: {
                    throw new IllegalStateException("unhandled state: " + playState);
                }
            }

            // These actions are offered in every state. Next and previous depend on the queue;
            // seeking needs a positive metadata duration.
            long actions = PlaybackState.ACTION_PLAY_FROM_SEARCH | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SET_RATING
                    | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
            if (playQueue != null) {
                if (playQueue.hasNext()) {
                    actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
                }
                if (playQueue.hasPrevious()) {
                    actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                }
            }
            if (currentItem != null && currentItem.item.getMetadata().getLong("android.media.metadata.DURATION") > 0L) {
                actions |= PlaybackState.ACTION_SEEK_TO;
            }
            pbBuilder.setActions(actions);
            if (playQueue != null) {
                // Podcast episodes get the 10 s back and 30 s forward buttons, which
                // onCustomAction handles.
                if (currentItem != null && currentItem.item instanceof NGPodcastStore.EpisodeMediaItem) {
                    pbBuilder.addCustomAction("Replay10", "Replay 10s", R.drawable.ic_replay_10_black_36dp);
                    pbBuilder.addCustomAction("Forward30", "Forward 30s", R.drawable.ic_forward_30_black_36dp);
                }
                Boolean favorite = getFavoriteState();
                if (favorite != null) {
                    pbBuilder.addCustomAction("ToggleFavorite", "Favorite", favorite ? R.drawable.ic_favorite_white_36dp : R.drawable.ic_favorite_border_white_36dp);
                }
                if (playQueue.isShuffleSupported()) {
                    pbBuilder.addCustomAction("ToggleShuffle", "Shuffle", playQueue.isShuffleEnabled() ? R.drawable.ic_shuffle_circle_white_36dp : R.drawable.ic_shuffle_white_36dp);
                }
            }

            // The extras carry the current speed and whether the live player skips silence; that
            // value is false when there is no player.
            Bundle b = new Bundle();
            b.putFloat("Speed", playbackParameters.speed);
            b.putBoolean("SkipSilence", exoPlayer != null && exoPlayer.getSkipSilenceEnabled());
            pbBuilder.setExtras(b);
            return pbBuilder.build();
        }
    }

    /**
     * Chooses the media source for one item. Unsupported MIME types and DTS audio go to
     * ManyMediaSource together with the URI's headers; everything else uses
     * ProgressiveMediaSource. HTTP URIs get a new HTTP data source with USER_AGENT, and other URIs
     * use dataSourceFactory.
     */
    public final MediaSource buildMediaSource(Context ctx, MediaItem item, Pair<Uri, Map<String, String>> uriMap) {
        MediaMetadataCompat metadata = item.getMetadata();
        boolean isRadio = item instanceof RadioTimeHelper.RadioMediaItem;
        NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.Unknown;
        if (metadata.containsKey("android.media.metadata.CODEC_AUDIO")) {
            long audioCodecValue = metadata.getLong("android.media.metadata.CODEC_AUDIO");
            // The metadata stores the codec as the enum's ordinal.
            audioCodec = NGMediaStore.AudioCodec.values()[(int) audioCodecValue];
        }
        String mimeType = item.getMimeType();
        String title = metadata.getString("android.media.metadata.TITLE");
        String artist = metadata.getString("android.media.metadata.ARTIST");
        Log.i(TAG, String.format("title=[%s] artist=[%s] mimeType=%s audioCodec=%s", title == null ? "" : title,
                artist == null ? "" : artist, mimeType, audioCodec));
        if (!unsupportedMimeTypes.contains(mimeType) && audioCodec != NGMediaStore.AudioCodec.Dts) {
            boolean isHttp = uriMap.first.getScheme().startsWith("http");
            DataSource.Factory dsFactory;
            if (!isHttp) {
                dsFactory = dataSourceFactory;
            } else {
                dsFactory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return new DefaultHttpDataSource.Factory().setUserAgent(USER_AGENT).createDataSource();
                    }
                };
            }
            // The cache wraps only HTTP items that are not radio, and only while simpleCache
            // exists.
            DataSource.Factory cacheFactory = isHttp && !isRadio && simpleCache != null ? new CacheDataSource.Factory().setCache(simpleCache).setUpstreamDataSourceFactory(dsFactory) : dsFactory;
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            extractorsFactory.setMp3ExtractorFlags(1);
            // The item's id becomes the media id, tying player events back to the queue item.
            androidx.media3.common.MediaItem mediaItem = new androidx.media3.common.MediaItem.Builder().setUri(uriMap.first).setMediaId(item.getId()).build();
            return new ProgressiveMediaSource.Factory(cacheFactory, extractorsFactory).createMediaSource(mediaItem);
        }
        return new ManyMediaSource(ctx, androidx.media3.common.MediaItem.fromUri(uriMap.first), uriMap.second);
    }

    public PlayQueue getPlayQueue() {
        synchronized (lock) {
            return playQueue;
        }
    }

    /**
     * Posts the current item to the worker; a still-pending increment is replaced, not added.
     */
    public final void incrementCurrentItemPlayCount() {
        synchronized (lock) {
            if (currentItem == null) {
                Log.i(TAG, "incrementCurrentItemPlayCount: current item is null");
            } else {
                workerHandler.removeMessages(WORK_INCREMENT_PLAY_COUNT);
                workerHandler.sendMessage(workerHandler.obtainMessage(WORK_INCREMENT_PLAY_COUNT, currentItem.item));
            }
        }
    }

    /**
     * Null means no favorite control: no item, no rating, or an unsupported style. A 5-star rating
     * counts as favorite only at exactly 5.
     */
    public final Boolean getFavoriteState() {
        synchronized (lock) {
            if (currentItem != null) {
                RatingCompat rating = currentItem.item.getMetadata().getRating("android.media.metadata.USER_RATING");
                if (rating == null) {
                    return null;
                }
                switch (rating.getRatingStyle()) {
                    case RatingCompat.RATING_HEART: {
                        return rating.hasHeart();
                    }
                    case RatingCompat.RATING_5_STARS: {
                        return rating.getStarRating() == 5.0f;
                    }
                    default: {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs on mainHandler through focusChangeListener.
     */
    public final void onAudioFocusChange(int focusChange) {
        synchronized (lock) {
            // Ducking halves the volume only while playing and only when the setting asks for it.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (isPlayingNow()) {
                    if (SettingsUtils.isRespectAudioDucking(getApplicationContext())) {
                        if (exoPlayer != null) {
                            exoPlayer.setVolume(0.5f);
                            duckingFocus = true;
                        }
                    } else {
                        Log.i(TAG, "ignoring AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (respect off)");
                    }
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (isPlayingNow()) {
                    // With the setting on, a transient loss pauses and sets pausedByFocusLoss,
                    // which keeps focus held (see abandonAudioFocus) until AUDIOFOCUS_GAIN resumes
                    // playback.
                    if (SettingsUtils.isRespectAudioFocus(getApplicationContext())) {
                        pausedByFocusLoss = true;
                        mediaSessionCallback.onPause();
                    } else {
                        Log.i(TAG, "ignoring AUDIOFOCUS_LOSS_TRANSIENT (respect off)");
                    }
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.i(TAG, "AUDIOFOCUS_GAIN mPausedByAudioFocusLoss=" + pausedByFocusLoss + ", mDuckingAudioFocus=" + duckingFocus);
                // AUDIOFOCUS_GAIN resumes a pause caused by focus loss; otherwise it undoes
                // ducking.
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    mediaSessionCallback.onPlay();
                } else if (duckingFocus) {
                    duckingFocus = false;
                    if (exoPlayer != null) {
                        exoPlayer.setVolume(1.0f);
                    }
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.i(TAG, "AUDIOFOCUS_LOSS");
                // pausedByFocusLoss is cleared first, because abandonAudioFocus would otherwise
                // keep focus.
                pausedByFocusLoss = false;
                if (isPlayingNow()) {
                    mediaSessionCallback.onPause();
                }
                // Gives up focus after a permanent loss, which also unregisters noisyReceiver.
                abandonAudioFocus();
            }
        }
    }

    /**
     * Cancels next-item work first, because a new current item makes any preload obsolete, then
     * queues one current-item load.
     */
    public final void scheduleCurrentItemLoad() {
        mainHandler.removeMessages(MSG_SET_NEXT_ITEM);
        workerHandler.removeMessages(WORK_LOAD_NEXT_ITEM);
        workerHandler.removeMessages(WORK_LOAD_CURRENT_ITEM);
        workerHandler.sendEmptyMessage(WORK_LOAD_CURRENT_ITEM);
    }

    // preloads the next item shortly before the current one ends for gapless playback
    public final void scheduleNextItemLoad() {
        // Gapless preloading is a setting; without it the next item is loaded only when the
        // transition happens.
        if (!SettingsUtils.isGaplessPlayback(getApplicationContext())) {
            return;
        }
        synchronized (lock) {
            if (nextItem == null) {
                long duration = exoPlayer.getDuration();
                if (duration == -9223372036854775807L) {
                    return;
                }
                // Example: a 240,000 ms item at 30,000 leaves 210,000, so the load is delayed
                // 150,000 and starts 60 s before the end. With under 60 s left it starts now, and
                // with under 5 s left not at all.
                long leftInSong = duration - exoPlayer.getCurrentPosition();
                if (leftInSong < 5000) {
                    return;
                }
                long loadDelay = 0;
                if (leftInSong > 60000) {
                    loadDelay = leftInSong - 60000;
                }
                Log.i(TAG, "loading nextItem in " + loadDelay + "ms");
                workerHandler.removeMessages(WORK_LOAD_NEXT_ITEM);
                workerHandler.sendEmptyMessageDelayed(WORK_LOAD_NEXT_ITEM, loadDelay);
            }
        }
    }

    /**
     * Sends the generic music-player broadcasts to an installed scrobbler when the setting is on.
     * A new item id sends metachanged. Otherwise, Playing to Paused sends playstatechanged,
     * Playing to Stopped or None sends playbackcomplete and forgets the item, and any state to
     * Playing sends playstatechanged.
     */
    public final void sendPlaybackBroadcast(PlayState oldPlayState) {
        Context ctx = getApplicationContext();
        if (!SettingsUtils.isLastFmScrobble(ctx)) {
            return;
        }
        String metaChangedStr = "com.android.music.metachanged", playStateChangedStr = "com.android.music.playstatechanged", playbackCompleteChangedStr = "com.android.music.playbackcomplete";
        Intent scrobbleIntent = null;
        if (currentItem != null && !currentItem.item.getId().equals(lastNotifiedItemId)) {
            scrobbleIntent = new Intent(metaChangedStr);
            lastNotifiedItemId = currentItem.item.getId();
        } else {
            if (oldPlayState == PlayState.Playing) {
                if (playState == PlayState.Paused) {
                    scrobbleIntent = new Intent(playStateChangedStr);
                } else if (playState == PlayState.Stopped || playState == PlayState.None) {
                    scrobbleIntent = new Intent(playbackCompleteChangedStr);
                    lastNotifiedItemId = null;
                }
            } else if (playState == PlayState.Playing) {
                scrobbleIntent = new Intent(playStateChangedStr);
            }
        }
        if (scrobbleIntent == null) {
            return;
        }
        // Looked up again when nothing is cached or the cached package has since been uninstalled.
        if (scrobblerComponent == null || !SystemUtils.isPackageInstalled(ctx, scrobblerComponent.getPackageName())) {
            scrobblerComponent = findScrobblerComponent(ctx);
        }
        if (scrobblerComponent != null) {
            Log.i(TAG, "Notify Last.fm: " + scrobbleIntent.getAction());
            if (currentItem != null) {
                MediaMetadataCompat meta = currentItem.item.getMetadata();
                String title = meta.getString("android.media.metadata.TITLE");
                String artist = meta.getString("android.media.metadata.ARTIST");
                String albumName = meta.getString("android.media.metadata.ALBUM");
                long duration = meta.getLong("android.media.metadata.DURATION");
                scrobbleIntent.putExtra("artist", artist);
                scrobbleIntent.putExtra("album", albumName);
                scrobbleIntent.putExtra("track", title);
                scrobbleIntent.putExtra("duration", duration);
            }
            scrobbleIntent.putExtra("playing", playState == PlayState.Playing);
            scrobbleIntent.setComponent(scrobblerComponent);
            sendBroadcast(scrobbleIntent);
            // A completion is followed by a playstatechanged broadcast with the same extras.
            if (playbackCompleteChangedStr.equals(scrobbleIntent.getAction())) {
                scrobbleIntent.setAction(playStateChangedStr);
                sendBroadcast(scrobbleIntent);
            }
        }
    }

    /**
     * Runs on the worker. The first path segment picks the source: radio and podcast start
     * single-item queues, while folders, songs, playlists, genres, albums and artists resolve to a
     * list of media ids. Playback starts at musicId's index in that list, or at 0 when it is
     * missing.
     */
    public void playFromMediaId(String mediaId) {
        Context ctx = getApplicationContext();
        String[] hierarchy = MediaIDHelper.splitPath(mediaId);
        String musicId = MediaIDHelper.getPayload(mediaId);
        if (hierarchy != null && hierarchy.length != 0 && musicId != null) {
            int pos = 0;
            if ("__RADIO__".equals(hierarchy[0])) {
                startPlayQueue(new RadioTimeHelper.RadioPlayQueue(musicId));
                return;
            }
            if ("__PODCASTS__".equals(hierarchy[0])) {
                startPlayQueue(new ArrayPlayQueue(Arrays.asList(new Long[]{Long.valueOf(musicId)}), 0, NGPodcastStore.Domain.class));
                return;
            }
            ArrayList ids = null;
            if ("__FOLDERS__".equals(hierarchy[0])) {
                String selection;
                String[] selectionArgs = null;
                // Two segments name a folder; any other length selects the items without a folder.
                if (hierarchy.length == 2) {
                    selectionArgs = new String[]{hierarchy[1]};
                    selection = "FolderId=?";
                } else {
                    selection = "FolderId IS NULL";
                }
                ids = ContentUtils.queryLongs(ctx, NGMediaStore.Media.mediaUri, "_id", selection, selectionArgs, "SortTitle COLLATE UNICODE");
            } else if ("__SONGS__".equals(hierarchy[0])) {
                ids = new ArrayList<>();
                ids.add(Long.valueOf(musicId));
            } else {
                // Category roots need exactly one category id after them.
                if (hierarchy.length != 2) {
                    Log.e(TAG, "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
                    return;
                }
                if ("__BY_PLAYLIST__".equals(hierarchy[0])) {
                    ids = NGMediaProviderUtil.getPlaylistMediaIds(ctx, Long.valueOf(hierarchy[1]));
                } else if ("__BY_GENRE__".equals(hierarchy[0])) {
                    ids = NGMediaProviderUtil.getGenreMediaIds(ctx, Long.valueOf(hierarchy[1]));
                } else if ("__BY_ALBUM__".equals(hierarchy[0])) {
                    ids = NGMediaProviderUtil.getAlbumMediaIds(ctx, Long.valueOf(hierarchy[1]));
                } else if ("__BY_ARTIST__".equals(hierarchy[0])) {
                    ids = NGMediaProviderUtil.getArtistMediaIds(ctx, Long.valueOf(hierarchy[1]));
                }
            }
            if (ids != null && ids.size() != 0) {
                // The lists hold Long ids, so musicId is boxed the same way for the lookup.
                int indexOf = ids.indexOf(Long.valueOf(musicId));
                if (indexOf == -1) {
                    Log.e(TAG, "onPlayFromMediaIdAsync pos -1");
                } else {
                    pos = indexOf;
                }
                playMediaIds(ids, pos);
                return;
            }
            Log.e(TAG, "onPlayFromMediaIdAsync no mediaIds");
            return;
        }
        Log.e(TAG, "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
    }

    /**
     * Runs on the worker. Results play from index 0, and an empty result is only logged.
     */
    public void playFromSearch(VoiceSearchParams params) {
        ArrayList ids = NGMediaProviderUtil.search(getApplicationContext(), params);
        if (ids != null && ids.size() != 0) {
            playMediaIds(ids, 0);
            return;
        }
        Log.i(TAG, "unable to find any media for search query");
    }

    public final void handlePlaybackFailure() {
        handlePlaybackError(null);
    }

    /**
     * Publishes Error, with a description where one is known, and auto-skips to the next item when
     * playback was wanted. For an SSLException, the token after "Hostname" in the message is
     * added, giving "Bad SSL certificate on <host>". Any error on a radio item uses the station
     * message instead.
     */
    public final void handlePlaybackError(Exception error) {
        boolean isPlaying = isPlayingNow();
        PlayStateError stateError = null;
        if (error != null) {
            if (error instanceof SSLException) {
                Matcher matcher = Pattern.compile("\\S*\\sHostname\\s(\\S+)").matcher(error.toString());
                String description = matcher.find()
                        ? String.format(Locale.getDefault(), "%s on %s", "Bad SSL certificate", matcher.group(1))
                        : "Bad SSL certificate";
                stateError = new PlayStateError(10, description);
            }
            // Reads currentItem whenever an error is given, so it must be non-null then.
            if (currentItem.item instanceof RadioTimeHelper.RadioMediaItem) {
                stateError = new PlayStateError(10, "This radio station is temporarily unavailable");
            }
        }
        setPlayStateWithError(PlayState.Error, stateError);
        // automatically skip to the next item
        if (isPlaying && playQueue.hasNext() && retryCount < 10) {
            // Skips only while playback is wanted, a next item exists and fewer than 10
            // consecutive skips have happened.
            playWhenReady = true;
            retryCount++;
            playQueue.next();
        }
    }

    /**
     * A null pair makes loadRemoteItem fetch the URI on the worker first.
     */
    public final void startRemotePlayback() {
        loadRemoteItem(null);
    }

    /**
     * Starts currentItem on the remote player. Where sessions are managed and none exists, it
     * starts one and returns in Buffering; the session result comes back through
     * startRemotePlayback. With a null pair the URI is fetched first, and MSG_PLAY_REMOTE_ITEM
     * calls back here with it.
     */
    public final void loadRemoteItem(Pair<Uri, Map<String, String>> pair) {
        synchronized (lock) {
            Bundle options = null;
            // Clearing the old item id makes late status updates for the previous item fail the id
            // check.
            currentRemoteItemId = null;
            playStartTime = -1;
            pauseTime = -1;
            if (!remotePlayer.isSessionManagementSupported() || remotePlayer.hasSession()) {
                if (pair == null) {
                    workerHandler.removeMessages(WORK_LOAD_CURRENT_ITEM_URI);
                    workerHandler.sendEmptyMessage(WORK_LOAD_CURRENT_ITEM_URI);
                    return;
                }
                Uri originalUri = pair.first;
                // A media URI or artwork URI whose scheme the route's filters do not list is
                // served by the local MediaServer instead. The random path only makes the URL new,
                // since MediaServer serves the current item for any path under /media or /artwork.
                boolean uriHasGoodScheme = hasDataScheme(originalUri.getScheme());
                Bundle meta = MediaCompat.metadataToBundle(currentItem.item.getMetadata());
                meta.putLong("Size", currentItem.item.getSize());
                String artSource = meta.getString("android.media.metadata.ARTWORK_URI");
                boolean artworkHasGoodScheme = artSource == null ? true : hasDataScheme(Uri.parse(artSource).getScheme());
                if (!uriHasGoodScheme || !artworkHasGoodScheme) {
                    // serve the media through the local media server
                    InetAddress localAddress = getWifiAddress(getApplicationContext());
                    if (localAddress == null) {
                        Log.e(TAG, "no IP address");
                        return;
                    }
                    if (mediaServer == null) {
                        // Tries ports 8080 through 8095. A port already in use moves on to the
                        // next; any other start error ends the scan.
                        int i = 0;
                        while (i < 16) {
                            int port = i + 8080;
                            mediaServer = new MediaServer(port);
                            try {
                                mediaServer.start();
                                break;
                            } catch (BindException error) {
                                Log.i(TAG, "port " + port + " not available for media server");
                                i++;
                            } catch (Exception error) {
                                Log.e(TAG, "error starting media server", error);
                                break;
                            }
                        }
                    }
                    // The server URL uses Locale.US formatting, so the port digits are plain
                    // ASCII.
                    String httpServer = String.format(Locale.US, "http://%s:%d/", localAddress.getHostAddress(), Integer.valueOf(mediaServer.getListeningPort()));
                    if (!uriHasGoodScheme) {
                        originalUri = Uri.parse(httpServer + "media/" + UUID.randomUUID());
                    }
                    if (!artworkHasGoodScheme) {
                        meta.putString("android.media.metadata.ARTWORK_URI", httpServer + "artwork/" + UUID.randomUUID());
                    }
                }
                Log.i(TAG, "playCurrentItemOnRemotePlayer sessionId=" + remotePlayer.getSessionId());
                // The item's headers reach the receiver as HTTP headers in the play options.
                if (pair.second != null && pair.second.size() > 0) {
                    options = new Bundle();
                    Bundle headers = new Bundle();
                    for (String key : pair.second.keySet()) {
                        String value = pair.second.get(key);
                        Log.i(TAG, "header " + key);
                        headers.putString(key, value);
                    }
                    options.putBundle("android.media.intent.extra.HTTP_HEADERS", headers);
                }
                // Resumes at a pending seek, otherwise at 0.
                long startPosition = (seekPosition != -1) ? seekPosition : 0;
                String mimeType = currentItem.item.getMimeType();
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
                if (playQueue instanceof RadioTimeHelper.RadioPlayQueue) {
                    if (isCasting) {
                        // For cast radio, a URL whose path is empty or "/" gets ";" after a
                        // trailing slash, which is added first if missing. A generic or custom
                        // MIME type is sent as audio/mpeg, and radio starts at 0 on every route.
                        String path = originalUri.getPath();
                        if (TextUtils.isEmpty(path) || "/".equals(path)) {
                            String url = originalUri.toString();
                            originalUri = Uri.parse((!url.endsWith("/") ? url + "/" : url) + ";");
                        }
                        if ("audio/x-many".equals(mimeType) || "application/octet-stream".equals(mimeType)) {
                            mimeType = "audio/mpeg";
                        }
                    }
                    startPosition = 0;
                }
                remotePlayer.play(originalUri, mimeType, meta, startPosition, options, new DTRemotePlaybackClient.ItemActionCallback() {
                    @Override
                    public void onError(String error, int code, Bundle data) {
                        Log.e(TAG, "PLAY onError: code=" + code + ", error=" + error);
                    }

                    @Override
                    public void onResult(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                        Log.i(TAG, "PLAY onResult itemId=" + itemId + ", itemStatus=" + itemStatus);
                        synchronized (lock) {
                            // The returned item id enables status callbacks and the remote pause,
                            // resume and seek calls.
                            currentRemoteItemId = itemId;
                            if (itemStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_BUFFERING) {
                                setPlayState(PlayState.Buffering);
                            }
                        }
                    }
                });
                return;
            }
            Log.i(TAG, "playCurrentItemOnRemotePlayer START SESSION");
            setPlayState(PlayState.Buffering);
            startCastSession();
        }
    }

    /**
     * Browsing is handed to AudioPlayerHelper, created in onCreate.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return browserHelper.getBrowserRoot(clientPackageName, clientUid, rootHints);
    }

    public final void releasePlayerAndReset() {
        releasePlayer(true);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result result) {
        browserHelper.onLoadChildren(getApplication(), parentId, result);
    }

    /**
     * Cancels the next-item preload and clears the field before releasing the player, so listener
     * callbacks that check exoPlayer see null and return. It then drops the source chain, and
     * resetParameters also returns the speed to normal.
     */
    public final void releasePlayer(boolean resetParameters) {
        mainHandler.removeMessages(MSG_SET_NEXT_ITEM);
        workerHandler.removeMessages(WORK_LOAD_NEXT_ITEM);
        ExoPlayer player = exoPlayer;
        exoPlayer = null;
        if (player != null) {
            player.release();
        }
        concatenatedSource = null;
        nextItem = null;
        if (resetParameters) {
            playbackParameters = PlaybackParameters.DEFAULT;
        }
    }

    /**
     * Ends a managed session, releases the client and forgets the route and item, then stops the
     * keep-alive thread. With no client, only the thread is stopped.
     */
    public final void releaseRemoteSession() {
        if (remotePlayer != null) {
            if (remotePlayer.isSessionManagementSupported() && remotePlayer.hasSession()) {
                remotePlayer.endSession(null, new DTRemotePlaybackClient.SessionActionCallback() {
                    @Override
                    public void onResult(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus) {
                        Log.i(TAG, "endSession onResult: sessionStatus=" + sessionStatus);
                    }
                });
            }
            remotePlayer.release();
            remotePlayer = null;
            currentRemoteItemId = null;
            routeInfo = null;
        }
        if (antiDozeThread != null) {
            antiDozeThread.interrupt();
            antiDozeThread = null;
        }
    }

    /**
     * Builds a new request whenever focus is not held; the listener runs on mainHandler.
     * noisyReceiver is registered only when focus is granted.
     */
    public final void requestAudioFocus() {
        synchronized (lock) {
            if (!audioFocusHeld) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes.getAudioAttributesV21().audioAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(focusChangeListener, mainHandler).build();
                if (audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i(TAG, "ACQUIRED AUDIO FOCUS");
                    IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    registerReceiver(noisyReceiver, intentFilter);
                    audioFocusHeld = true;
                } else {
                    Log.i(TAG, "requestAudioFocus failed");
                }
            }
        }
    }

    @Override
    public void onSearch(String query, Bundle extras, MediaBrowserServiceCompat.Result result) {
        browserHelper.onSearch(query, extras, result);
    }

    /**
     * Skipped in the Error state. A pending save is replaced, so only the latest position is
     * written.
     */
    public final void savePlayPosition() {
        synchronized (lock) {
            if (currentItem == null) {
                Log.i(TAG, "saveCurrentItemPlayPosition: current item is null");
            } else if (playState != PlayState.Error) {
                Long position = getCurrentPosition();
                Pair<MediaItem, Long> pair = new Pair<>(currentItem.item, position);
                workerHandler.removeMessages(WORK_SAVE_PLAY_POSITION);
                workerHandler.sendMessage(workerHandler.obtainMessage(WORK_SAVE_PLAY_POSITION, pair));
            }
        }
    }

    /**
     * Debounces queue saves: requests less than 2 s apart collapse into one save.
     */
    public final void scheduleQueueSave() {
        workerHandler.removeMessages(WORK_SAVE_QUEUE);
        workerHandler.sendEmptyMessageDelayed(WORK_SAVE_QUEUE, 2000);
    }

    /**
     * arg1 and arg2 set to 1 mean start playing and schedule a queue save; a queue change still
     * waiting is replaced.
     */
    public final void startPlayQueue(PlayQueue queue) {
        mainHandler.removeMessages(MSG_SET_PLAY_QUEUE);
        Message message = mainHandler.obtainMessage(MSG_SET_PLAY_QUEUE, queue);
        message.arg1 = 1;
        message.arg2 = 1;
        mainHandler.sendMessage(message);
    }

    public final void playMediaIds(ArrayList ids, int pos) {
        startPlayQueue(new ArrayPlayQueue(ids, pos, NGMediaStore.Domain.class));
    }

    /**
     * Media-browser clients get the browser binder; any other bind gets LocalBinder for direct
     * access to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /**
     * Sets up the network callback, handlers, wake lock, router, audio, HTTP client, cache and
     * media session, then queues the saved-queue restore and registers the receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context ctx = getApplicationContext();
        browserHelper = new AudioPlayerHelper(ctx);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest req = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build();
        networkCallback = new MyNetworkCallback();
        connectivityManager.registerNetworkCallback(req, networkCallback);
        isWearable = SystemUtils.isPackageInstalled(ctx, "com.google.android.wearable.app");
        if (mainHandler != null) {
            throw new IllegalStateException("onDestroy not called");
        }
        stopForeground(true);
        // MIME types routed to ManyMediaSource by buildMediaSource.
        unsupportedMimeTypes = new ArrayList<>(Arrays.asList("audio/x-many", "audio/x-ms-wma", "audio/dsd", "audio/wav", "audio/aiff", "audio/mod", "audio/x-wavpack"));
        // configure handlers
        mainHandler = new Handler(mainCallback);
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), workerCallback);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.setReferenceCounted(false);
        // configure media router
        mediaRouter = MediaRouter.getInstance(ctx);
        AirTunesProvider.registerProvider(ctx);
        PlatinumProvider.registerProvider(ctx);
        // Removes that package's router provider when it is installed, so its routes are not
        // offered.
        if (SystemUtils.isPackageInstalled(ctx, "airplay.android")) {
            for (MediaRouter.ProviderInfo providerInfo : mediaRouter.getProviders()) {
                if ("airplay.android".equals(providerInfo.getPackageName())) {
                    mediaRouter.removeProvider(providerInfo.getProviderInstance());
                    break;
                }
            }
        }
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(2).build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // The connection pool keeps no idle connections, and every timeout is 10 s.
        builder.connectTimeout(10L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS));
        okHttpClient = builder.build();
        dataSourceFactory = new DefaultDataSource.Factory(ctx, new DefaultHttpDataSource.Factory().setUserAgent(USER_AGENT));
        // Converts the megabyte setting to bytes for the evictor; controlReceiver rebuilds both
        // when the setting changes.
        cacheEvictor = new LeastRecentlyUsedCacheEvictor(SettingsUtils.getStreamingCacheSize(ctx) * 1048576);
        try {
            simpleCache = new SimpleCache(new File(FileUtils.getCacheDir(ctx), "media_cache"), cacheEvictor, new StandaloneDatabaseProvider(ctx));
        } catch (Exception ex) {
            Log.e(TAG, "error creating cache", ex);
        }

        ComponentName mediaButtonReceiver = new ComponentName(ctx, MediaButtonReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(ctx, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        // The session handles media buttons and transport controls and declares 5-star ratings,
        // which toggleFavorite and getFavoriteState work with.
        mediaSession = new MediaSessionCompat(ctx, TAG, mediaButtonReceiver, null);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setRatingType(RatingCompat.RATING_5_STARS);
        Bundle extras = new Bundle();
        CarHelper.setSlotReservationFlags(extras, false, true, true);
        WearHelper.setReservedSlots(extras, true, true);
        mediaSession.setExtras(extras);
        mediaSession.setActive(true);
        updatePlaybackState();
        // The restore is queued after the session is active, so the restored queue can publish to
        // it.
        workerHandler.sendEmptyMessage(WORK_RESTORE_QUEUE);
        // App-level actions arrive through LocalBroadcastManager and system events through
        // registerReceiver; both land in controlReceiver.
        if (!receiversRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_REQUEST_UPDATE);
            intentFilter.addAction(INTENT_ACTION_SUPER_SOUND_CONFIG_CHANGED);
            intentFilter.addAction(INTENT_ACTION_STREAMING_CACHE_SIZE_CHANGED);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(controlReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(controlReceiver, intentFilter);

            receiversRegistered = true;
        }
    }

    /**
     * Tears down the network callback and receivers, the session, the queue, both players, the
     * media server, focus, the cache, the handler thread and the locks.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: " + this);
        Context ctx = getApplicationContext();
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager = null;
            networkCallback = null;
        }
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(controlReceiver);
            unregisterReceiver(controlReceiver);
            receiversRegistered = false;
        }
        mediaRouter.setMediaSession(null);
        mediaSession.release();
        mediaSession = null;
        if (playQueue != null) {
            playQueue.setListener(null, null);
            playQueue = null;
        }
        releasePlayerAndReset();
        releaseRemoteSession();
        if (mediaServer != null) {
            mediaServer.stop();
            mediaServer = null;
        }
        // Cleared so abandonAudioFocus actually releases focus.
        pausedByFocusLoss = false;
        abandonAudioFocus();
        audioManager = null;
        mediaRouter = null;
        // The cache is released on a thread of its own, and any exception there is swallowed.
        final SimpleCache cache = simpleCache;
        simpleCache = null;
        if (cache != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        cache.release();
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }
        // quitSafely lets messages that are already due finish; delayed ones are dropped.
        handlerThread.quitSafely();
        handlerThread = null;
        workerHandler = null;
        mainHandler = null;
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        lastStartId = -1;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context ctx = getApplicationContext();
        if (SystemUtils.isDebuggable(ctx) && intent != null) {
            intent.getAction();
        }
        // Unless the intent is CLEAR, a service not in the foreground enters it briefly. It uses
        // the current notification, kept afterwards, or a placeholder, removed afterwards; a
        // failed startForeground is logged.
        if ((intent == null || !INTENT_ACTION_CLEAR.equals(intent.getAction())) && !isServiceForeground(ctx, getClass())) {
            synchronized (lock) {
                if (notificationBuilder != null && notification != null) {
                    try {
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                        stopForeground(false);
                    } catch (IllegalStateException error) {
                        Log.e(TAG, "foreground error", error);
                    }
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, PLAYBACK_CHANNEL_ID);
                    builder.setSmallIcon(notifyIconRes).setVisibility(1).setCategory(Notification.CATEGORY_TRANSPORT).setOnlyAlertOnce(true).setShowWhen(false).setOngoing(true);
                    try {
                        startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                        stopForeground(true);
                    } catch (IllegalStateException error) {
                        Log.e(TAG, "foreground error", error);
                    }
                }
            }
        }
        lastStartId = startId;
        // After the foreground handling, every start intent goes to controlReceiver, which is
        // where notification buttons and alarms are dispatched.
        controlReceiver.onReceive(ctx, intent);
        // START_STICKY restarts the service with a null intent, which controlReceiver ignores.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Browser unbinds leave the service running; any other unbind stops it unless playback is
        // wanted.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return true;
        }
        if (!isPlayingNow()) {
            stopSelf(lastStartId);
        }
        return true;
    }

    /**
     * Called on the main thread with a freshly loaded holder. If it is the preloaded next item and
     * the chain holds two sources, the preload is committed from position 0. Otherwise the holder
     * becomes currentItem and is prepared from scratch.
     */
    public final void setCurrentItemInternal(ItemHolder holder) {
        Context ctx = getApplicationContext();
        synchronized (lock) {
            if (exoPlayer == null || nextItem == null || nextItem.item != holder.item || concatenatedSource.getSize() <= 1) {
                currentItem = holder;
                nextItem = null;
                // A saved position over 5 s is restored when bookmarking is on, the item is longer
                // than the threshold in minutes or a queue is being restored, and more than 5 s
                // remain. With a threshold of 20, a 3,600,000 ms item saved at 1,800,000 resumes
                // there.
                if (currentItem.playPosition > 5000L && SettingsUtils.isBookmarking(ctx)) {
                    long duration = currentItem.item.getDurationMs();
                    if ((duration > SettingsUtils.getBookmarkThreshold(ctx) * 60000 || restorePosition) && duration - currentItem.playPosition > 5000L) {
                        seekPosition = currentItem.playPosition;
                        Log.i(TAG, "restoring playPosition=" + currentItem.playPosition + ", duration=" + duration);
                    }
                }
                restorePosition = false;
                updateMediaSessionArtwork();
                Pair<Uri, Map<String, String>> uriPair = currentItem.item.getLocalUri();
                // Local non-HTTP URIs play regardless of settings; HTTP or unresolved items need
                // streaming to be allowed. An unresolved item releases the player and fetches its
                // URI on the worker.
                if (uriPair != null && !uriPair.first.getScheme().startsWith("http") || SettingsUtils.isStreamingAllowed(ctx)) {
                    if (uriPair != null) {
                        prepareSource(uriPair);
                    } else {
                        Log.i(TAG, "cloud item, need to get remote uri");
                        releasePlayer(false);
                        setPlayState(PlayState.Preparing);
                        workerHandler.removeMessages(WORK_GET_REMOTE_URI);
                        workerHandler.sendMessage(workerHandler.obtainMessage(WORK_GET_REMOTE_URI, currentItem));
                    }
                } else {
                    // When streaming is not allowed, the item is treated as a failure, which may
                    // auto-skip to the next one.
                    showToast(R.string.data_use_skipped);
                    releasePlayerAndReset();
                    handlePlaybackFailure();
                }
                return;
            }
            // The preload is already playing in the chain, so the position starts at 0.
            seekPosition = 0;
            commitNextItem();
        }
    }

    /**
     * Prepares uriPair for currentItem. On a remote route, a pending play becomes a real one and
     * the item is sent if wanted. Locally, the player is built once and reused: the chain is
     * rebuilt with this item's source, and a pending seek is applied, while a reused player
     * otherwise goes back to 0.
     */
    public final void prepareSource(Pair<Uri, Map<String, String>> uriPair) {
        Context ctx = getApplicationContext();
        synchronized (lock) {
            if (remotePlayer != null) {
                if (playPending) {
                    playWhenReady = true;
                    playPending = false;
                }
                if (playWhenReady) {
                    loadRemoteItem(uriPair);
                }
            } else {
                MediaSource source = buildMediaSource(ctx, currentItem.item, uriPair);
                boolean needNewPlayer = (exoPlayer == null);
                if (needNewPlayer) {
                    synchronized (superSoundProcessors) {
                        superSoundProcessors.clear();
                    }
                    // The audio sink gets a SuperSoundProcessor when its library is loaded. The
                    // codec names listed below map to AlacMediaCodec and ManyMediaCodec adapters;
                    // other codecs use the default factory.
                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(ctx) {
                        @Override
                        public AudioSink buildAudioSink(Context context, boolean fallback, boolean mediaCodecFallback) {
                            if (!SuperSoundProcessor.isLoaded()) {
                                return super.buildAudioSink(context, fallback, mediaCodecFallback);
                            }
                            // Each sink gets its own processor, recorded so config changes reach
                            // it.
                            SuperSoundProcessor processor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(context));
                            synchronized (superSoundProcessors) {
                                superSoundProcessors.add(processor);
                            }
                            return new DefaultAudioSink.Builder(context).setEnableFloatOutput(fallback).setEnableAudioTrackPlaybackParams(mediaCodecFallback).setAudioProcessors(new AudioProcessor[]{processor}).build();
                        }

                        @Override
                        protected MediaCodecAdapter.Factory getCodecAdapterFactory() {
                            MediaCodecAdapter.Factory defaultFactory = super.getCodecAdapterFactory();
                            return config -> {
                                String name = config.codecInfo.name;
                                if ("OMX.valrevel.alac.decoder".equals(name)) {
                                    return new AlacMediaCodec.Factory().createAdapter(config);
                                }
                                if ("OMX.valrevel.many.decoder".equals(name)) {
                                    return new ManyMediaCodec.Factory().createAdapter(config);
                                }
                                return defaultFactory.createAdapter(config);
                            };
                        }
                    };
                    DefaultTrackSelector trackSelector = new DefaultTrackSelector(ctx);
                    renderersFactory.setExtensionRendererMode(2);
                    renderersFactory.setMediaCodecSelector(DTMediaCodecUtil::getDecoderInfos);
                    exoPlayer = new ExoPlayer.Builder(ctx, renderersFactory).setTrackSelector(trackSelector).setAudioAttributes(audioAttributes, false).build();
                    exoPlayer.addAnalyticsListener(new EventLogger());
                    exoPlayer.addListener(playerListener);
                    // A new player starts with the current play intent.
                    exoPlayer.setPlayWhenReady(playWhenReady);
                    // Only queue repeat mode 1 turns on the player's repeat mode 1; other modes
                    // are left to the queue.
                    exoPlayer.setRepeatMode(playQueue.getRepeatMode() != 1 ? 0 : 1);
                } else {
                    exoPlayer.stop();
                }
                // Speed and skip-silence are applied before prepare.
                applyPlayerSettings();
                concatenatedSource = new ConcatenatingMediaSource();
                concatenatedSource.addMediaSource(source);
                exoPlayer.prepare(concatenatedSource);
                if (seekPosition != -1) {
                    exoPlayer.seekTo((int) seekPosition);
                    seekPosition = -1;
                } else if (!needNewPlayer) {
                    exoPlayer.seekTo(0L);
                }
            }
        }
    }

    /**
     * Switches between local and remote output. Nothing happens unless a remote route is involved
     * and the route actually changed. The position is kept in seekPosition, the old remote session
     * is released, and the session is attached to the router only for remote routes. Disconnecting
     * reloads the current item locally; connecting releases the local player and creates the
     * remote client.
     */
    public void setMediaRoute(MediaRouter.RouteInfo route) {
        synchronized (lock) {
            // Null, the default route, or a route without the full set of remote controls all mean
            // local playback.
            boolean disconnect = route == null || route.isDefault() || !isRemotePlaybackRoute(route);
            if ((routeInfo != null || !disconnect) && (route == null || !route.equals(routeInfo))) {
                Log.i(TAG, "setMediaRoute: " + route);
                if (playState == PlayState.Playing || playState == PlayState.Paused) {
                    seekPosition = getCurrentPosition();
                }
                releaseRemoteSession();
                Bundle b = null;
                mediaRouter.setMediaSessionCompat(disconnect ? null : mediaSession);
                if (disconnect) {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                        wifiLock = null;
                    }
                    if (mediaServer != null) {
                        mediaServer.stop();
                        mediaServer = null;
                    }
                    if (playQueue != null) {
                        scheduleCurrentItemLoad();
                    }
                    return;
                }
                // Local player and speed are reset before the remote client takes over.
                releasePlayerAndReset();

                // connect to the new remote route
                routeInfo = route;
                Context ctx = getApplicationContext();
                remotePlayer = new DTRemotePlaybackClient(ctx, route);
                remotePlayer.setStatusCallback(remoteStatusCallback);
                ComponentName component = route.getProvider().getComponentName();
                String className = component.getClassName();
                // A cast route is recognised by the suffix of its provider's class name.
                isCasting = className.endsWith(".CastMediaRouteProviderService") || className.endsWith(".CastMediaRoute2ProviderService_Persistent");
                if (isCasting) {
                    CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                    if (castDevice != null) {
                        // The keep-alive thread targets the cast device's address and service
                        // port.
                        antiDozeThread = new Thread(new AntiDozeRunnable(castDevice.getInetAddress(), castDevice.getServicePort()));
                        antiDozeThread.start();
                        String model = castDevice.getModelName();
                        if (!TextUtils.isEmpty(model)) {
                            b = new Bundle();
                            b.putString("model", model);
                        }
                        App.logEventWithParams(ctx, "dt_route_cast", b);
                    } else {
                        Log.e(TAG, "null CastDevice");
                    }
                } else if (component.equals(new ComponentName(ctx, AirTunesProvider.class))) {
                    Bundle routeExtras = route.getExtras();
                    if (routeExtras != null && routeExtras.containsKey("model")) {
                        b = new Bundle();
                        b.putString("model", routeExtras.getString("model"));
                    }
                    App.logEventWithParams(ctx, "dt_route_airplay", b);
                } else if (component.equals(new ComponentName(ctx, PlatinumProvider.class))) {
                    App.logEvent(ctx, "dt_route_dlna");
                }
                if (wifiLock == null) {
                    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    // A high-performance Wi-Fi lock without reference counting; updateAudioFocus
                    // takes it in active states.
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
                    wifiLock.setReferenceCounted(false);
                }
                // When playWhenReady is set, playback starts now. Otherwise a session is started
                // ahead of time only when remotePlayer.isSessionManagementSupported() is true.
                if (playWhenReady) {
                    if (currentItem != null) {
                        startRemotePlayback();
                    }
                } else if (remotePlayer.isSessionManagementSupported()) {
                    startCastSession();
                }
            }
        }
    }

    public final void setMetadata(MediaMetadataCompat metadata) {
        applyMetadata(metadata, true);
    }

    /**
     * Sets the session metadata under the lock and logs a NoSuchMethodError from the session.
     * notifyWidget is false for the artwork-only update path.
     */
    public final void applyMetadata(MediaMetadataCompat metadata, boolean notifyWidget) {
        synchronized (lock) {
            try {
                mediaSession.setMetadata(metadata);
            } catch (NoSuchMethodError e) {
                Log.e(TAG, "error calling setMetadata", e);
            }
        }
        if (notifyWidget) {
            BaseWidgetProvider.UpdateInfo ui = new BaseWidgetProvider.UpdateInfo(metadata);
            workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGET, ui));
        }
    }

    public final void updatePlaybackState() {
        synchronized (lock) {
            setSessionPlaybackState(buildPlaybackState());
        }
    }

    /**
     * Sets the session state under the lock; the widget info, with the queue's repeat and shuffle
     * modes or nulls, is handed to the worker.
     */
    public final void setSessionPlaybackState(PlaybackStateCompat state) {
        Integer repeatMode;
        Boolean shuffleMode;
        synchronized (lock) {
            mediaSession.setPlaybackState(state);
            if (playQueue != null) {
                repeatMode = playQueue.getRepeatMode();
                shuffleMode = playQueue.isShuffleEnabled();
            } else {
                repeatMode = null;
                shuffleMode = null;
            }
        }
        BaseWidgetProvider.UpdateInfo ui = new BaseWidgetProvider.UpdateInfo(state, repeatMode, shuffleMode);
        workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGET, ui));
    }

    /**
     * Replaces whatever follows index 0 with the new item's source; a request for the same item is
     * logged.
     */
    public final void setNextItemInternal(ItemHolder itemHolder, Pair<Uri, Map<String, String>> uriPair) {
        Context ctx = getApplicationContext();
        synchronized (lock) {
            if (nextItem == null || nextItem.item != itemHolder.item) {
                nextItem = itemHolder;
                MediaSource source = buildMediaSource(ctx, nextItem.item, uriPair);
                while (concatenatedSource.getSize() > 1) {
                    concatenatedSource.removeMediaSource(1);
                }
                concatenatedSource.addMediaSource(source);
                return;
            }
            Log.e(TAG, "setNextItem: already set");
        }
    }

    /**
     * The position is saved before the swap, so it goes to the finished item. Removing index 0
     * leaves the new current item's source alone at index 0. The scrobbler gets playState as the
     * old state, so only the metachanged broadcast goes out.
     */
    public final void commitNextItem() {
        synchronized (lock) {
            savePlayPosition();
            currentItem = nextItem;
            nextItem = null;
            while (concatenatedSource.getSize() > 1) {
                concatenatedSource.removeMediaSource(0);
            }
            updateMediaSessionArtwork();
            updatePlaybackState();
            sendPlaybackBroadcast(playState);
        }
    }

    /**
     * Installs a queue or clears it. The old queue's listener is detached and the new one attaches
     * to mainHandler. The player is released in every case; a non-null queue then loads its
     * current item, while null clears the metadata and sets None.
     */
    public final void setPlayQueueInternal(PlayQueue queue, Boolean playWhenReadyValue, boolean isContentVisuallyContiguous) {
        long start = System.currentTimeMillis();
        synchronized (lock) {
            long lockTime = System.currentTimeMillis() - start;
            if (lockTime > 5) {
                Log.i(TAG, "setPlayQueue lockTime=" + lockTime + "ms");
            }
            start = System.currentTimeMillis();
            if (playState == PlayState.Playing) {
                savePlayPosition();
            }
            PlayQueue oldQueue = playQueue;
            if (oldQueue != null) {
                oldQueue.setListener(null, null);
            }
            playQueue = queue;
            if (playQueue != null) {
                playQueue.attach(getApplicationContext());
                playQueue.setListener(mainHandler, queueListener);
                if (oldQueue != null) {
                    // Repeat carries over only when both queues support it, the old one was
                    // changed from its default and the new one is at its default.
                    if (playQueue.isRepeatSupported() && oldQueue.isRepeatSupported() && !oldQueue.hasDefaultRepeatMode() && playQueue.hasDefaultRepeatMode()) {
                        playQueue.setRepeatMode(oldQueue.getRepeatMode());
                    }
                    // Shuffle carries over with the remember-shuffle setting when both support it
                    // and the new queue is at its default.
                    if (SettingsUtils.isRememberShuffle(getApplicationContext()) && playQueue.isShuffleSupported() && oldQueue.isShuffleSupported() && playQueue.hasDefaultShuffle()) {
                        playQueue.setShuffleEnabled(oldQueue.isShuffleEnabled());
                    }
                }
            }
            releasePlayerAndReset();
            mediaSession.sendSessionEvent("PlayQueueChanged", null);
            if (isContentVisuallyContiguous) {
                scheduleQueueSave();
            }
            if (playQueue != null) {
                // Null keeps the previous play intent.
                if (playWhenReadyValue != null) {
                    playWhenReady = playWhenReadyValue;
                }
                scheduleCurrentItemLoad();
            } else {
                if (remotePlayer != null && remotePlayer.hasSession()) {
                    remotePlayer.stop(null, new DTRemotePlaybackClient.SessionActionCallback() {
                        @Override
                        public void onResult(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus) {
                            Log.i(TAG, "stop onResult: sessionStatus=" + sessionStatus);
                        }
                    });
                }
                setMetadata(null);
                setPlayState(PlayState.None);
            }
            long execTime = System.currentTimeMillis() - start;
            if (execTime > 5) {
                Log.i(TAG, "setPlayQueue took " + execTime + "ms");
            }
        }
    }

    public void setPlayQueue(PlayQueue queue, boolean playWhenReadyValue) {
        setPlayQueueInternal(queue, playWhenReadyValue, true);
    }

    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Transport handling shared by the media session, controlReceiver, the focus code and
     * noisyReceiver.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Time of the last handled play/pause press, used for double-press detection.
         */
        public long lastMediaButtonTime = 0L;

        public MediaSessionCallback() {
        }

        /**
         * More than 5 s into a Ready, Paused or Playing item, previous restarts it (for example at
         * 7 s); otherwise it moves to the previous item.
         */
        @Override
        public void onSkipToPrevious() {
            Log.i(TAG, "onSkipToPrevious");
            synchronized (lock) {
                if (playQueue != null) {
                    if (!playQueue.hasPrevious()) {
                        return;
                    }
                    switch (playState) {
                        case Ready:
                        case Paused:
                        case Playing: {
                            if (getCurrentPosition() > 5000L) {
                                if (remotePlayer != null) {
                                    onSeekTo(0L);
                                } else {
                                    // A paused local player gets playPending, so STATE_READY
                                    // starts playback after the seek.
                                    if (!playWhenReady) {
                                        playPending = true;
                                    }
                                    exoPlayer.seekTo(0L);
                                }
                                break;
                            }
                            playQueue.previous();
                            break;
                        }
                        default: {
                            playQueue.previous();
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            Log.i(TAG, "onSkipToQueueItem: " + id);
        }

        /**
         * Stop is handled as pause, so the queue and position stay.
         */
        @Override
        public void onStop() {
            Log.i(TAG, "onStop: pausing...");
            onPause();
        }

        public void togglePlayPause() {
            if (isPlayingNow()) {
                onPause();
                return;
            }
            onPlay();
        }

        /**
         * Clamps backward seeks at 0 and ignores forward seeks past the duration. At 5 s, Replay10
         * seeks to 0; at 40 s of a 60 s item, Forward30 does nothing.
         */
        public final void seekRelative(long milliseconds) {
            synchronized (lock) {
                long position = getCurrentPosition() + milliseconds;
                if (position < 0L) {
                    position = 0L;
                } else if (position > getDuration()) {
                    return;
                }
                onSeekTo(position);
            }
        }

        public void toggleFavorite(ResultReceiver cb) {
            synchronized (lock) {
                if (currentItem != null) {
                    RatingCompat rating = currentItem.item.getMetadata().getRating("android.media.metadata.USER_RATING");
                    if (rating == null) {
                        Log.i(TAG, "onToggleFavorite: null rating");
                        return;
                    }
                    // Heart ratings flip; 5-star ratings toggle between 5 stars and unrated; other
                    // styles are only logged.
                    switch (rating.getRatingStyle()) {
                        case RatingCompat.RATING_HEART: {
                            onSetRating(RatingCompat.newHeartRating(!rating.hasHeart()));
                            break;
                        }
                        case RatingCompat.RATING_5_STARS: {
                            // favorite toggles between 5 stars and unrated
                            onSetRating(rating.isRated() && rating.getStarRating() == 5.0f ? RatingCompat.newUnratedRating(5) : RatingCompat.newStarRating(5, 5.0f));
                            break;
                        }
                        default: {
                            Log.i(TAG, "onToggleFavorite: unsupported rating=" + rating);
                        }
                    }
                    return;
                }
                Log.i(TAG, "onToggleFavorite: current item is null");
            }
        }

        public void toggleRepeat(ResultReceiver cb) {
            synchronized (lock) {
                if (playQueue != null && playQueue.isRepeatSupported()) {
                    int value = playQueue.getRepeatMode();
                    // Cycles 0 to 2, 2 to 1 and 1 to 0, with 3 treated like 2. cb receives the
                    // resulting mode.
                    switch (value) {
                        case 0:
                            value = 2;
                            break;
                        case 1:
                            value = 0;
                            break;
                        case 2:
                        case 3:
                            value = 1;
                            break;
                        default:
                            Log.i(TAG, "unhandled repeat mode: " + value);
                    }
                    onSetRepeatMode(value);
                    if (cb != null) {
                        Bundle b = new Bundle();
                        b.putInt("repeat_mode", value);
                        cb.send(0, b);
                    }
                }
            }
        }

        public void toggleShuffle(ResultReceiver cb) {
            synchronized (lock) {
                if (playQueue != null && playQueue.isShuffleSupported()) {
                    boolean oldValue = playQueue.isShuffleEnabled();
                    // Flips shuffle through onSetShuffleMode; cb receives the new flag.
                    onSetShuffleMode(oldValue ? 0 : 1);
                    if (cb != null) {
                        Bundle b = new Bundle();
                        b.putBoolean("flag", !oldValue);
                        cb.send(0, b);
                    }
                }
            }
        }

        /**
         * Persists the setting and applies it to the live player; without a player nothing
         * changes.
         */
        public void toggleSkipSilence(ResultReceiver cb) {
            Context ctx = getApplicationContext();
            synchronized (lock) {
                if (exoPlayer != null) {
                    boolean newValue = !SettingsUtils.isSkipSilence(ctx);
                    SettingsUtils.setSkipSilence(ctx, newValue);
                    exoPlayer.setSkipSilenceEnabled(newValue);
                    if (cb != null) {
                        Bundle b = new Bundle();
                        b.putBoolean("SkipSilence", newValue);
                        cb.send(0, b);
                    }
                }
            }
        }

        /**
         * Seeks only once the remote item id is known. On error, the pending seek is dropped and
         * the state republished. On success, the clock is rebased on the reported position: it
         * keeps running for state 1 and is frozen at now otherwise.
         */
        public final void seekRemote(long pos) {
            synchronized (lock) {
                if (currentRemoteItemId != null) {
                    remotePlayer.seek(currentRemoteItemId, pos, null, new DTRemotePlaybackClient.ItemActionCallback() {
                        @Override
                        public void onError(String error, int code, Bundle data) {
                            Log.e(TAG, "SEEK onError: code=" + code + ", error=" + error);
                            synchronized (lock) {
                                seekPosition = -1;
                                updatePlaybackState();
                            }
                        }

                        @Override
                        public void onResult(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                            Log.i(TAG, "SEEK onResult itemId=" + itemId + ", itemStatus=" + itemStatus);
                            synchronized (lock) {
                                long now = System.currentTimeMillis();
                                playStartTime = now - itemStatus.getContentPosition();
                                if (itemStatus.getPlaybackState() == 1) {
                                    pauseTime = -1;
                                } else {
                                    pauseTime = now;
                                }
                                seekPosition = -1;
                            }
                        }
                    });
                }
            }
        }

        /**
         * Custom commands from controllers; results go back through cb with result code 0.
         */
        @Override
        public void onCommand(String action, Bundle extras, ResultReceiver cb) {
            Context ctx = getApplicationContext();
            Log.i(TAG, "onCommand: " + action);
            if ("GetBinder".equals(action)) {
                if (cb != null) {
                    Bundle b = new Bundle();
                    BundleCompat.putBinder(b, "Binder", binder);
                    cb.send(0, b);
                }
            } else if ("ToggleShuffle".equals(action)) {
                toggleShuffle(cb);
            } else if ("ToggleRepeat".equals(action)) {
                toggleRepeat(cb);
            } else if ("ToggleFavorite".equals(action)) {
                toggleFavorite(cb);
            } else if ("ToggleSkipSilence".equals(action)) {
                toggleSkipSilence(cb);
            } else if ("Replay10".equals(action)) {
                seekRelative(-10000L);
            } else if ("Forward30".equals(action)) {
                seekRelative(30000L);
            } else if ("SetSpeed".equals(action)) {
                float speed = extras.getFloat("Speed", 1.0f);
                // Accepts speeds from 0.5 to 2.0; anything outside is logged and ignored.
                if (speed < 0.5f || speed > 2.0f) {
                    Log.i(TAG, "onCommand(SetSpeed): " + speed + " not supported");
                    return;
                }
                synchronized (lock) {
                    if (exoPlayer == null) {
                        return;
                    }
                    // Needs a local player, and an unchanged speed does nothing. The new speed is
                    // applied at once and saved 2 s later.
                    if (currentItem.speed == speed) {
                        return;
                    }
                    currentItem.speed = speed;
                    applyPlayerSettings();
                    workerHandler.removeMessages(WORK_SAVE_SPEED);
                    workerHandler.sendMessageDelayed(workerHandler.obtainMessage(WORK_SAVE_SPEED, new Pair<>(currentItem.item, Float.valueOf(speed))), 2000L);
                }
            } else if ("SetSleepTimer".equals(action)) {
                int minutes = extras.getInt("Minutes");
                if (minutes <= 0) {
                    Log.e(TAG, "onCommand(SetSleepTimer): invalid minutes=" + minutes);
                    return;
                }
                Calendar calendar = Calendar.getInstance();
                // The alarm runs on the elapsed-realtime clock, while the notification shows the
                // wall-clock end. 90 minutes set at 23:00 ends at 00:30 the next day, so the date
                // is added.
                long delayMillis = minutes * 60000;
                ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis,
                        PendingIntent.getService(ctx, 0, new Intent(ctx, AudioPlayerService.class).setAction(INTENT_ACTION_SLEEP_TIMER_EXPIRED), PendingIntent.FLAG_IMMUTABLE));
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(calendar.getTimeInMillis() + delayMillis);
                int formatFlags = DateUtils.FORMAT_SHOW_TIME;
                if (calendar.get(Calendar.DATE) != calendar2.get(Calendar.DATE)) {
                    formatFlags |= DateUtils.FORMAT_SHOW_DATE;
                }
                String timeStr = DateUtils.formatDateTime(ctx, calendar2.getTimeInMillis(), formatFlags);

                PendingIntent piCancel = PendingIntent.getService(ctx, 0, new Intent(ctx, AudioPlayerService.class).setAction(INTENT_ACTION_CANCEL_SLEEP_TIMER), PendingIntent.FLAG_IMMUTABLE);
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder sleepBuilder = new NotificationCompat.Builder(ctx, PLAYBACK_CHANNEL_ID);
                sleepBuilder.setVisibility(1).setSmallIcon(R.drawable.notify_sleep_timer)
                        .setContentTitle(ctx.getString(R.string.sleep_timer_set, timeStr))
                        .setContentText(ctx.getString(R.string.cancel_sleep_timer))
                        .setTicker(ctx.getString(R.string.sleep_timer))
                        .setContentIntent(piCancel).setAutoCancel(true).setShowWhen(false).setOngoing(true);
                // Tapping the notification sends the cancel action back to this service.
                nm.notify(SLEEP_TIMER_NOTIFICATION_ID, sleepBuilder.build());
                if (cb != null) {
                    Bundle b = new Bundle();
                    b.putString("TimeStr", timeStr);
                    cb.send(0, b);
                }
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.i(TAG, "onCustomAction: " + action);
            if ("Replay10".equals(action)) {
                seekRelative(-10000L);
            } else if ("Forward30".equals(action)) {
                seekRelative(30000L);
            } else if ("ToggleShuffle".equals(action)) {
                toggleShuffle(null);
            } else if ("ToggleFavorite".equals(action)) {
                toggleFavorite(null);
            } else if ("com.samsung.android.bt.AVRCP".equals(action) && extras != null) {
                if (extras.containsKey("repeat")) {
                    Log.i(TAG, "Samsung repeat=" + extras.getInt("repeat"));
                }
                if (extras.containsKey("shuffle")) {
                    Log.i(TAG, "Samsung shuffle=" + extras.getInt("shuffle"));
                }
            }
        }

        @Override
        public void onFastForward() {
            Log.i(TAG, "onFastForward: NOT IMPLEMENTED");
        }

        /**
         * Only key-down events are handled. Headset hook and play/pause toggle playback, while a
         * second press within 500 ms skips instead; other keys go to the default handling.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) {
                Log.e(TAG, "onMediaButtonEvent: no key event...");
                return false;
            }
            Log.i(TAG, "onMediaButtonEvent: " + keyEvent);
            int keyCode = keyEvent.getKeyCode();
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
            // a double press skips to the next item
            if (lastMediaButtonTime != 0L && System.currentTimeMillis() - lastMediaButtonTime < 500L) {
                onSkipToNext();
            } else {
                togglePlayPause();
            }
            // Updated after either branch, so each press within 500 ms of the previous one skips
            // again.
            lastMediaButtonTime = System.currentTimeMillis();
            return true;
        }

        @Override
        public void onPause() {
            Log.i(TAG, "onPause");
            synchronized (lock) {
                // A pause also drops a play pending on an item still loading.
                playPending = false;
                // Paused, Stopped and Error are left untouched.
                switch (playState) {
                    case None:
                    case Preparing:
                    case Buffering:
                    case Ready:
                    case Playing: {
                        // A remote pause is sent only when an item id is known; otherwise the play
                        // intent is just cleared.
                        if (remotePlayer != null) {
                            if (currentRemoteItemId != null) {
                                remotePlayer.pause(null, new DTRemotePlaybackClient.SessionActionCallback() {
                                    @Override
                                    public void onResult(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus) {
                                        Log.i(TAG, "PAUSE onResult: sessionStatus=" + sessionStatus);
                                    }
                                });
                            } else {
                                playWhenReady = false;
                            }
                        } else if (exoPlayer == null) {
                            playWhenReady = false;
                        } else {
                            // The player's state callback then moves the state to Paused.
                            exoPlayer.setPlayWhenReady(false);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onPlay() {
            Log.i(TAG, "onPlay mPlayState=" + playState);
            synchronized (lock) {
                // A remote route without an item starts one; with no local player the intent is
                // only recorded. With no queue at all, an automatic station start is queued.
                switch (playState) {
                    case None:
                    case Preparing:
                    case Buffering:
                    case Ready:
                    case Paused: {
                        if (remotePlayer != null) {
                            if (currentRemoteItemId != null) {
                                Log.i(TAG, "mRemotePlayer resume");
                                remotePlayer.resume(null, new DTRemotePlaybackClient.SessionActionCallback() {
                                    @Override
                                    public void onResult(Bundle sessionInfo, String sessionId, MediaSessionStatus sessionStatus) {
                                        Log.i(TAG, "RESUME onResult: sessionStatus=" + sessionStatus);
                                    }
                                });
                            } else {
                                playWhenReady = true;
                                if (currentItem != null) {
                                    startRemotePlayback();
                                }
                            }
                        } else if (exoPlayer == null) {
                            playWhenReady = true;
                        } else {
                            exoPlayer.setPlayWhenReady(true);
                        }
                        if (playQueue == null) {
                            workerHandler.sendEmptyMessage(WORK_AUTOLOAD_STATION);
                        }
                        break;
                    }
                    // Restarting from Stopped seeks to the saved position, or to 0.
                    case Stopped: {
                        if (remotePlayer != null) {
                            playWhenReady = true;
                            startRemotePlayback();
                        } else if (exoPlayer == null) {
                            playWhenReady = true;
                        } else {
                            long startPosition = seekPosition != -1 ? seekPosition : 0L;
                            exoPlayer.seekTo((int) startPosition);
                            seekPosition = -1;
                        }
                        break;
                    }
                    // From Error, the current item is loaded again and starts once ready.
                    case Error: {
                        playPending = true;
                        scheduleCurrentItemLoad();
                        break;
                    }
                }
            }
        }

        /**
         * Media-id and search resolution query the media store, so they run on the worker.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.i(TAG, "onPlayFromMediaId: " + mediaId + ", extras=" + extras);
            workerHandler.sendMessage(workerHandler.obtainMessage(WORK_PLAY_FROM_MEDIA_ID, mediaId));
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.i(TAG, "onPlayFromSearch: " + params);
            workerHandler.sendMessage(workerHandler.obtainMessage(WORK_PLAY_FROM_SEARCH, params));
        }

        @Override
        public void onRewind() {
            Log.i(TAG, "onRewind: NOT IMPLEMENTED");
        }

        @Override
        public void onSeekTo(long pos) {
            Log.i(TAG, "onSeekTo: " + pos);
            synchronized (lock) {
                // seekPosition is set before publishing, so clients see the target at once.
                // Stopped keeps it for onPlay; a local seek clears it right away, a remote one
                // when the result arrives.
                seekPosition = pos;
                updatePlaybackState();
                if (playState != PlayState.Stopped) {
                    if (remotePlayer != null) {
                        seekRemote(pos);
                    } else if (exoPlayer != null) {
                        exoPlayer.seekTo((int) pos);
                        seekPosition = -1;
                    }
                }
            }
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            Log.i(TAG, "onSetRating: " + rating);
            synchronized (lock) {
                // The rating is applied on the worker; a pending one is replaced.
                if (currentItem == null) {
                    Log.i(TAG, "onSetRating: current item is null");
                } else {
                    Pair<ItemHolder, RatingCompat> pair = new Pair<>(currentItem, rating);
                    workerHandler.removeMessages(WORK_SET_RATING);
                    workerHandler.sendMessage(workerHandler.obtainMessage(WORK_SET_RATING, pair));
                }
            }
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            Log.i(TAG, "onSetRepeatMode: " + repeatMode);
            if (playQueue != null && playQueue.isRepeatSupported()) {
                // Mode 3 is stored as 2; the player repeats by itself only for mode 1.
                if (repeatMode == 3) {
                    repeatMode = 2;
                }
                playQueue.setRepeatMode(repeatMode);
                mediaSession.setRepeatMode(repeatMode);
                if (exoPlayer != null) {
                    exoPlayer.setRepeatMode(repeatMode != 1 ? 0 : 1);
                }
                BaseWidgetProvider.UpdateInfo uInfo = new BaseWidgetProvider.UpdateInfo(Integer.valueOf(repeatMode));
                workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGET, uInfo));
            }
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            Log.i(TAG, "onSetShuffleMode: " + shuffleMode);
            if (playQueue != null && playQueue.isShuffleSupported()) {
                // Modes 1 and 2 both mean shuffle on.
                boolean shuffleOn = shuffleMode == 1 || shuffleMode == 2;
                playQueue.setShuffleEnabled(shuffleOn);
                mediaSession.setShuffleMode(shuffleOn ? 1 : 0);
                updatePlaybackState();
                BaseWidgetProvider.UpdateInfo uInfo = new BaseWidgetProvider.UpdateInfo(Boolean.valueOf(shuffleOn));
                workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGET, uInfo));
            }
        }

        @Override
        public void onSkipToNext() {
            Log.i(TAG, "onSkipToNext");
            synchronized (lock) {
                if (playQueue != null) {
                    if (!playQueue.hasNext()) {
                        return;
                    }
                    // Does nothing without a next item.
                    playQueue.next();
                }
            }
        }
    }

    /**
     * Internal states that buildPlaybackState maps to session states.
     */
    public enum PlayState {
        None,
        Preparing,
        Buffering,
        Ready,
        Paused,
        Playing,
        Stopped,
        Error
    }

    /**
     * Code and text passed to the session's error message.
     */
    public static class PlayStateError {
        public int code;
        public String description;

        public PlayStateError(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }

    // serves the current item and its artwork to remote players
    public class MediaServer extends NanoHTTPD {
        /**
         * Started by loadRemoteItem on the first free port from 8080.
         */
        public MediaServer(int port) {
            super(port);
        }

        /**
         * Serves the current item for any path starting with /media, as a local file or a proxied
         * HTTP stream, and its artwork for /artwork from a local path. Everything else gets 404.
         */
        @Override
        public Response serve(IHTTPSession session) {
            Map<String, String> headers = session.getHeaders();
            String url = session.getUri();
            if (url.startsWith("/media")) {
                MediaItem item;
                synchronized (lock) {
                    item = currentItem.item;
                }
                Pair<Uri, Map<String, String>> pair = item.getLocalUri();
                if (pair == null) {
                    pair = item.fetchRemoteUri();
                }
                String mimeType = item.getMimeType();
                if (pair != null) {
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    String scheme = pair.first.getScheme();
                    if ("file".equals(scheme)) {
                        return serveFile(headers, new File(pair.first.getPath()), mimeType);
                    }
                    if (scheme.startsWith("http")) {
                        return serveRemoteUri(headers, pair, mimeType);
                    }
                }
            } else if (url.startsWith("/artwork")) {
                MediaMetadataCompat meta;
                synchronized (lock) {
                    meta = currentItem.item.getMetadata();
                }
                String artwork = meta.getString("android.media.metadata.ART_URI");
                if (TextUtils.isEmpty(artwork)) {
                    artwork = meta.getString("android.media.metadata.ALBUM_ART_URI");
                }
                if (!TextUtils.isEmpty(artwork)) {
                    String prefix = NGMediaStore.fileUri;
                    String path;
                    if (artwork.startsWith(prefix)) {
                        path = artwork.substring(prefix.length());
                    } else if (artwork.startsWith("file://")) {
                        path = artwork.substring(7);
                    } else {
                        path = null;
                    }
                    if (path != null) {
                        return serveFile(headers, new File(path), "image/jpeg");
                    }
                }
            }
            return notFoundResponse();
        }

        /**
         * Adds DLNA streaming headers whose profile depends on a client type read from the request
         * headers. The checks run in order; the first match gives 1 to 4, else 0.
         */
        public final void addDlnaHeaders(Response res, Map<String, String> headers, String mimeType) {
            String server = headers.get("server");
            String userAgent = headers.get("user-agent");
            String clientInfo = headers.get("x-av-client-info");
            String friendlyName = headers.get("friendlyname.dlna.org");
            int clientType = userAgent != null && (userAgent.indexOf("XBox") != -1 || userAgent.indexOf("Xenon") != -1)
                    || server != null && server.indexOf("Xbox") != -1 ? 1
                    : friendlyName != null && friendlyName.indexOf("XBOX-ONE") != -1 ? 2
                    : userAgent != null && userAgent.indexOf("Sonos") != -1 ? 3
                    : userAgent != null && userAgent.indexOf("PLAYSTATION 3") != -1 || clientInfo != null && clientInfo.indexOf("PLAYSTATION 3") != -1
                    ? 4 : 0;
            res.addHeader("transferMode.dlna.org", "Streaming");
            res.addHeader("contentFeatures.dlna.org", PlatinumProvider.getDlnaProfile(clientType, mimeType));
        }

        /**
         * Responses advertise byte ranges.
         */
        public final Response newStreamResponse(Response.Status status, String mimeType, InputStream data) {
            Response r = new Response(status, mimeType, data);
            r.addHeader("Accept-Ranges", "bytes");
            return r;
        }

        public final Response newTextResponse(Response.Status status, String mimeType, String txt) {
            Response r = new Response(status, mimeType, txt);
            r.addHeader("Accept-Ranges", "bytes");
            return r;
        }

        public final Response forbiddenResponse(String description) {
            return newTextResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + description);
        }

        public final Response notFoundResponse() {
            return newTextResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
        }

        /**
         * Serves a file with an ETag and a single byte range. For a 1000-byte file,
         * "bytes=100-199" gives 206 with Content-Length 100 and Content-Range bytes 100-199/1000.
         * "bytes=100-" sets startFrom before the empty end fails to parse, so it ends at 999. A
         * start at or past the length gets 416.
         */
        public final Response serveFile(Map<String, String> headers, File file, String mime) {
            Response res;
            try {
                // The ETag changes when the path, modification time or length changes.
                String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
                // support (simple) skipping
                long startFrom = 0;
                long endAt = -1;
                String range = headers.get("range");
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            // A suffix range such as "bytes=-500" has its minus at index 0, so it
                            // is served from byte 0.
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                final long fileLen = file.length();
                if (range != null && startFrom >= 0) {
                    if (startFrom >= fileLen) {
                        res = newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        res.addHeader("ETag", etag);
                    } else {
                        if (endAt < 0) {
                            endAt = fileLen - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        if (newLen < 0) {
                            newLen = 0;
                        }
                        final long dataLen = newLen;

                        // available() reports the range length instead of what remains in the
                        // file.
                        class RangeFileInputStream extends FileInputStream {
                            public RangeFileInputStream(File file) throws FileNotFoundException {
                                super(file);
                            }

                            @Override
                            public int available() {
                                return (int) dataLen;
                            }
                        }

                        FileInputStream fis = new RangeFileInputStream(file);
                        fis.skip(startFrom);
                        res = newStreamResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
                        res.addHeader("Content-Length", "" + dataLen);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        res.addHeader("ETag", etag);
                        addDlnaHeaders(res, headers, mime);
                    }
                } else if (etag.equals(headers.get("if-none-match"))) {
                    res = newTextResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    res = newStreamResponse(Response.Status.OK, mime, new FileInputStream(file));
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                    addDlnaHeaders(res, headers, mime);
                }
            } catch (IOException ioe) {
                res = forbiddenResponse("Reading file failed.");
            }
            return res;
        }

        /**
         * Proxies an HTTP URI. It forwards Range and If-None-Match plus the item's own headers,
         * relays the status, the body and four headers, and disconnects once the body is sent;
         * failures return 404.
         */
        public final Response serveRemoteUri(Map<String, String> headers, Pair<Uri, Map<String, String>> pair, String mime) {
            HttpURLConnection conn = null;
            try {
                String url = pair.first.toString();
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                conn = connection;
                for (String header : headers.keySet()) {
                    if (header.equalsIgnoreCase("Range") || header.equalsIgnoreCase("If-None-Match")) {
                        connection.setRequestProperty(header, headers.get(header));
                    }
                }
                if (pair.second != null) {
                    for (String key : pair.second.keySet()) {
                        connection.setRequestProperty(key, pair.second.get(key));
                    }
                }
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                int statusCode = connection.getResponseCode();
                final String statusMsg = connection.getResponseMessage();
                Response.IStatus status = new Response.IStatus() {
                    @Override
                    public int getRequestStatus() {
                        return statusCode;
                    }

                    @Override
                    public String getDescription() {
                        return statusMsg;
                    }
                };
                // A missing or non-numeric Content-Length throws here and ends in the 404 path.
                final int contentLength = Integer.valueOf(connection.getHeaderField("Content-Length"));
                // Non-2xx responses relay the error body instead.
                final InputStream inputStream = statusCode / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                class ContentLengthInputStream extends FilterInputStream {
                    public ContentLengthInputStream(InputStream is) {
                        super(is);
                    }

                    @Override
                    public int available() {
                        return contentLength;
                    }
                }
                ContentLengthInputStream cis = new ContentLengthInputStream(inputStream);
                // Closing in send's finally ties the upstream connection's lifetime to this
                // response.
                class MyResponse extends Response {
                    public MyResponse(IStatus status, String mimeType, InputStream data) {
                        super(status, mimeType, data);
                    }

                    @Override
                    public void send(OutputStream outputStream) {
                        try {
                            super.send(outputStream);
                        } finally {
                            MiscUtils.closeQuietly(inputStream);
                            connection.disconnect();
                        }
                    }
                }
                Response res = new MyResponse(status, mime, cis);
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    String header = entry.getKey();
                    if (TextUtils.isEmpty(header)) {
                        continue;
                    }
                    // Only the length, type, range and ETag headers are relayed, with the first
                    // value of each.
                    if (header.equalsIgnoreCase("Content-Length") ||
                            header.equalsIgnoreCase("Content-Type") ||
                            header.equalsIgnoreCase("Content-Range") ||
                            header.equalsIgnoreCase("ETag")) {
                        res.addHeader(header, entry.getValue().get(0));
                    }
                }
                return res;
            } catch (Exception error) {
                Log.e(TAG, "serveUri error", error);
                if (conn != null) {
                    conn.disconnect();
                }
                return notFoundResponse();
            }
        }
    }

    /**
     * Snapshot of one queue item with its speed and saved position. Identity comparison with
     * currentItem tells stale results apart.
     */
    public static class ItemHolder {
        public MediaItem item;
        public float speed;
        public long playPosition;

        public ItemHolder() {
        }
    }

    public class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Computed at construction, so connectivityManager must be set first, as onCreate does.
         */
        public boolean hasNetwork = hasValidNetwork();

        public final boolean hasValidNetwork() {
            for (Network net : connectivityManager.getAllNetworks()) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Browser clients are told to reload the root only when validity flips.
         */
        public final void checkNetworkChanged() {
            boolean valid = hasValidNetwork();
            if (hasNetwork != valid) {
                hasNetwork = valid;
                AudioPlayerService.this.notifyChildrenChanged("__ROOT__");
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            super.onCapabilitiesChanged(network, caps);
            checkNetworkChanged();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            checkNetworkChanged();
        }
    }

    // keeps sending UDP packets to the cast device while casting
    public static class AntiDozeRunnable implements Runnable {
        public InetAddress address;
        public int port;

        /**
         * Ports below 1 fall back to 8009.
         */
        public AntiDozeRunnable(InetAddress address, int port) {
            this.address = address;
            this.port = port;
            if (port < 1) {
                this.port = 8009;
            }
        }

        @Override
        public void run() {
            DatagramSocket socket;
            InetSocketAddress socketAddress;
            try {
                socket = new DatagramSocket();
                socketAddress = new InetSocketAddress(address, port);
            } catch (Exception error) {
                Log.e(TAG, "socket error", error);
                return;
            }
            byte[] data = "KEEP-ALIVE".getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setSocketAddress(socketAddress);
            Thread thread = Thread.currentThread();
            // Sends a packet, then sleeps 8 ms, until interrupted. An interrupt during the sleep
            // sets the flag again, so the loop ends.
            while (!thread.isInterrupted()) {
                try {
                    socket.send(packet);
                } catch (Exception error) {
                    Log.e(TAG, "send error", error);
                }
                try {
                    Thread.sleep(8L);
                } catch (InterruptedException exc) {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Carries either a URI pair or an error to MSG_REMOTE_URI_RESULT.
     */
    public static class RemoteUriResult {
        public ItemHolder holder;
        public Pair<Uri, Map<String, String>> uriPair;
        public Exception error;

        public RemoteUriResult(ItemHolder holder, Pair<Uri, Map<String, String>> uriPair) {
            this(holder, uriPair, null);
        }

        public RemoteUriResult(ItemHolder holder, Pair<Uri, Map<String, String>> uriPair, Exception error) {
            this.holder = holder;
            this.uriPair = uriPair;
            this.error = error;
        }

        public RemoteUriResult(ItemHolder holder, Exception error) {
            this(holder, null, error);
        }
    }

    private static final String PLAYBACK_CHANNEL_ID = "playback";
    /**
     * Action strings used by notification buttons, alarms and other PendingIntents aimed at this
     * service, and matched in controlReceiver.
     */
    private static final String INTENT_ACTION_SHOW_PLAYER = "com.valreVel.cloudPlayer.PUI";
    private static final String INTENT_ACTION_SLEEP_TIMER_EXPIRED = "com.valreVel.player.sleep_timer_expired";
    private static final String INTENT_ACTION_CANCEL_SLEEP_TIMER = "com.valreVel.player.cancel_sleep_timer";
    /**
     * This action, the next one and INTENT_ACTION_REQUEST_UPDATE are the actions registered with
     * LocalBroadcastManager in onCreate.
     */
    private static final String INTENT_ACTION_STREAMING_CACHE_SIZE_CHANGED = "StreamingCacheSizeChanged";
    private static final String INTENT_ACTION_SUPER_SOUND_CONFIG_CHANGED = "SuperSoundConfigChanged";
    private static final String INTENT_ACTION_REQUEST_UPDATE = "com.valreVel.action.UPDATE_REQUEST";
    private static final String INTENT_ACTION_PAUSE = "com.valreVel.player.pause";
    private static final String INTENT_ACTION_CLEAR = "com.valreVel.player.clear";
    private static final String INTENT_ACTION_SHOW_PLAY_QUEUE = "com.valreVel.player.launch";
    private static final String INTENT_ACTION_TOGGLE_REPEAT = "com.valreVel.player.toggle_repeat";
    private static final String INTENT_ACTION_TOGGLE_SHUFFLE = "com.valreVel.player.toggle_shuffle";
    private static final String INTENT_ACTION_TOGGLE_FAVORITE = "com.valreVel.player.toggle_favorite";
    private static final String INTENT_ACTION_NEXT = "com.valreVel.player.next";
    private static final String INTENT_ACTION_PLAY = "com.valreVel.player.play";
    private static final String INTENT_ACTION_PREVIOUS = "com.valreVel.player.previous";
}
