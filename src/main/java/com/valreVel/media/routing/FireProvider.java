/*
 * Exposes remote players found by a DiscoveryController as media routes and drives playback on
 * them. When the router's discovery request becomes non-null, discovery starts with
 * discoveryListener. Each discovered or lost player is posted to the provider's handler, kept in
 * players under its unique identifier, and every change rebuilds the route descriptor.
 * onCreateRouteController turns a route id into a FireRouteController, which stays cached in
 * controllers until it is unselected. That controller issues async player calls and maps the
 * player's status callbacks onto MediaItemStatus codes for the current item. Results of the async
 * calls come back through ResultHandler, which reposts them onto the same handler as the status
 * callbacks.
 */
package com.valreVel.media.routing;

import android.content.Context;
import android.content.IntentFilter;
import android.os.BaseBundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.valreVel.util.Log;
import com.valreVel.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class FireProvider extends BaseRouteProvider {

    private static final String LOG_TAG = "FireProvider";
    /**
     * True between starting and stopping discoveryController. onDiscoveryRequestChanged checks it
     * so that start and stop are each issued once per transition.
     */
    public boolean discovering;
    /**
     * Maps each unique identifier to its RemoteMediaPlayer for every player currently offered as a
     * route. buildDescriptor publishes one route per entry.
     */
    public HashMap players;
    /**
     * Maps each route id to its FireRouteController while the route has a live controller. A
     * player with an entry here is not dropped when it is reported lost.
     */
    public HashMap controllers;
    public DiscoveryController discoveryController;

    // Delivers the result of an async player call on the provider's handler.
    public class ResultHandler<T> implements RemoteMediaPlayer.FutureListener<T> {

        /**
         * Label used only in the SUCCESS and ERROR log lines.
         */
        public String operation;

        public ResultHandler(String op) {
            this.operation = op;
        }

        @Override
        public void futureIsNow(final Future<T> future) {

            // future.get() blocks until the call completes. Any exception it throws, including the
            // call's own failure wrapped by the future, goes to onError instead of onSuccess.
            try {
                final T result = future.get();
                // Both outcomes are posted rather than run here, so overridden onSuccess and
                // onError run on the handler's thread, the same place the status listener works.
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        Log.debug(LOG_TAG, operation + " SUCCESS");
                        onSuccess(result);
                    }

                });
            } catch (final Exception e) {
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        Log.error(LOG_TAG, operation + " ERROR", e);
                        onError(e);
                    }

                });
            }
        }

        /**
         * Default no-ops. Subclasses override only the side they need: the getDuration handler
         * stores the duration, and the addStatusListener handler clears listening on failure.
         */
        public void onSuccess(T result) {
        }

        public void onError(Exception e) {
        }

    }

    /**
     * Controller for one remote player. It keeps the last state, position and duration reported by
     * the player and copies them into the current item through updateItem.
     */
    public final class FireRouteController extends MyRouteController {

        /**
         * MediaItemStatus code that updateItem hands to the item. It stays pending until the first
         * accepted status callback.
         */
        public int statusCode = MediaItemStatus.PLAYBACK_STATE_PENDING;
        /**
         * Time of the last accepted status change. It is used to recognise a Finished that follows
         * a long pause.
         */
        public long lastUpdate = System.currentTimeMillis();
        /**
         * Set by stopPlayback. A Finished within 5000 ms of it is reported as canceled.
         */
        public long stopTime;
        /**
         * Last accepted player state. A callback with the same state is ignored.
         */
        public MediaPlayerStatus.MediaState mediaState = MediaPlayerStatus.MediaState.NoSource;
        public long position;
        public long duration;
        /**
         * Whether statusListener is registered or its registration is in flight. It stops a second
         * registration and lets stopRunnable unregister only once.
         */
        public boolean listening;
        public RemoteMediaPlayer player;

        public FireRouteController(Context c, RemoteMediaPlayer player) {
            super(c, player.getUniqueIdentifier());
            this.player = player;
        }

        public CustomMediaPlayer.StatusListener statusListener = new CustomMediaPlayer.StatusListener() {

            @Override
            public void onStatusChange(final MediaPlayerStatus status, final long pos) {

                // Posted so the state fields change on the handler's thread, where ResultHandler
                // also delivers its results.
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {

                        MediaPlayerStatus.MediaState state = status.getState();
                        // Drops repeated states, and drops a Paused that directly follows
                        // PreparingMedia, so a freshly loaded item stays buffering instead of
                        // turning paused.
                        if (mediaState == state
                                || (mediaState == MediaPlayerStatus.MediaState.PreparingMedia
                                    && state == MediaPlayerStatus.MediaState.Paused))
                            return;
                        Log.debug(LOG_TAG, "onStatusChange state=" + state + ", position=" + pos
                            + ", condition=" + status.getCondition());

                        // Position is taken from the callback before the switch; only Finished
                        // overrides it to 0.
                        position = pos;
                        switch (state) {

                            case Finished:
                                position = 0;
                                // Example: if the state was paused and Finished arrives 90000 ms
                                // after the last update, 90000 > 60000 gives invalidated. If
                                // Finished arrives 3000 ms after stopPlayback, the result is
                                // canceled. Otherwise it is finished.
                                if (mediaState == MediaPlayerStatus.MediaState.Paused
                                        && System.currentTimeMillis() - lastUpdate > 60000) {
                                    // finished after staying paused for over a minute
                                    statusCode = MediaItemStatus.PLAYBACK_STATE_INVALIDATED;
                                } else {
                                    if (System.currentTimeMillis() - stopTime < 5000) {
                                        // finished shortly after a stop request
                                        statusCode = MediaItemStatus.PLAYBACK_STATE_CANCELED;
                                    } else {
                                        statusCode = MediaItemStatus.PLAYBACK_STATE_FINISHED;
                                    }
                                }
                                // Every finish schedules listener removal 5000 ms later; loading a
                                // new item before then cancels it.
                                scheduleStop();
                                break;
                            case Paused:
                                // Example: with duration 180000 ms and position 179400 ms the gap
                                // is 600 ms, so statusCode keeps its previous value. While
                                // duration is still 0, any position over 1000 ms counts as paused.
                                if (Math.abs(duration - position) > 1000) {
                                    // only report paused when not at the end of the track
                                    statusCode = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                                }
                                break;
                            case Playing:
                                // Duration is fetched once per item, because loadItem resets it to
                                // 0. The result arrives asynchronously on the handler, so a Paused
                                // that arrives before it compares against 0.
                                if (duration == 0) {
                                    player.getDuration().getAsync(
                                        new ResultHandler<Long>("getDuration") {

                                            @Override
                                            public void onSuccess(Long d) {
                                                duration = d;
                                            }

                                        });
                                }
                                // fall through
                            case ReadyToPlay:
                                statusCode = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                                break;
                            case PreparingMedia:
                            case Seeking:
                                statusCode = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
                                break;
                            case Error:
                                statusCode = MediaItemStatus.PLAYBACK_STATE_ERROR;
                                break;
                        }
                        // Only accepted changes reach here, so lastUpdate marks when mediaState
                        // last changed. updateStatus broadcasts only if the item's state code
                        // actually differs.
                        lastUpdate = System.currentTimeMillis();
                        mediaState = state;
                        updateStatus();
                    }

                });
            }

        };

        /**
         * Unregisters statusListener once. The listening check makes later runs, from scheduleStop
         * or onUnselect, do nothing.
         */
        public Runnable stopRunnable = new Runnable() {

            @Override
            public void run() {
                if (!listening) return;
                listening = false;
                player
                    .removeStatusListener(statusListener)
                    .getAsync(new ResultHandler<Void>("removeStatusListener"));
            }

        };

        // removes the status listener a few seconds after playback stops
        public final void scheduleStop() {
            // Removing the callback first keeps at most one removal pending and restarts the 5000
            // ms delay on each call.
            getHandler().removeCallbacks(stopRunnable);
            getHandler().postDelayed(stopRunnable, 5000);
        }

        @Override
        public void updateItem(PlaylistItem item) {
            // updateStatus compares the item's state before and after this copy to decide whether
            // to broadcast.
            item.setPosition(position);
            item.setState(statusCode);
        }

        @Override
        public void pausePlayback() {

            // The resulting player state arrives through statusListener, not through this result;
            // play, seek and stop work the same way.
            player.pause().getAsync(new ResultHandler<Void>("pause") {

                @Override
                public void onSuccess(Void v) {
                }

                @Override
                public void onError(Exception e) {
                }

            });

        }

        @Override
        public void loadItem(PlaylistItem item) {

            // Reset so that the next Playing fetches this item's duration and the item starts
            // buffering at 0, whatever position it was created with.
            this.duration = 0;
            this.position = 0;
            item.setPosition(0);
            item.setState(MediaItemStatus.PLAYBACK_STATE_BUFFERING);

            String mType = item.getMimeType();

            BaseBundle metadata = item.getMetadata();
            String title = metadata.getString("android.media.metadata.TITLE");
            String artist = metadata.getString("android.media.metadata.ARTIST");
            String album = metadata.getString("android.media.metadata.ALBUM_TITLE");
            String artworkUri = metadata.getString("android.media.metadata.ARTWORK_URI");
            // description is the artist, else the album, else null. When both are present it
            // becomes "artist - album".
            String description = artist!=null ? artist : album;
            if (artist!=null && album!=null)
                description = String.format("%s - %s", artist, album);

            String json;
            try {
                // Metadata JSON for setMediaSource. noreplay is always set; the other keys are
                // added only when present.
                JSONObject o = new JSONObject();
                o.put("noreplay", true);
                if (mType != null) {
                    o.put("type", mType);
                }
                if (title != null) {
                    o.put("title", title);
                }
                if (description != null) {
                    o.put("description", description);
                }
                if (artworkUri != null) {
                    o.put("poster", artworkUri);
                }
                json = o.toString();
            } catch (Exception e) {
                // A JSON failure is logged and does not stop the load.
                Log.error(LOG_TAG, "json error", e);
                json = "";
            }

            // Cancels any listener removal still pending from an earlier finish or stop, so the
            // new item keeps receiving status.
            getHandler().removeCallbacks(stopRunnable);

            // listening is set before the async call so that a second load in the meantime does
            // not register again. It is cleared if registration fails.
            if (!listening) {
                listening = true;
                player.addStatusListener(statusListener).getAsync(
                    new ResultHandler<Void>("addStatusListener") {

                        @Override
                        public void onError(Exception e) {
                            listening = false;
                        }

                    });
            }
            // Loads the item's URI with the JSON metadata. Playback state after this is reported
            // through statusListener.
            player.setMediaSource(item.getUri().toString(), json, true, false).getAsync(
                new ResultHandler<Void>("setMediaSource") {

                    @Override
                    public void onSuccess(Void v) {
                    }

                    @Override
                    public void onError(Exception e) {
                    }

                });
        }

        @Override
        public void startPlayback() {

            player.play().getAsync(new ResultHandler<Void>("play") {

                @Override
                public void onSuccess(Void v) {
                }

                @Override
                public void onError(Exception e) {
                }

            });
        }

        @Override
        public boolean seekTo(PlaylistItem item, long position) {
            // The item's position changes at once, before the player confirms. true is returned
            // without waiting, so handleSeek always replies with a status.
            item.setPosition(position);
            player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, position).getAsync(
                new ResultHandler<Void>("seek") {

                    @Override
                    public void onSuccess(Void v) {
                    }

                    @Override
                    public void onError(Exception e) {
                    }

                });
            return true;
        }

        @Override
        public void stopPlayback() {

            // Recorded before the stop call so that a Finished arriving within 5000 ms is classed
            // as canceled.
            stopTime = System.currentTimeMillis();
            player.stop().getAsync(new ResultHandler<Void>("stop") {

                @Override
                public void onSuccess(Void v) {
                }

                @Override
                public void onError(Exception e) {
                }

            });
            // The listener stays registered for 5000 ms so that the Finished caused by this stop
            // can still be seen.
            scheduleStop();
        }

        @Override
        public void onUnselect(int reason) {
            // Removed from controllers first, so a later playerLost can drop this route's player.
            controllers.remove(routeId);
            // Run directly rather than scheduled, to unregister the listener at once. A
            // stopPlayback below schedules another run that finds listening false and does
            // nothing.
            stopRunnable.run();
            // When the route was disconnected, no stop is sent to the player.
            if (reason != MediaRouter.UNSELECT_REASON_DISCONNECTED) {
                stopPlayback();
            }
        }
    }

    /**
     * Each discovery callback posts its work to the handler, where players is changed and the
     * descriptor is rebuilt.
     */
    public DiscoveryController.IDiscoveryListener discoveryListener = new DiscoveryController.IDiscoveryListener() {

        @Override
        public void discoveryFailure() {
            Log.debug(LOG_TAG, "discoveryFailure");
        }

        @Override
        public void playerDiscovered(final RemoteMediaPlayer player) {
            final String id = player.getUniqueIdentifier();
            Log.debug(LOG_TAG, "playerDiscovered: id=" + id + ", name=" + player.getName());

            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // A duplicate discovery of an id keeps the first player object and skips the
                    // rebuild.
                    if (!players.containsKey(id)) {
                        players.put(id, player);
                        buildDescriptor();
                    }
                }

            });
        }

        @Override
        public void playerLost(final RemoteMediaPlayer player) {

            final String id = player.getUniqueIdentifier();
            Log.debug(LOG_TAG, "playerLost: id=" + id + ", name=" + player.getName());

            getHandler().post(new Runnable() {

                @Override
                public void run() {

                    // A player with a live controller is kept, so an active route stays published.
                    // It is dropped only by a playerLost that arrives after onUnselect has removed
                    // the controller.
                    if (controllers.containsKey(id)) {
                        return;
                    }
                    // Rebuilds only if the id was actually present.
                    if (players.remove(id)!=null) {
                        buildDescriptor();
                    }
                }

            });
        }

    };

    /**
     * Rethrows as unchecked. Because it runs in the static initializer, a malformed type would
     * make the class fail to load.
     */
    private static void addMimeType(IntentFilter filter, String mimeType) {
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Shared by every route. It accepts remote-playback requests for the six actions
     * MyRouteController handles, on http or https URIs with audio MIME types.
     */
    public static final ArrayList controlFilters = new ArrayList<>();
    static {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intentFilter.addAction(MediaControlIntent.ACTION_PLAY);
        intentFilter.addAction(MediaControlIntent.ACTION_SEEK);
        intentFilter.addAction(MediaControlIntent.ACTION_GET_STATUS);
        intentFilter.addAction(MediaControlIntent.ACTION_PAUSE);
        intentFilter.addAction(MediaControlIntent.ACTION_RESUME);
        intentFilter.addAction(MediaControlIntent.ACTION_STOP);
        intentFilter.addDataScheme("http");
        intentFilter.addDataScheme("https");
        addMimeType(intentFilter, "audio/*");
        controlFilters.add(intentFilter);
    }

    /**
     * Replaces the whole provider descriptor with one route per entry in players. Route ids are
     * the players' unique identifiers, matching the keys onCreateRouteController looks up.
     */
    private void buildDescriptor() {
        MediaRouteProviderDescriptor.Builder bProvider;
        bProvider = new MediaRouteProviderDescriptor.Builder();
        Set keys = players.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String id = (String) i.next();
            RemoteMediaPlayer rmp = (RemoteMediaPlayer) players.get(id);
            MediaRouteDescriptor.Builder bRoute;
            bRoute = new MediaRouteDescriptor.Builder(id, rmp.getName())
                .setDescription("Fire TV")
                .setDeviceType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setConnectionState(2)
                .addControlFilters(controlFilters)
                .setPlaybackStream(3)
                .setPlaybackType(2 - 1)
                .setVolumeHandling(0);
            bProvider.addRoute(bRoute.build());
        }
        setDescriptor(bProvider.build());
    }

    /**
     * Registers this provider only when SystemUtils.isFireTv returns false for the context.
     */
    public static void registerProvider(Context c) {
        if (SystemUtils.isFireTv(c)) {
            return;
        }
        BaseRouteProvider.addProvider(c, FireProvider.class);
    }

    /**
     * Discovery does not start here; it waits for onDiscoveryRequestChanged.
     */
    public FireProvider(Context c) {
        super(c);

        players = new HashMap();
        controllers = new HashMap();

        discoveryController = new DiscoveryController(c);
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {

        FireRouteController controller = (FireRouteController) controllers.get(routeId);
        if (controller == null) {
            RemoteMediaPlayer player = (RemoteMediaPlayer) players.get(routeId);
            if (player == null) {
                Log.e(LOG_TAG, "could not get rmp for routeId: " + routeId);
                return null;
            }
            controller = new FireRouteController(getContext(), player);
            controllers.put(routeId, controller);
        }
        return controller;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null) {
            if (discovering) {
                discoveryController.stop();
                discovering = false;
            }
        } else {
            if (!discovering) {
                discoveryController.start(discoveryListener);
                discovering = true;
            }
        }
    }

}
