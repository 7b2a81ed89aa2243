/*
 * Turns remote-playback control intents into calls on abstract playback methods and reports item
 * status. onControlRequest dispatches by action. handlePlay creates a new PlaylistItem and makes
 * it currentItem, and later seek and status requests must name that item by its id. Subclasses
 * write player state into the item through updateItem. updateStatus calls updateItem and, when the
 * state code changes, stamps the item and sends a local item-status broadcast.
 */
package com.valreVel.media.routing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class MyRouteController extends MediaRouteProvider.RouteController {

    public final Context context;
    public final String routeId;
    /**
     * Item from the latest play request, null until the first one. Seek and get-status reject
     * requests for any other item id.
     */
    public PlaylistItem currentItem;

    public MyRouteController(Context context, String routeId) {
        this.context = context;
        this.routeId = routeId;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the status. It needs currentItem to be non-null, which updateStatus checks before calling.
     */
    public final void broadcastStatus() {
        Intent intent = new Intent("androidx.mediarouter.media.actions.ACTION_ITEM_STATUS_CHANGED");
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, currentItem.getSessionId());
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, currentItem.getItemId());
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts only when the state code changes, so a new position with an unchanged state
     * updates the item silently. Example: if the item is playing before and after updateItem, the
     * method logs unchanged and returns.
     */
    public void updateStatus() {

        if (currentItem == null) {
            Log.d("MyRouteController", "updateStatus: item is null");
            return;
        }

        int oldState = currentItem.getState();
        updateItem(currentItem);
        if (currentItem.getState() == oldState) {
            Log.d("MyRouteController", "updateStatus: state=" + oldState + " unchanged");
            return;
        }
        Log.d("MyRouteController", "updateStatus: newState=" + currentItem.getState());
        // Uses elapsedRealtime, the same clock as PlaylistItem's constructor; it becomes the
        // timestamp in getStatus.
        currentItem.setUpdateTime(SystemClock.elapsedRealtime());
        broadcastStatus();
    }

    /**
     * Copies the subclass's current playback state into the item. It is called from updateStatus
     * and handleGetStatus.
     */
    public abstract void updateItem(PlaylistItem item);

    public abstract void loadItem(PlaylistItem item);
    public abstract void startPlayback();
    public abstract void pausePlayback();
    public abstract void stopPlayback();
    public abstract boolean seekTo(PlaylistItem item, long pos);

    /**
     * Returns false, meaning not handled, for intents outside the remote-playback category or with
     * any other action.
     */
    @Override
    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {

        String action = intent.getAction();

        boolean handled = false;

        if (intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            if (action.equals(MediaControlIntent.ACTION_PLAY)) {
                handled = handlePlay(intent, callback);
            } else if (action.equals(MediaControlIntent.ACTION_SEEK)) {
                handled = handleSeek(intent, callback);
            } else if (action.equals(MediaControlIntent.ACTION_GET_STATUS)) {
                handled = handleGetStatus(intent, callback);
            } else if (action.equals(MediaControlIntent.ACTION_PAUSE)) {
                handled = handlePause(intent, callback);
            } else if (action.equals(MediaControlIntent.ACTION_RESUME)) {
                handled = handleResume(intent, callback);
            } else if (action.equals(MediaControlIntent.ACTION_STOP)) {
                handled = handleStop(intent, callback);
            }
        }

        return handled;
    }

    private boolean handlePlay(Intent intent, MediaRouter.ControlRequestCallback callback) {

        Uri uri = intent.getData();
        // Play fails only when the intent has no data URI.
        if (uri == null) {
            Log.d("MyRouteController", "handlePlay null uri");
            return false;
        }

        String mimeType = intent.getType();
        long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
        Bundle metadata = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
        Bundle headers = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_HTTP_HEADERS);
        PendingIntent statusIntent = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
        // HTTP headers are copied into a map, with each value cast to String.
        Map map = new HashMap<String,String>();
        if (headers != null) {
            for (String key : headers.keySet()) {
                map.put(key, (String) headers.get(key));
            }
        }
        String sessionId = "";
        // Each play gets a fresh random item id, which callers must send back in seek and
        // get-status requests.
        PlaylistItem item = new PlaylistItem(sessionId, UUID.randomUUID().toString(),
            uri, map, mimeType, metadata, position, statusIntent);
        currentItem = item;

        // loadItem may change the item's state and position before the reply is built, so the
        // result reflects them. For FireRouteController that means buffering at position 0.
        loadItem(currentItem);

        if (callback != null) {
            Bundle b = new Bundle();
            b.putString(MediaControlIntent.EXTRA_SESSION_ID, item.getSessionId());
            b.putString(MediaControlIntent.EXTRA_ITEM_ID, item.getItemId());
            b.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, item.getStatus().asBundle());
            callback.onResult(b);
        }
        return true;
    }

    private boolean handleSeek(Intent intent, MediaRouter.ControlRequestCallback callback) {

        String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
        // With no item or a different item id, returns false as not handled and leaves the
        // callback unanswered.
        if (currentItem==null || !currentItem.getItemId().equals(itemId)) {
            return false;
        }
        long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
        boolean ok = seekTo(currentItem, position);

        if (callback!=null) {
            if (ok) {
                Bundle b = new Bundle();
                b.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
                callback.onResult(b);
            } else {
                callback.onError("failed to seek", null);
            }
        }
        return true;
    }

    private boolean handleGetStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {

        String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
        if (currentItem==null || !currentItem.getItemId().equals(itemId)) {
            return false;
        }

        // Refreshes the item from the subclass first so the reply carries the current state.
        // Unlike updateStatus, it sends no broadcast.
        updateItem(currentItem);

        if (callback != null) {
            Bundle b = new Bundle();
            b.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
            callback.onResult(b);
        }
        return true;
    }

    private boolean handlePause(Intent intent, MediaRouter.ControlRequestCallback callback) {

        // Pause, resume and stop act without checking the item id. They always report handled, and
        // pause and resume include a status only when there is a current item.
        pausePlayback();

        if (callback != null && currentItem!=null) {
            Bundle b = new Bundle();
            b.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
            callback.onResult(b);
        }
        return true;
    }

    private boolean handleResume(Intent intent, MediaRouter.ControlRequestCallback callback) {

        startPlayback();

        if (callback != null && currentItem!=null) {
            Bundle b = new Bundle();
            b.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, currentItem.getStatus().asBundle());
            callback.onResult(b);
        }
        return true;
    }

    private boolean handleStop(Intent intent, MediaRouter.ControlRequestCallback callback) {

        stopPlayback();

        // Stop replies with an empty bundle.
        if (callback != null) {
            Bundle b = new Bundle();
            callback.onResult(b);
        }
        return true;
    }

}
