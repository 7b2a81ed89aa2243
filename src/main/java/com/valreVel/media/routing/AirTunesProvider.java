/*
 * Discovers networked audio receivers through three mDNS paths: a ZeroConfBrowser, a JmDNS
 * listener registered with BonjourManager, and Android NSD. Each distinct service is kept under a
 * random UUID route id and published as a MediaRouter route. Selecting a route creates an
 * AirTunesRouteController, which plays items through an ExoPlayer whose CustomRenderer and
 * AirTunesAudioSink hand 16-bit 44.1 kHz PCM to an AirTunesHelper instead of a device output.
 * Connecting, pairing and authentication run one at a time on a single-thread executor, and a
 * connected RAOPClient waits in raopClients until a completed future moves it into the route's
 * controller. Discovery start, stop and NSD refresh are messages on a private HandlerThread, while
 * every discovered service is posted to getHandler() before serviceInfos changes.
 */
package com.valreVel.media.routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessingPipeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessorChain;
import androidx.media3.common.audio.ToInt16PcmAudioProcessor;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.audio.DTTrimmingAudioProcessor;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.dns.BonjourManager;
import com.valreVel.dns.ZeroConfBrowser;
import com.valreVel.media.DTMediaCodecUtil;
import com.valreVel.media.ManyMediaCodec;
import com.valreVel.media.ManyMediaSource;
import com.valreVel.media.RAOPClient;
import com.valreVel.media.RTSPClient;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.util.Log;
import com.valreVel.util.NetUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.StringUtils;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.nimbusds.srp6.SRP6Exception;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public final class AirTunesProvider extends BaseRouteProvider implements Handler.Callback {
    public static final String TAG = "AirTunesProvider";

    /**
     * Lets the static initializer add a MIME type without a checked exception; a malformed type
     * surfaces as an unchecked RuntimeException.
     */
    public static void addMimeType(IntentFilter intentFilter, String mimeType) {
        try {
            intentFilter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // this should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Control filters attached to every route in publishDescriptor; filled once in the static
     * block and never changed afterwards.
     */
    public static final ArrayList<IntentFilter> intentFilters;

    static {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        intentFilter.addAction("android.media.intent.action.PLAY");
        intentFilter.addAction("android.media.intent.action.SEEK");
        intentFilter.addAction("android.media.intent.action.GET_STATUS");
        intentFilter.addAction("android.media.intent.action.PAUSE");
        intentFilter.addAction("android.media.intent.action.RESUME");
        intentFilter.addAction("android.media.intent.action.STOP");
        intentFilter.addDataScheme("http");
        intentFilter.addDataScheme("https");
        intentFilter.addDataScheme("file");
        intentFilter.addDataScheme("content");
        addMimeType(intentFilter, "audio/*");

        intentFilters = new ArrayList<IntentFilter>();
        intentFilters.add(intentFilter);
    }

    @NonNull
    public static String getRouteId(MediaRouter.RouteInfo controller) {
        // Keeps only the part after the last colon, so "prefix:abc" gives "abc". An id with no
        // colon comes back whole, and so does one ending in a colon such as "abc:": there the
        // pre-incremented index equals the length, which fails the check.
        String id = controller.getId();
        int index = id.lastIndexOf(':');
        if (index != -1 && id.length() > ++index) {
            return id.substring(index);
        }
        return id;
    }

    /**
     * Controller for one selected route. It owns that route's ExoPlayer and AirTunesHelper, takes
     * RAOPClient connections handed over by the provider, and translates MediaRouter volume steps
     * and player states.
     */
    public final class AirTunesRouteController extends MyRouteController {
        /**
         * Route id used as the key into the provider's maps and in log lines from the callbacks.
         */
        public String routeId2 = null;

        /**
         * Built on the first loadItem and reused by later items; null before then and after
         * releaseResources.
         */
        public ExoPlayer player = null;
        /**
         * Created in loadItem only when its library is loaded; config updates reach it through
         * configReceiver.
         */
        public SuperSoundProcessor superSoundProcessor = null;
        public AirTunesHelper helper = null;

        public AirTunesRouteController(Context context, String routeId) {
            super(context, routeId);
            routeId2 = routeId;
            // The helper is given the provider's single-thread executor rather than an executor of
            // its own.
            helper = new AirTunesHelper(context, executor);
        }

        /**
         * Converts the helper's 0-100 volume to the route's 0-20 steps by integer division, so 37
         * becomes 7 and anything below 5 becomes 0.
         */
        public int getVolumeLevel() {
            return helper.getVolume(routeId2) / 5;
        }

        public void addClient(RAOPClient client) {
            // helper.addClient completes asynchronously and its callbacks run on the main thread.
            // Success republishes the descriptor, so the route's volume is read again from the
            // helper.
            Futures.addCallback(helper.addClient(routeId2, client), new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.debug(TAG, "add routeId=" + routeId2 + " success");
                    publishDescriptor();
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.exception(TAG, "add routeId=" + routeId2 + " failure", t);
                }
            }, TaskExecutors.MAIN_THREAD);
        }

        /**
         * Tears down everything this route holds; reached from both onRelease and onUnselect. The
         * controller and any client still parked in raopClients are removed from the provider
         * maps. A client with an audio connection is disconnected on the executor without waiting.
         * Then the player, the sound processor with its broadcast receiver, and the helper are
         * released in turn, and their fields are set to null.
         */
        public final void releaseResources() {
            // remove controller
            routeControllers.remove(routeId2);

            // maybe remove client
            final RAOPClient client = raopClients.remove(routeId2);
            if (client != null) {
                if (client.isAudioConnected()) {
                    executor.submit(new Callable<Void>() { // don't wait
                        @Override
                        public Void call() throws Exception {
                            client.disconnect();
                            return null;
                        }
                    });
                }
            }

            // release player
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }

            if (superSoundProcessor != null) {
                // The receiver is registered only when loadItem created a processor, so
                // unregistering sits under the same null check.
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AirTunesProvider.this.getContext());
                broadcastManager.unregisterReceiver(configReceiver);
                superSoundProcessor.reset();
                superSoundProcessor = null;
            }
            if (helper != null) {
                helper.stopAll();
                helper = null;
            }
        }

        @Override
        public void pausePlayback() {
            // Only clears playWhenReady; the player listener then sees READY without playWhenReady
            // and stops the helper's stream thread.
            player.setPlayWhenReady(false);
        }

        @Override
        public void onUpdateVolume(int delta) {
            // Adds the delta to the current step. onSetVolume clamps the result, so step 19 with a
            // delta of +3 ends at 20.
            final int volume = getVolumeLevel() + delta;

            onSetVolume(volume);
        }

        @Override
        public void onSetVolume(int volume) {
            // Clamps the request to 0..20 and scales it by 5: a request of 7 sends 35 to the
            // helper, -2 sends 0, and 25 sends 100.
            if (volume < 0) {
                volume = 0;
            } else if (volume > 20) {
                volume = 20; // volume "steps" are 5%, but AirPlay 0-100%
            }

            helper.setVolume(volume * 5);

            // Republishing lets MediaRouter read the new level back through getVolumeLevel.
            publishDescriptor();
        }

        @Override
        public void onRelease() {
            releaseResources();
        }

        @Override
        public void onUnselect() {
            releaseResources();
        }

        @Override
        public void loadItem(PlaylistItem item) {
            // Plays a new item on this route. The player is built once per controller; later items
            // stop the current playback and swap the media source on the same player.
            final Context context = AirTunesProvider.this.getContext();

            // The ENDED case posts pauseRunnable to this same handler. Removing it here stops a
            // delayed stop scheduled for the previous item from cutting off the new one.
            AirTunesProvider.this.getHandler().removeCallbacks(pauseRunnable);

            final ManyMediaSource source = new ManyMediaSource(context, MediaItem.fromUri(item.getUri()), item.getHeaders());
            helper.setMetadata(item.getMetadata());

            // A negative position means none was given, so the source starts at its default
            // position.
            long position = item.getPosition();

            if (player == null) {
                // The processor and its config receiver are set up together. releaseResources
                // undoes both under the same null check.
                if (superSoundProcessor == null && SuperSoundProcessor.isLoaded()) {
                    superSoundProcessor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(context));
                    final IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("SuperSoundConfigChanged");
                    LocalBroadcastManager.getInstance(context).registerReceiver(configReceiver, intentFilter);
                }
                // The factory reroutes decoding and output. Codec adapters come from
                // ManyMediaCodec at 44100 Hz, and audio is written to an AirTunesAudioSink bound
                // to this controller's helper instead of a device sink.
                final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
                    @Override
                    protected MediaCodecAdapter.Factory getCodecAdapterFactory() {
                        return new ManyMediaCodec.Factory(44100);
                    }

                    @NonNull
                    @Override
                    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                        return new AirTunesAudioSink(helper);
                    }

                    @Override
                    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
                        // Only CustomRenderer is added, so this sink is the sole audio output, and
                        // CustomRenderer can cast it to forward position resets and stream
                        // changes.
                        out.add(new CustomRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink));
                    }
                };

                renderersFactory.setMediaCodecSelector(DTMediaCodecUtil::getDecoderInfos);

                player = new ExoPlayer.Builder(context, renderersFactory)
                        .setTrackSelector(new DefaultTrackSelector(context))
                        .build();

                player.addListener(playerListener);

                // Playback starts as soon as the first item is ready. Later items keep whatever
                // playWhenReady state is current, because the reuse path never sets it.
                player.setPlayWhenReady(true);
            } else {
                // Stopping the reused player discards the previous item, leaving it idle before
                // the new source is set.
                player.stop();
            }

            if (position >= 0) {
                player.setMediaSource(source, position);
            } else {
                player.setMediaSource(source);
            }
            // prepare is needed every time, because the player is either newly built or just
            // stopped and therefore idle.
            player.prepare();
        }

        @Override
        public void startPlayback() {
            player.setPlayWhenReady(true);
        }

        @Override
        public void stopPlayback() {
        }

        @Override
        public boolean seekTo(PlaylistItem item, long position) {
            // Returns false for an unseekable item so the caller knows the seek did not happen;
            // otherwise the position goes straight to ExoPlayer.
            if (!player.isCurrentMediaItemSeekable()) return false;
            player.seekTo(position);
            return true;
        }

        @Override
        public void updateItem(PlaylistItem item) {
            // Maps ExoPlayer states to MediaItemStatus. IDLE becomes ERROR if the player holds an
            // error and PENDING otherwise. READY becomes PLAYING or PAUSED depending on
            // playWhenReady. The current position is copied in every case, including unhandled
            // states.
            switch (player.getPlaybackState()) {
                case Player.STATE_IDLE:
                    item.setState(player.getPlayerError() != null ? MediaItemStatus.PLAYBACK_STATE_ERROR : MediaItemStatus.PLAYBACK_STATE_PENDING);
                    break;
                case Player.STATE_BUFFERING:
                    item.setState(MediaItemStatus.PLAYBACK_STATE_BUFFERING);
                    break;
                case Player.STATE_READY:
                    item.setState(player.getPlayWhenReady() ? MediaItemStatus.PLAYBACK_STATE_PLAYING : MediaItemStatus.PLAYBACK_STATE_PAUSED);
                    break;
                case Player.STATE_ENDED:
                    item.setState(MediaItemStatus.PLAYBACK_STATE_FINISHED);
                    break;
                default:
                    Log.debug(TAG, "getStatus unhandled playbackState=" + getStateName(player.getPlaybackState()));
                    break;
            }
            item.setPosition(player.getCurrentPosition());
        }

        /**
         * Used only to make state codes readable in log lines.
         */
        public final String getStateName(int state) {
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

        /**
         * Runs 2100 ms after the player reaches ENDED and stops the helper's stream with
         * stopStreamThreadWith(false), unless a new loadItem removes it first.
         */
        public Runnable pauseRunnable = new Runnable() {
            @Override
            public void run() {
                helper.stopStreamThreadWith(false);
            }
        };

        /**
         * Both callbacks funnel into updatePlaybackState, so the helper's stream thread follows
         * the combination of playWhenReady and playback state.
         */
        public final Player.Listener playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                updatePlaybackState(player.getPlayWhenReady(), playbackState);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                updatePlaybackState(playWhenReady, player.getPlaybackState());
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.exception(TAG, "onPlayerError", error);
            }

            // READY with playWhenReady starts the helper's stream thread, and READY without it
            // stops the thread. ENDED only schedules pauseRunnable, so a loadItem within 2100 ms
            // cancels that stop. BUFFERING and IDLE leave the thread alone. Every change ends with
            // updateStatus.
            public void updatePlaybackState(boolean playWhenReady, int playbackState) {
                Log.debug(TAG, "onPlaybackStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + getStateName(playbackState));
                switch (playbackState) {
                    case Player.STATE_READY:
                        if (playWhenReady) {
                            helper.startStreamThread();
                        } else {
                            helper.stopStreamThread();
                        }
                        break;
                    case Player.STATE_ENDED:
                        AirTunesProvider.this.getHandler().postDelayed(pauseRunnable, 2100);
                        break;
                }
                updateStatus();
            }
        };

        /**
         * Reloads the sound config from settings when the local broadcast arrives and hands it to
         * the processor as pending. Once the processor is gone, broadcasts are ignored.
         */
        public BroadcastReceiver configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && "SuperSoundConfigChanged".equals(intent.getAction())) {
                    if (superSoundProcessor != null) {
                        final SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                        superSoundProcessor.setPendingConfig(config);
                    }
                }
            }
        };
    }

    /**
     * Cached pairing identity, filled lazily by getOrCreatePairInfo.
     */
    public RTSPClient.PairInfo pairInfo = null;

    /**
     * Runs on handlerThread and carries the discovery messages 1 (stop), 2 (start) and 3 (NSD
     * refresh) into handleMessage; it is separate from getHandler(), where route state is changed.
     */
    public Handler handler = null;
    public HandlerThread handlerThread = null;

    /**
     * Set on the first NSD refresh and cleared on stop; non-null means NSD discovery was started.
     */
    public NsdManager nsdManager = null;
    /**
     * Tracks whether jmdnsListener is registered, so start and stop each add or remove it only
     * once.
     */
    public boolean bonjourRegistered = false;

    public ZeroConfBrowser zeroConfBrowser = null;
    /**
     * Keys are the random UUIDs created in handleServiceFound; these are the route ids published
     * in the descriptor and used as keys in routeControllers.
     */
    public HashMap<String, ZeroConfBrowser.ServiceInfo> serviceInfos = new HashMap<>(); // ids -> serviceInfos
    /**
     * Clients connected by connectRoute that no controller has taken yet; access is synchronized
     * on the map because the executor thread writes to it.
     */
    public HashMap<String, RAOPClient> raopClients = new HashMap<>(); // routeIds -> clients
    public HashMap<String, AirTunesRouteController> routeControllers = new HashMap<>(); // routeIds -> routeControllers
    /**
     * A single thread, so connect, pair, session and authentication tasks run strictly in
     * submission order, one at a time.
     */
    public ListeningExecutorService executor = null;
    /**
     * Starts the discovery HandlerThread, with this provider as its Handler.Callback, and the
     * single-thread executor.
     */
    public AirTunesProvider(Context context) {
        super(context);

        handlerThread = new HandlerThread("AirTunesProvider");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    }

    public static void registerProvider(Context context) {
        addProvider(context, AirTunesProvider.class);
    }

    /**
     * Loads the pairing identity from preferences or, on first use, generates one and saves its
     * toString form so later runs parse the same identity. The result is cached in pairInfo.
     */
    public RTSPClient.PairInfo getOrCreatePairInfo() {
        if (pairInfo == null) {
            final Context context = getContext();
            final String pairInfoKey = "AirPlayPairInfo";
            final String storedPairInfo = PrefUtils.getString(context, pairInfoKey, null);

            if (!TextUtils.isEmpty(storedPairInfo)) {
                pairInfo = RTSPClient.PairInfo.parse(storedPairInfo);
            } else {
                pairInfo = RTSPClient.PairInfo.generate();
                PrefUtils.putString(context, pairInfoKey, pairInfo.toString());
            }
        }

        return pairInfo;
    }

    /**
     * Derives the pairing mode from the service's TXT properties. A pw value of "true", in any
     * case, gives 3. Otherwise sf is parsed with Integer.decode, so hex such as "0x88" works: bit
     * 0x80 gives 3, bit 0x08 gives 2, and anything else gives 1. For example "0x0C" yields 2 and
     * "0x44" yields 1. A non-numeric sf throws NumberFormatException.
     */
    public int getPairingMode(@NonNull MediaRouter.RouteInfo routeInfo) {
        if (!isPairableAppleTv(routeInfo))
            throw new IllegalStateException("route not pairable AppleTV");

        final String routeId = getRouteId(routeInfo);
        final ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);

        final String pw = serviceInfo.getProperty("pw");
        if (pw != null && pw.equalsIgnoreCase("true")) {
            return 3;
        }

        final String sf = serviceInfo.getProperty("sf");
        if (!TextUtils.isEmpty(sf)) {
            final int flags = Integer.decode(sf);
            if ((flags & 0x80) != 0) return 3;
            if ((flags & 0x08) != 0) return 2;
        }

        return 1;
    }

    // returns the device's advertised public key, or null if it has none
    @Nullable
    public final String getPublicKey(final String routeId) {
        // getServiceInfo throws for an unknown route id, so callers need a discovered route; an
        // empty pk counts as no key.
        final ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);
        final String pk = serviceInfo.getProperty("pk");

        if (TextUtils.isEmpty(pk)) return null;
        return pk;
    }

    /**
     * Returns the PIN that storePairing saved under the device's advertised key, or null if the
     * device has no key or nothing was saved.
     */
    public final String getStoredPassword(final String routeId) {
        final String publicKey = getPublicKey(routeId);
        if (publicKey == null) return null;

        return PrefUtils.getString(getContext(), passwordPrefKey(publicKey), null);
    }

    /**
     * A route counts as pairable only when its am property starts with the one model prefix
     * checked and its vs property compares at or above "320.20" under
     * StringUtils.VersionComparator. A missing property gives false.
     */
    public boolean isPairableAppleTv(@NonNull MediaRouter.RouteInfo routeInfo) {
        final String routeId = getRouteId(routeInfo);
        final ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);
        final String model = serviceInfo.getProperty("am");

        if (!TextUtils.isEmpty(model) && model.startsWith("AppleTV")) {
            String vs = serviceInfo.getProperty("vs");
            if (!TextUtils.isEmpty(vs) && StringUtils.VersionComparator.compareVersions(vs, "320.20") >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * A device counts as paired when its advertised key is in the stored paired set and, for
     * pairing mode 3, a PIN is also stored for that key. A device with no key is never paired.
     */
    public boolean isPaired(@NonNull MediaRouter.RouteInfo routeInfo) {
        if (!isPairableAppleTv(routeInfo))
            throw new IllegalStateException("route not pairable AppleTV");

        final String publicKey = getPublicKey(getRouteId(routeInfo));
        if (publicKey == null) return false;

        final Set<String> pairedDevices = PrefUtils.getStringSet(getContext(), "PairedAirPlayDevices", null);
        if (pairedDevices == null || !pairedDevices.contains(publicKey)) {
            return false;
        }

        final boolean pinPaired = getPairingMode(routeInfo) == 3;
        if (pinPaired) {
            return getStoredPassword(getRouteId(routeInfo)) != null;
        }

        return true;
    }

    /**
     * Runs when discovery starts from scratch and after it stops. If the selected route belongs to
     * another provider, controllers and discovered services are dropped. The empty descriptor is
     * published only when there was something to remove, so repeated calls publish nothing new.
     */
    public final void resetIfRouteChanged() {
        // reset unless the selected route matches this provider
        if (!providerId.equals(MediaRouter.getInstance(getContext()).getSelectedRoute().getProvider().getComponentName())) {
            // clear controllers, clients are held by them
            routeControllers.clear();

            // clear serviceInfos after RouteDescriptor is published
            if (serviceInfos.size() > 0) {
                serviceInfos.clear();
                publishDescriptor();
            }
        }
    }

    @NonNull
    public ListenableFuture<Void> connectRoute(MediaRouter.RouteInfo routeInfo) {
        final String routeId = getRouteId(routeInfo);
        final ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);
        final InetAddress localAddress = NetUtils.getLocalAddress(getContext());
        ListenableFuture<Void> future = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                RAOPClient client = new RAOPClient(serviceInfo, localAddress);
                client.connect(10000);

                synchronized (raopClients) {
                    raopClients.put(routeId, client);
                }

                return null;
            }
        });
        if (!isPairableAppleTv(routeInfo)) {
            bindFutureToRoute(future, routeId);
        }
        return future;
    }

    /**
     * On success, moves the parked client out of raopClients and into the controller on the main
     * thread. The controller is looked up now, so binding throws if the route has no controller
     * yet. Failures are ignored here and reach callers through the future they were given.
     */
    public final void bindFutureToRoute(ListenableFuture<Void> future, final String routeId) {
        final AirTunesRouteController controller = getController(routeId);

        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                RAOPClient client;

                synchronized (raopClients) {
                    client = raopClients.remove(routeId);
                }

                controller.addClient(client);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }, TaskExecutors.MAIN_THREAD);
    }

    @NonNull
    public final RAOPClient getClient(final String routeId) {
        RAOPClient client;

        synchronized (raopClients) {
            client = raopClients.get(routeId);
            if (client == null) {
                throw new IllegalStateException("no client for routeId=" + routeId);
            }
        }

        return client;
    }

    @NonNull
    public final ZeroConfBrowser.ServiceInfo getServiceInfo(String routeId) {
        ZeroConfBrowser.ServiceInfo serviceInfo = serviceInfos.get(routeId);
        if (serviceInfo == null) {
            throw new IllegalStateException("no serviceInfo for routeId=" + routeId);
        }
        return serviceInfo;
    }

    @NonNull
    public final AirTunesRouteController getController(final String routeId) {
        AirTunesRouteController controller = routeControllers.get(routeId);
        if (controller == null) {
            throw new IllegalStateException("no controller for routeId=" + routeId);
        }
        return controller;
    }

    @NonNull
    public ListenableFuture<Void> pairRoute(MediaRouter.RouteInfo routeInfo, final String pin) {
        final String routeId = getRouteId(routeInfo);
        final int pairingMode = getPairingMode(routeInfo);
        final RAOPClient client = getClient(routeId);

        final ListenableFuture<Void> future = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws SRP6Exception, IOException, InvalidKeyException, SignatureException {
                final RTSPClient.PairInfo pairInfo = getOrCreatePairInfo();
                final byte[] sessionKey = client.srpHandshake(pairInfo, pin);
                client.performEdDSAHandshake(pairInfo, sessionKey);

                final String storeKey = RTSPClient.bytesToHex(sessionKey);

                if (pairingMode != 2) {
                    savePairedDevice(storeKey);
                } else {
                    client.setAuthUser(pin);
                }

                if (pairingMode == 3) {
                    storePairing(storeKey, pin);
                    client.setAuthUser(pin);
                }

                return null;
            }
        });
        bindFutureToRoute(future, routeId);
        return future;
    }

    @NonNull
    public ListenableFuture<Void> startSession(@NonNull MediaRouter.RouteInfo routeInfo) {
        final RAOPClient client = getClient(getRouteId(routeInfo));

        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                client.sendEmptyRequest();
                return null;
            }
        });
    }

    @NonNull
    public ListenableFuture<Void> authenticateRoute(MediaRouter.RouteInfo routeInfo) {
        final String routeId = getRouteId(routeInfo);
        final int pairingMode = getPairingMode(routeInfo);
        final RAOPClient client = getClient(routeId);
        final byte[] keyBytes = RTSPClient.hexToBytes(getPublicKey(routeId));
        final String pin = pairingMode == 3 ? getStoredPassword(routeId) : null;

        ListenableFuture<Void> future = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException, InvalidKeyException, SignatureException {
                try {
                    client.performEdDSAHandshake(getOrCreatePairInfo(), keyBytes);
                    if (pin != null) {
                        client.setAuthUser(pin);
                    }
                } catch (Exception e) {
                    if (e instanceof RTSPClient.AuthRequiredException) {
                        removePairing(RTSPClient.bytesToHex(keyBytes));
                    }
                    throw e;
                }
                return null;
            }
        });
        bindFutureToRoute(future, routeId);
        return future;
    }

    // DEVICE PAIRING MANAGEMENT
    public final void savePairedDevice(String deviceId) {
        // Adds the id to the stored paired set; an id that is already present leaves preferences
        // untouched.
        final Context context = getContext();
        final Set<String> pairedDevices = PrefUtils.getStringSet(context, "PairedAirPlayDevices", new HashSet<>());
        if (pairedDevices.contains(deviceId)) return;

        pairedDevices.add(deviceId);
        PrefUtils.putStringSet(context, "PairedAirPlayDevices", pairedDevices);
    }

    /**
     * One preference key per device: the fixed prefix followed by the public key.
     */
    public final String passwordPrefKey(final String publicKey) {
        return String.format("AirPlay-pw-%s", publicKey);
    }

    public final void storePairing(final String publicKey, final String pin) {
        PrefUtils.putString(getContext(), passwordPrefKey(publicKey), pin);
    }

    public final void removePairing(final String publicKey) {
        // Removes the id from the stored paired set; a missing set or a missing id makes this a
        // no-op.
        final Context context = getContext();
        final Set<String> pairedDevices = PrefUtils.getStringSet(context, "PairedAirPlayDevices", null);
        if (pairedDevices == null || !pairedDevices.contains(publicKey)) return;

        pairedDevices.remove(publicKey);
        PrefUtils.putStringSet(context, "PairedAirPlayDevices", pairedDevices);
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Returns the existing controller for a route id, so repeated requests share one player
        // and helper until releaseResources removes it from the map.
        AirTunesRouteController client = routeControllers.get(routeId);
        if (client == null) {
            client = new AirTunesRouteController(getContext(), routeId);
            routeControllers.put(routeId, client);
        }
        return client;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // Every change first drops queued discovery messages, including a scheduled NSD refresh,
        // so only the latest request is acted on. A null request stops discovery. A non-null
        // request starts it when the browser is not running or an active scan is asked for.
        handler.removeCallbacksAndMessages(null);

        if (request == null) {
            handler.sendEmptyMessage(1);
        } else {
            if (zeroConfBrowser == null) {
                // With the browser not running, the selected route may now belong to another
                // provider, so stale routes are cleared before scanning again.
                resetIfRouteChanged();
            }

            if (zeroConfBrowser == null || request.isActiveScan()) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Called on handlerThread for the messages sent through handler; unknown codes return
        // false.
        final Context context = getContext();

        switch (msg.what) {
            // Stop tears down each discovery path in turn: the ZeroConfBrowser's listeners and
            // socket, both NSD discoveries together with the pending resolve queue, then the JmDNS
            // listener. NSD stop errors are only logged, so the remaining teardown still runs.
            case 1: // stop
                if (zeroConfBrowser != null) {
                    zeroConfBrowser.removeAllListeners();
                    zeroConfBrowser.bindSocket(null);
                    zeroConfBrowser = null;
                }
                if (nsdManager != null) {
                    // stop service discovery
                    try {
                        nsdManager.stopServiceDiscovery(raopDiscoveryListener);
                    } catch (Exception e) {
                        Log.exception(TAG, "NSD stop error", e);
                    }

                    if (amznDiscoveryListener != null) {
                        try {
                            nsdManager.stopServiceDiscovery(amznDiscoveryListener);
                        } catch (Exception e) {
                            Log.exception(TAG, "nsd stop error", e);
                        }
                    }

                    // Cleared under its lock because resolve callbacks read and write the same
                    // queue.
                    synchronized (pendingServices) {
                        pendingServices.clear();
                    }

                    nsdManager = null;
                }
                if (bonjourRegistered) {
                    BonjourManager.getInstance(context).removeServiceListener("_raop._tcp.local.", jmdnsListener);
                    bonjourRegistered = false;
                }

                // resetIfRouteChanged changes serviceInfos and publishes, so it is posted to
                // getHandler() instead of running on the discovery thread.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        resetIfRouteChanged();
                    }
                });
                break;
            case 2: // start
                // Start creates the browser and registers the JmDNS listener only if they are
                // absent. It binds the browser's socket when that is not bound to the current
                // local address, and otherwise restarts its queries. The first NSD refresh follows
                // one second later.
                final InetAddress localAddress = NetUtils.getLocalAddress(context);

                if (zeroConfBrowser == null) {
                    zeroConfBrowser = new ZeroConfBrowser();
                    zeroConfBrowser.addListener(new String[]{"_raop._tcp.local."}, zeroConfListener);
                }

                if (!bonjourRegistered) {
                    BonjourManager.getInstance(context).addServiceListener("_raop._tcp.local.", jmdnsListener);
                    bonjourRegistered = true;
                }

                if (!zeroConfBrowser.isBoundTo(localAddress)) {
                    zeroConfBrowser.bindSocket(localAddress);
                } else if (localAddress != null) {
                    zeroConfBrowser.startQueryThread();
                }

                handler.sendEmptyMessageDelayed(3, 1000); // schedule NSD refresh
                break;
            case 3: // refresh
                // The first refresh obtains NsdManager and starts discovery for both service
                // types; the second type runs only while its listener is still set. Later
                // refreshes restart discovery of the first type. When stopped is false, it is set
                // and discovery is stopped; onDiscoveryStopped then sends message 3 again, which
                // finds stopped true, clears it and starts discovery once more.
                try {
                    if (nsdManager != null) {
                        if (raopDiscoveryListener.stopped) {
                            raopDiscoveryListener.stopped = false;
                            nsdManager.discoverServices("_raop._tcp.", NsdManager.PROTOCOL_DNS_SD, raopDiscoveryListener);
                        } else {
                            raopDiscoveryListener.stopped = true;
                            nsdManager.stopServiceDiscovery(raopDiscoveryListener);
                        }
                    } else if (nsdManager == null) {
                        nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
                        if (nsdManager != null) {
                            nsdManager.discoverServices("_raop._tcp.", NsdManager.PROTOCOL_DNS_SD, raopDiscoveryListener);

                            if (amznDiscoveryListener != null) {
                                nsdManager.discoverServices("_amzn-wplay._tcp.", NsdManager.PROTOCOL_DNS_SD, amznDiscoveryListener);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.exception(TAG, "NSD refresh error", e);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Deduplicates with ServiceInfo.equals across all known services. A match is updated in place
     * and keeps its route id; a new service gets a fresh random UUID. Every discovery path reaches
     * this through getHandler(), and each call republishes.
     */
    public void handleServiceFound(String type, ZeroConfBrowser.ServiceInfo info) {
        Log.debug(TAG, type + " onServiceFound: " + info);

        // check already existing
        ZeroConfBrowser.ServiceInfo serviceInfo = null;
        for (ZeroConfBrowser.ServiceInfo existing : serviceInfos.values()) {
            if (existing.equals(info)) {
                serviceInfo = existing;
                break;
            }
        }

        if (serviceInfo == null) { // add new
            serviceInfos.put(UUID.randomUUID().toString(), info);
        } else { // update existing
            serviceInfo.update(info);
        }

        publishDescriptor();
    }

    /**
     * Rebuilds the entire descriptor from serviceInfos, one route per id. Volume comes from the
     * route's controller if it has one, and is 10 of 20 otherwise. Models starting with either of
     * the two prefixes checked are marked as TVs, and any model string is passed on in extras.
     */
    private void publishDescriptor() {
        final MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
        for (String id : serviceInfos.keySet()) {
            final AirTunesRouteController controller = routeControllers.get(id);
            final ZeroConfBrowser.ServiceInfo info = serviceInfos.get(id);

            int volume = 10;
            if (controller != null) {
                volume = controller.getVolumeLevel();
            }

            String model = info.getProperty("am");
            int deviceType = MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER;
            Bundle extras = null;

            if (!TextUtils.isEmpty(model)) {
                if (model.startsWith("AppleTV") || model.startsWith("Kodi")) {
                    deviceType = MediaRouter.RouteInfo.DEVICE_TYPE_TV;
                }

                extras = new Bundle();
                extras.putString("model", model);
            }

            descriptor.addRoute(new MediaRouteDescriptor.Builder(id, info.name)
                            .setDescription("AirPlay")
                            .setDeviceType(deviceType)
                            .setConnectionState(2)
                            .addControlFilters(intentFilters)
                            .setPlaybackStream(3)
                            .setPlaybackType(1)
                            .setVolumeHandling(1)
                            .setVolumeMax(20)
                            .setVolume(volume)
                            .setExtras(extras)
                            .build()
            );
        }

        setDescriptor(descriptor.build());
    }

    /**
     * AudioSink that hands PCM to an AirTunesHelper instead of an AudioTrack. handleBuffer runs
     * input through a pipeline (16-bit conversion, trimming, then the processor chain) and writes
     * the output with writeBuffer. The helper may take only part of a buffer; the rest waits in
     * pendingBuffer, and handleBuffer keeps returning false until it is all taken. Playback
     * position is derived from the bytes the helper accepted, mapped through queued playback
     * parameters.
     */
    public static class AirTunesAudioSink implements AudioSink {
        public final AirTunesHelper helper;

        @Nullable
        public AudioSink.Listener listener;
        public final ImmutableList<AudioProcessor> audioProcessors;
        public final DTTrimmingAudioProcessor trimmingProcessor;
        public final AudioProcessorChain processorChain;

        /**
         * lastRenderedPosition holds the chain's skipped-frame count as last seen; idleUs adds up
         * the skipped duration since the listener was last notified.
         */
        public long lastRenderedPosition = 0;
        public long idleUs = 0;
        public Handler handler = null;

        public MediaPositionParameters positionParams;
        public PlaybackParameters playbackParams;
        public boolean skipSilence;
        public AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
        public AudioProcessingPipeline pipeline;
        public Configuration pendingConfig;
        public Configuration activeConfig;

        /**
         * streamOffsetUs comes from onStreamChanged and is subtracted in onPositionReset;
         * streamChanged stays true until the first position reset after a stream change.
         */
        public long streamOffsetUs;
        public boolean streamChanged;

        /**
         * Set by the first handleBuffer after a flush; while it is false, the sink reports no
         * position and isEnded returns true.
         */
        public boolean started = false;
        /**
         * writtenBytes counts input bytes accepted by handleBuffer, and consumedBytes counts
         * output bytes the helper took.
         */
        public long writtenBytes;
        public long pendingBytes;
        public long consumedBytes;
        /**
         * startUs is the presentation time of the first buffer after a resync; needsSync forces
         * that re-anchoring on the next handleBuffer.
         */
        public long startUs;
        public boolean needsSync;

        /**
         * Parameter changes that apply once the sink position reaches their audioTrackPositionUs;
         * getPresentationPositionUs takes them off the front of the queue.
         */
        public final ArrayDeque<MediaPositionParameters> positionQueue;
        @Nullable public MediaPositionParameters pendingPositionParams;

        /**
         * inputBuffer is the buffer handleBuffer is still working through, and the renderer must
         * pass the same object until it is consumed. pendingBuffer is an output buffer the helper
         * has taken only part of.
         */
        @Nullable public ByteBuffer inputBuffer;
        @Nullable public ByteBuffer pendingBuffer;
        /**
         * discontinuityPending asks the next new buffer to drain and re-anchor startUs; drained
         * stays set from a completed playToEndOfStream until resetState.
         */
        public boolean discontinuityPending;
        public boolean drained;

        public AirTunesAudioSink(AirTunesHelper helper) {
            this.helper = helper;
            trimmingProcessor = new DTTrimmingAudioProcessor();
            // Conversion to 16-bit runs first and trimming second; configure appends the chain's
            // processors after these two.
            audioProcessors = ImmutableList.of(new ToInt16PcmAudioProcessor(), trimmingProcessor);
            processorChain = new DefaultAudioSink.DefaultAudioProcessorChain();
            positionParams = new MediaPositionParameters(PlaybackParameters.DEFAULT, 0, 0);
            playbackParams = PlaybackParameters.DEFAULT;
            skipSilence = false;
            positionQueue = new ArrayDeque<>();
        }

        /**
         * Reports progress to the helper in stream time, positionUs minus streamOffsetUs. The flag
         * is false for the first reset after a stream change and true for all later ones.
         */
        public final void onPositionReset(long positionUs, boolean joining) {
            helper.updateProgress(positionUs - streamOffsetUs, !streamChanged);
            streamChanged = false;
        }

        /**
         * Only records the offset and marks the change; CustomRenderer calls this before its own
         * handling.
         */
        public final void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
            streamOffsetUs = offsetUs;
            streamChanged = true;
        }

        @Override
        public boolean supportsFormat(Format format) {
            return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
        }

        /**
         * Accepts only raw linear PCM: 16-bit is reported as supported directly, other linear
         * encodings as supported with transcoding, and anything else as unsupported.
         */
        @Override
        public int getFormatSupport(Format format) {
            if (!"audio/raw".equals(format.sampleMimeType)) {
                return SINK_FORMAT_UNSUPPORTED;
            }

            if (!Util.isEncodingLinearPcm(format.pcmEncoding)) {
                Log.debug(TAG, "Invalid PCM encoding: " + format.pcmEncoding);
                return SINK_FORMAT_UNSUPPORTED;
            }

            return (format.pcmEncoding == C.ENCODING_PCM_16BIT) ? SINK_FORMAT_SUPPORTED_DIRECTLY : SINK_FORMAT_SUPPORTED_WITH_TRANSCODING;
        }

        /**
         * Lets the processor chain apply the current speed and skip-silence setting, then queues
         * them to take effect at the sink position equal to the output already consumed, tagged
         * with the given media time clamped at zero. It then flushes the pipeline through
         * setupAudioProcessors and tells the listener the skip-silence state. activeConfig must
         * already be set.
         */
        private void enqueuePositionParams(long mediaPositionUsConstant) {
            playbackParams = processorChain.applyPlaybackParameters(playbackParams);
            skipSilence = processorChain.applySkipSilenceEnabled(skipSilence);

            // Store the position and corresponding media time from which the parameters will apply.
            positionQueue.add(
                    new MediaPositionParameters(
                            playbackParams,
                            /* mediaTimeUs= */ Math.max(0, mediaPositionUsConstant),
                            activeConfig.framesToDurationUs(getConsumedDurationUs())));
            setupAudioProcessors();
            if (listener != null) {
                listener.onSkipSilenceEnabledChanged(skipSilence);
            }
        }

        /**
         * Converts a sink position to media time. Queue entries whose start position has been
         * reached replace positionParams. At default speed the result is the entry's media time
         * plus the time played since: an entry at sink 1000000 µs with media time 5000000 µs gives
         * 5300000 µs at sink 1300000 µs. At other speeds, the chain converts the duration when
         * nothing is queued; with a queued entry, the position is counted back from that entry's
         * media time at the old speed.
         */
        private long getPresentationPositionUs(long positionUs) {
            // Find any new media position parameters that apply to the yet-to-be-played input.
            while (!positionQueue.isEmpty() && positionUs >= positionQueue.getFirst().audioTrackPositionUs) {
                // We are playing (or about to play) media with the new parameters, so update them.
                positionParams = positionQueue.remove();
            }

            long playoutDuration = positionUs - positionParams.audioTrackPositionUs;
            if (positionParams.playbackParameters.equals(PlaybackParameters.DEFAULT)) {
                return positionParams.mediaTimeUs + playoutDuration;
            }
            if (positionQueue.isEmpty()) {
                long audioSinkPlayoutDuration = processorChain.getMediaDuration(playoutDuration);
                return positionParams.mediaTimeUs + audioSinkPlayoutDuration;
            } else {
                // The processor chain has been configured with new parameters, but we're still playing
                // audio with old speed. Predict the position by assuming the old speed is maintained
                // until the current input data is consumed.
                MediaPositionParameters nextParameters = positionQueue.getFirst();
                long estimatedInputDuration = nextParameters.audioTrackPositionUs - positionUs;
                long estimatedOutputDuration =
                    Util.getMediaDurationForPlayoutDuration(estimatedInputDuration, positionParams.playbackParameters.speed);
                return nextParameters.mediaTimeUs - estimatedOutputDuration;
            }
        }

        /**
         * Adds the duration of output frames the chain skipped, because those never reach the
         * helper. Each rise in the skipped count feeds the idle timer.
         */
        private long getOffsetPositionUs(long providedPositionUs) {
            final long consumedDurationUs = processorChain.getSkippedOutputFrameCount();
            final long positionUs = providedPositionUs + activeConfig.framesToDurationUs(consumedDurationUs);
            if (consumedDurationUs > lastRenderedPosition) {
                final long deltaUs = activeConfig.framesToDurationUs(consumedDurationUs - lastRenderedPosition);
                lastRenderedPosition = consumedDurationUs;
                scheduleIdleCheck(deltaUs);
            }

            return positionUs;
        }

        /**
         * Makes the active configuration's pipeline current and flushes it, dropping any samples
         * it held.
         */
        private void setupAudioProcessors() {
            pipeline = activeConfig.audioProcessingPipeline;
            pipeline.flush();
        }

        /**
         * True when nothing is left to hand to the helper. With a transparent pipeline, only
         * pendingBuffer is retried. With an operational one, end of stream is queued and its
         * output written, and the drain is done once the pipeline has ended with no untaken bytes.
         * False means try again later, and callers then return false themselves.
         */
        private boolean drainPendingAudio() {
            boolean done;
            if (!pipeline.isOperational()) { // pipeline is transparent
                if (pendingBuffer == null) return true;

                writeBuffer(pendingBuffer, Long.MIN_VALUE);
                done = pendingBuffer == null;
            } else {
                pipeline.queueEndOfStream();
                writeToSink(Long.MIN_VALUE);
                done = pipeline.isEnded();
                if (done && pendingBuffer != null) {
                    done = !pendingBuffer.hasRemaining();
                }
            }

            return done;
        }

        /**
         * Counts input frames; for example, 352800 bytes of 16-bit stereo at 4 bytes a frame is
         * 88200 frames.
         */
        private long getFramesWritten() {
            return writtenBytes / activeConfig.inputPcmFrameSize;
        }

        /**
         * Rounds up, so 176401 bytes of 4-byte frames count as 44101 frames.
         */
        private long getConsumedDurationUs() {
            // consumedBytes counts bytes the helper accepted after processing, not bytes received
            // in handleBuffer().
            return Util.ceilDivide(consumedBytes, activeConfig.outputPcmFrameSize);
        }

        /**
         * Adds the skipped duration and restarts a 100 ms timer on a Handler bound to the looper
         * of the first thread that gets here. While skips keep arriving, the check keeps being
         * pushed back.
         */
        private void scheduleIdleCheck(long deltaUs) {
            idleUs += deltaUs;
            if (handler == null) {
                handler = new Handler(Looper.myLooper());
            }
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> checkIdleTimeout(), 100);
        }

        /**
         * Once the timer fires, 300000 µs (0.3 s) or more of skipped audio triggers
         * onOffloadBufferEmptying and restarts the count. A smaller total is kept for the next
         * check.
         */
        private void checkIdleTimeout() {
            if (idleUs >= 300000) {
                listener.onOffloadBufferEmptying();
                idleUs = 0;
            }
        }

        /**
         * No buffer size is known, so this reports unset.
         */
        public long getAudioTrackBufferSizeUs() {
            return C.TIME_UNSET;
        }

        @Override
        public long getCurrentPositionUs(boolean sourceEnded) {
            if (!started || needsSync) {
                return CURRENT_POSITION_NOT_SET;
            }

            return getOffsetPositionUs(getPresentationPositionUs(activeConfig.framesToDurationUs(getConsumedDurationUs())));
        }

        @Override
        public PlaybackParameters getPlaybackParameters() {
            return playbackParams;
        }

        @Override
        public void setPlaybackParameters(PlaybackParameters playbackParameters) {
            // Speed and pitch are each clamped to 0.1..8.0 in the value that getPlaybackParameters
            // returns.
            playbackParams =
                    new PlaybackParameters(
                            Util.constrainValue(playbackParameters.speed, 0.1f, 8.0f),
                            Util.constrainValue(playbackParameters.pitch, 0.1f, 8.0f));
            setPendingPlaybackParams(playbackParameters);
        }

        @Override
        public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
            // A change re-queues the current playback parameters, so the chain picks up the flag
            // the next time they are applied.
            skipSilence = skipSilenceEnabled;
            setPendingPlaybackParams(playbackParams);
        }

        @Override
        public boolean getSkipSilenceEnabled() {
            return skipSilence;
        }

        /**
         * Delegates to the helper's buffered-audio check; isEnded uses it to wait until the helper
         * has played out.
         */
        @Override
        public boolean hasPendingData() {
            return helper.hasEnoughAudio();
        }

        /**
         * Returning false tells the renderer to offer the same buffer again later. In order, this
         * switches to a pending configuration once old audio has drained, anchors startUs on the
         * first buffer after a start or flush, applies pending parameters and checks timing for a
         * new buffer, and finally writes as much as the helper takes.
         */
        @Override
        public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
            ByteBuffer inputBuffer = this.inputBuffer;
            Assertions.checkState(inputBuffer == null || buffer == inputBuffer);

            // A new configuration takes effect only after the old pipeline and pendingBuffer have
            // fully drained; until then the buffer is refused.
            if (pendingConfig != null) {
                if (!drainPendingAudio()) {
                    return false;
                }

                this.activeConfig = pendingConfig;
                pendingConfig = null;

                enqueuePositionParams(presentationTimeUs);
            }

            if (!started) {
                this.started = true;
                needsSync = true;
            }

            // Anchors expected timing to this buffer's time, clamped at zero, and drops any
            // pending discontinuity.
            if (needsSync) {
                startUs = Math.max(0, presentationTimeUs);
                discontinuityPending = false;
                needsSync = false;

                // Adjust mediaPositionParameter's media time if audio sink is configured to playback at
                // new speed / pitch.
                enqueuePositionParams(presentationTimeUs);
            }

            if (this.inputBuffer == null) {
                Assertions.checkState(buffer.order() == ByteOrder.LITTLE_ENDIAN);
                // An empty buffer counts as consumed without touching any counters.
                if (!buffer.hasRemaining()) {
                    return true;
                }

                if (pendingPositionParams != null) {
                    if (!drainPendingAudio()) {
                        return false;
                    }

                    // We are going to drain the currently active playback parameters into the pending
                    // parameters. Immediately update the mediaPositionParameters to apply to the pending
                    // parameters that will be used to drain the audio processor chain in the code to follow.
                    enqueuePositionParams(presentationTimeUs);

                    pendingPositionParams = null;
                }

                // The expected time is startUs plus the duration, at the input rate, of input
                // frames written minus frames the trimming processor cut. For example, startUs 0
                // and 88200 untrimmed frames at 44100 Hz give 2000000 µs.
                long expectedPresentationTimeUs =
                        startUs
                                + activeConfig.inputFramesToDurationUs(getFramesWritten() - trimmingProcessor.getTrimmedFrameCount());

                // A gap above 200000 µs is reported to the listener as an
                // UnexpectedDiscontinuityException and triggers a resync. For example, expecting
                // 2000000 µs but receiving 2500000 µs is a gap of 500000.
                if (!discontinuityPending
                        && Math.abs(expectedPresentationTimeUs - presentationTimeUs)
                        > 200000L) {
                    if (listener != null) {
                        listener.onAudioSinkError(new UnexpectedDiscontinuityException(presentationTimeUs, expectedPresentationTimeUs));
                    }
                    discontinuityPending = true;
                }

                // Drains old audio and then shifts startUs by the gap, so in the example above it
                // moves up by 500000 µs. Flags set by handleDiscontinuity also land here, and only
                // a nonzero gap reports onPositionDiscontinuity.
                if (discontinuityPending) {
                    if (!drainPendingAudio()) {
                        return false;
                    }

                    startUs += (presentationTimeUs - expectedPresentationTimeUs);
                    discontinuityPending = false;

                    // Drain the pending playback parameters immediately because of the discontinuity.
                    enqueuePositionParams(presentationTimeUs);

                    if (listener != null && presentationTimeUs != expectedPresentationTimeUs) {
                        listener.onPositionDiscontinuity();
                    }
                }

                // Counted only when the buffer is first accepted, so retries of the same buffer do
                // not add to the total again.
                writtenBytes += buffer.remaining();
                this.inputBuffer = buffer;
            }

            // A buffer with bytes left stays as inputBuffer and false is returned, so the renderer
            // retries with the same object.
            writeToSink(presentationTimeUs);
            if (!this.inputBuffer.hasRemaining()) {
                this.inputBuffer = null;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void playToEndOfStream() {
            // Drained stays set until resetState. isEnded() then reports ended once the helper has no
            // pending data.
            if (!drained && started && drainPendingAudio()) {
                drained = true;
            }
        }

        @Override
        public void flush() {
            if (started) {
                boolean wasDraining = isEnded();
                resetState();
                if (!wasDraining) {
                    Log.info(TAG, "FLUSHING HELPER");
                    helper.resetBuffer();
                }
                if (pendingConfig != null) {
                    activeConfig = pendingConfig;
                    pendingConfig = null;
                }
                started = false;
            }

            lastRenderedPosition = 0;
            idleUs = 0;
            if (handler != null) {
                Assertions.checkNotNull(handler).removeCallbacksAndMessages(null);
            }
        }

        @Override
        public boolean isEnded() {
            // A sink that has not started counts as ended. Once started, it ends only after
            // playToEndOfStream has drained everything and the helper no longer reports enough
            // audio.
            return !started || (drained && !hasPendingData());
        }

        /**
         * Zeroes the counters and queues, keeps the current playback parameters as the base at
         * position 0, resets the trimmed-frame count and flushes the pipeline. activeConfig must
         * be set.
         */
        private void resetState() {
            writtenBytes = 0;
            pendingBytes = 0;
            consumedBytes = 0;

            positionParams = new MediaPositionParameters(playbackParams, 0, 0);
            startUs = 0;
            pendingPositionParams = null;
            positionQueue.clear();
            inputBuffer = null;
            pendingBuffer = null;
            drained = false;
            trimmingProcessor.resetTrimmedFrameCount();
            setupAudioProcessors();
        }

        /**
         * While started, the parameters wait in pendingPositionParams until handleBuffer has
         * drained and enqueued them; before start they replace positionParams directly.
         */
        private void setPendingPlaybackParams(PlaybackParameters playbackParameters) {
            MediaPositionParameters newMediaPositionParameters =
                    new MediaPositionParameters(
                            playbackParameters, /* mediaTimeUs= */ C.TIME_UNSET, /* audioSinkPositionUs= */ C.TIME_UNSET);
            if (started) {
                // The audio processors have just been configured. Store the parameters, which will
                // be applied when they next drain to the sink.
                pendingPositionParams = newMediaPositionParameters;
            } else {
                // Update the mediaPositionParameters field immediately. When started, the parameters are
                // applied once the preceding input (none since nothing processed yet) is processed.
                positionParams = newMediaPositionParameters;
            }
        }

        /**
         * With a transparent pipeline, the input buffer itself goes to the helper. Otherwise
         * pipeline output is written for as long as each piece is taken in full. When the pipeline
         * has no output, remaining input is queued and the loop starts again, and when nothing is
         * left it returns. Output taken only in part ends the loop until the next call.
         */
        private void writeToSink(long presentationTimeUs) {
            ByteBuffer buffer;
            if (!pipeline.isOperational()) {
                buffer = (inputBuffer != null) ? inputBuffer : AudioProcessor.EMPTY_BUFFER;
                writeBuffer(buffer, presentationTimeUs);
            } else {
                outer:
                while(!pipeline.isEnded()) {
                    do {
                        buffer = pipeline.getOutput();
                        if (buffer.hasRemaining()) {
                            writeBuffer(buffer, presentationTimeUs);
                        } else {
                            if (inputBuffer != null && inputBuffer.hasRemaining()) {
                                pipeline.queueInput(inputBuffer);
                                continue outer;
                            }
                            return;
                        }
                    } while (!buffer.hasRemaining());
                    // output could not be fully written, try again with the next call
                    break;
                }
            }

        }

        /**
         * Allows one outstanding buffer: while pendingBuffer has untaken bytes, only that same
         * buffer may be passed. The helper returns how many bytes it took, which are added to
         * consumedBytes; for example, 1024 taken out of 4096 leaves 3072 pending.
         */
        public final void writeBuffer(ByteBuffer buffer, long presentationTimeUs) {
            if (!buffer.hasRemaining()) return;

            if (pendingBuffer != null) {
                Assertions.checkState(pendingBuffer == buffer);
            } else {
                pendingBuffer = buffer;
            }

            final int remaining = buffer.remaining();
            final int written = helper.writeAudio(buffer);
            consumedBytes += written;

            if (written == remaining) {
                pendingBuffer = null;
            }
        }

        @Override
        public void setAudioAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
        }

        @Override
        public AudioAttributes getAudioAttributes() {
            return audioAttributes;
        }

        /**
         * Output is fixed at 16-bit PCM and 44100 Hz, matching the rate given to
         * ManyMediaCodec.Factory in loadItem. An equal pipeline is reused so its processors keep
         * their state. While started, the new configuration waits in pendingConfig until handleBuffer() has
         * drained the old audio.
         */
        @Override
        public void configure(Format outputFormat, int specifiedBufferSize, @Nullable int[] outputChannels) throws ConfigurationException {

            Assertions.checkState(outputFormat.pcmEncoding == C.ENCODING_PCM_16BIT);
            Assertions.checkState(outputFormat.sampleRate == 44100);

            // Input frame size, which getFramesWritten divides by; 16-bit stereo gives 4.
            final int bytesPerFrame = Util.getPcmFrameSize(outputFormat.pcmEncoding, outputFormat.channelCount);
            final ImmutableList.Builder<AudioProcessor> pipelineProcessors = new ImmutableList.Builder<>();
            pipelineProcessors.addAll(audioProcessors);
            pipelineProcessors.add(processorChain.getAudioProcessors());

            final AudioProcessingPipeline pendingPipeline = new AudioProcessingPipeline(pipelineProcessors.build());
            final AudioProcessingPipeline audioProcessingPipeline = pendingPipeline.equals(this.pipeline) ? this.pipeline : pendingPipeline;

            // Encoder delay and padding set how many frames are cut; handleBuffer subtracts the
            // cut count when computing expected timing.
            trimmingProcessor.setTrimFrameCount(outputFormat.encoderDelay, outputFormat.encoderPadding);

            // Reconfigure the audio processing pipeline first to get the final output format.
            final AudioProcessor.AudioFormat inputAudioFormat = new AudioProcessor.AudioFormat(outputFormat);
            AudioProcessor.AudioFormat outputAudioFormat;
            try {
                // The final format comes from the pipeline, since its processors may change it; a
                // format the pipeline cannot handle becomes a ConfigurationException.
                outputAudioFormat = audioProcessingPipeline.configure(inputAudioFormat);
            } catch (AudioProcessor.UnhandledAudioFormatException e) {
                throw new ConfigurationException(e, outputFormat);
            }
            final int outputEncoding = outputAudioFormat.encoding;
            final int outputSampleRate = outputAudioFormat.sampleRate;
            final int outputPcmFrameSize = Util.getPcmFrameSize(outputEncoding, outputAudioFormat.channelCount);
            final int outputChannelConfig = Util.getAudioTrackChannelConfig(outputAudioFormat.channelCount);

            // Output mode 0, buffer size 0 and all three flags false. This sink reads only the
            // formats' sample rates, the two frame sizes and the pipeline.
            final Configuration configuration =
                    new Configuration(
                            outputFormat,
                            bytesPerFrame,
                            0,
                            outputPcmFrameSize,
                            outputSampleRate,
                            outputChannelConfig,
                            outputEncoding,
                            0,
                            audioProcessingPipeline,
                            false,
                            false,
                            false);

            if (started) {
                pendingConfig = configuration;
            } else {
                activeConfig = configuration;
            }
        }

        /**
         * play, pause and the setters below do nothing here; streaming starts and stops through
         * the controller's player listener.
         */
        @Override
        public void play() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {

        }

        @Override
        public void setVolume(float volume) {
        }

        @Override
        public void setAudioSessionId(int audioSessionId) {

        }

        @Override
        public void enableTunnelingV21() {

        }

        @Override
        public void disableTunneling() {

        }

        @Override
        public void reset() {
            flush();
            for (AudioProcessor audioProcessor : audioProcessors) {
                audioProcessor.reset();
            }
            if (pipeline != null) {
                pipeline.reset();
            }
        }

        @Override
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void handleDiscontinuity() {
            // Marks a jump that the next new buffer drains for and re-anchors startUs to, without
            // reporting an error.
            discontinuityPending = true;
        }

        /**
         * Holds the fields of media3's private DefaultAudioSink.MediaPositionParameters: the
         * playback parameters that apply from the given media time and sink position.
         */
        private static final class MediaPositionParameters {
            public final PlaybackParameters playbackParameters;
            public final long mediaTimeUs;
            public final long audioTrackPositionUs;

            MediaPositionParameters(PlaybackParameters playbackParameters, long mediaTimeUs, long audioTrackPositionUs) {
                this.playbackParameters = playbackParameters;
                this.mediaTimeUs = mediaTimeUs;
                this.audioTrackPositionUs = audioTrackPositionUs;
            }
        }

        /**
         * Holds the fields of media3's package-private DefaultAudioSink.Configuration, with its two
         * frame-to-duration conversions.
         */
        private static final class Configuration {
            public final Format inputFormat;
            public final int inputPcmFrameSize;
            public final int outputMode;
            public final int outputPcmFrameSize;
            public final int outputSampleRate;
            public final int outputChannelConfig;
            public final int outputEncoding;
            public final int bufferSize;
            public final AudioProcessingPipeline audioProcessingPipeline;
            public final boolean enableAudioTrackPlaybackParams;
            public final boolean enableOffloadGapless;
            public final boolean tunneling;

            Configuration(Format inputFormat, int inputPcmFrameSize, int outputMode, int outputPcmFrameSize, int outputSampleRate, int outputChannelConfig, int outputEncoding, int bufferSize, AudioProcessingPipeline audioProcessingPipeline, boolean enableAudioTrackPlaybackParams, boolean enableOffloadGapless, boolean tunneling) {
                this.inputFormat = inputFormat;
                this.inputPcmFrameSize = inputPcmFrameSize;
                this.outputMode = outputMode;
                this.outputPcmFrameSize = outputPcmFrameSize;
                this.outputSampleRate = outputSampleRate;
                this.outputChannelConfig = outputChannelConfig;
                this.outputEncoding = outputEncoding;
                this.bufferSize = bufferSize;
                this.audioProcessingPipeline = audioProcessingPipeline;
                this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
                this.enableOffloadGapless = enableOffloadGapless;
                this.tunneling = tunneling;
            }

            /**
             * inputFramesToDurationUs uses the input sample rate and framesToDurationUs the output
             * rate; 44100 frames at 44100 Hz is 1000000 µs.
             */
            public long inputFramesToDurationUs(long frameCount) {
                return Util.sampleCountToDurationUs(frameCount, inputFormat.sampleRate);
            }

            public long framesToDurationUs(long frameCount) {
                return Util.sampleCountToDurationUs(frameCount, outputSampleRate);
            }
        }
    }

    /**
     * Forwards position resets and stream changes to the sink before the base renderer handles
     * them; the cast requires the AirTunesAudioSink that loadItem builds.
     */
    public static class CustomRenderer extends MediaCodecAudioRenderer {
        private final AudioSink audioSink;

        public CustomRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, @Nullable Handler eventHandler, @Nullable AudioRendererEventListener eventListener, AudioSink audioSink) {
            super(context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink);
            this.audioSink = audioSink;
        }

        @Override
        public void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
            ((AirTunesAudioSink)audioSink).onPositionReset(positionUs, joining);
            super.onPositionReset(positionUs, joining);
        }

        @Override
        public void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
            ((AirTunesAudioSink)audioSink).onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
            super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
        }
    }

    /**
     * stopped marks a stop that a refresh requested; only then does onDiscoveryStopped send
     * message 3 so discovery starts again.
     */
    public class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
        public boolean stopped = false;

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.error(TAG, "NSD onStartDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.error(TAG, "NSD onStopDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            if (stopped) {
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // Every found service goes through the one-at-a-time resolve queue.
            resolveService(serviceInfo);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
        }
    }

    public NsdDiscoveryListener raopDiscoveryListener = new NsdDiscoveryListener();
    public NsdDiscoveryListener amznDiscoveryListener = new NsdDiscoveryListener();

    /**
     * Services waiting while another resolve runs; its lock also guards resolveListener, which
     * marks a resolve in flight.
     */
    public ArrayList<NsdServiceInfo> pendingServices = new ArrayList<>();
    public NsdResolveListener resolveListener;

    /**
     * Allows at most one resolve at a time. If resolveListener is set, the service joins the
     * queue; otherwise a fresh listener is set under the lock and the resolve starts outside it. A
     * synchronous error moves on to the next queued service.
     */
    public final void resolveService(NsdServiceInfo serviceInfo) {
        NsdResolveListener listener;
        synchronized (pendingServices) {
            if (resolveListener != null) {
                pendingServices.add(serviceInfo);
                return;
            }
            listener = (resolveListener = new NsdResolveListener());
        }
        try {
            nsdManager.resolveService(serviceInfo, listener);
        } catch (Exception e) {
            Log.exception(TAG, "NSD resolve error for type=" + serviceInfo.getServiceType(), e);
            resolveNext();
        }
    }

    /**
     * Clears the in-flight marker and starts the next queued service; with an empty queue,
     * resolving goes idle.
     */
    public final void resolveNext() {
        NsdServiceInfo toResolve;
        synchronized (pendingServices) {
            resolveListener = null;

            if (pendingServices.size() == 0) return;
            toResolve = pendingServices.remove(0);
        }

        this.resolveService(toResolve);
    }

    public class NsdResolveListener implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.error(TAG, "NSD onResolveFailed type=" + serviceInfo.getServiceType() + " errorCode=" + errorCode);
            resolveNext();
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo_) {
            // For the second service type, a t property that is missing, "7" or "8" registers
            // FireProvider on getHandler() and stops that discovery. Nulling amznDiscoveryListener
            // first makes this happen once and keeps stop and refresh from using that listener.
            // Services of the first type are posted to handleServiceFound. Every result moves the
            // queue on, as failures do in onResolveFailed.
            final ZeroConfBrowser.ServiceInfo serviceInfo = new ZeroConfBrowser.ServiceInfo(serviceInfo_);
            if (serviceInfo.matchesType("_amzn-wplay._tcp.")) {
                String tx = serviceInfo.getProperty("t");
                if (tx == null || "7".equals(tx) || "8".equals(tx)) {
                    final NsdDiscoveryListener toStop = amznDiscoveryListener;
                    amznDiscoveryListener = null;

                    if (toStop != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                FireProvider.registerProvider(getContext());
                            }
                        });

                        try {
                            nsdManager.stopServiceDiscovery(toStop);
                        } catch (Exception e) {
                            Log.exception(TAG, "NSD stop error", e);
                        }
                    }
                }
            } else if (serviceInfo.matchesType("_raop._tcp.")) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        handleServiceFound("NSD", serviceInfo);
                    }
                });
            }

            resolveNext();
        }
    }

    public ServiceListener jmdnsListener = new ServiceListener() {
        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            // Asks BonjourManager to resolve the service; the details then arrive in
            // serviceResolved.
            BonjourManager.getInstance(getContext()).requestServiceInfo(event);
        }

        @Override
        public void serviceResolved(final ServiceEvent event) {
            final ZeroConfBrowser.ServiceInfo serviceInfo = ZeroConfBrowser.ServiceInfo.fromServiceEvent(event);

            // Services without an IPv4 address are logged and dropped.
            final Inet4Address[] addresses = event.getInfo().getInet4Addresses();
            if (addresses == null || addresses.length == 0) {
                Log.debug(TAG, "JmDNS ignoring onServiceResolved: " + serviceInfo);
                return;
            }

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleServiceFound("JmDNS", serviceInfo);
                }
            });
        }
    };

    /**
     * Browser results are posted to getHandler(), like the other discovery paths, before
     * handleServiceFound touches serviceInfos.
     */
    public ZeroConfBrowser.ServiceListener zeroConfListener = new ZeroConfBrowser.ServiceListener() {
        @Override
        public void onService(final ZeroConfBrowser.ServiceInfo serviceInfo) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleServiceFound("ZEROCONF", serviceInfo);
                }
            });
        }
    };
}
