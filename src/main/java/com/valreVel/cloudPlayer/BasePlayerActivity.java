package com.valreVel.cloudPlayer;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTMediaRouteActionProvider;
import com.valreVel.media.routing.AirTunesProvider;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.Log;
import com.valreVel.util.NetUtils;
import com.valreVel.widget.BottomSheetMenu;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.OnStartDragListener;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Shell of every browse screen: the navigation drawer to the other screens, the mini player with
 * the play queue in a bottom sheet, the search view, the media-route button, and the bridge from
 * the lists to AudioPlayerService.
 */
public abstract class BasePlayerActivity extends BaseActivity implements SearchView.OnQueryTextListener, NavigationView.OnNavigationItemSelectedListener, ServiceConnection, OnStartDragListener, BottomSheetMenu.Listener
{
    private static final String TAG = "BasePlayerActivity";

    public static final String cloudPlaylistsPromptedKey = "CloudPlaylistsPrompted";

    private static final int REQUEST_NOTIFICATION_PERMISSION = 4350;

    private static final int MENU_SEARCH = 0x5ea4c4;
    private static final int MENU_MEDIA_ROUTE = 0x5ea4c5;
    private static final int MENU_EQUALIZER = 0x5ea4c6;

    public MediaRouter mediaRouter;
    public MediaRouteSelector routeSelector;
    public final MediaRouter.Callback routeCallback = new BasePlayerActivity$23(this);

    public AudioPlayerService playerService;
    public MediaControllerCompat mediaController;
    public MediaControllerCompat.TransportControls transportControls;

    /**
     * A queue handed over before the service is bound waits here and is played on connect.
     */
    public boolean serviceBound = false;
    public PlayQueue pendingQueue;
    public boolean pendingPlayWhenReady;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public boolean showingDrawer = true;

    public View contentContainer;
    public View playerSheet;
    public BottomSheetBehavior<View> bottomSheetBehavior;
    public DTSlidingQueueView queueView;
    public TextView nowPlayingTitle;
    public TextView nowPlayingSubtitle;
    public ImageButton miniPlayButton;
    /**
     * Floating play button over the content; hidden unless a screen shows it.
     */
    public FloatingActionButton playButton;
    public RecyclerView queueList;
    public ArrayPlayQueue.Adapter queueAdapter;
    public ItemTouchHelper queueTouchHelper;

    public SearchView searchView;

    // static helpers

    public static AudioPlayerService getPlayerService(BasePlayerActivity activity) {
        return activity.playerService;
    }

    /**
     * The route is handed to the player service, which moves playback onto it.
     */
    public static void applyRouteSelection(BasePlayerActivity activity, MediaRouter.RouteInfo route) {
        AudioPlayerService service = activity.playerService;
        if (service != null) {
            service.setMediaRoute(route);
        }
    }

    /**
     * true applies the route. false means the Apple TV must be paired first: the PIN it shows is
     * asked for, and the route is applied once pairing succeeds.
     */
    public static void applyRouteChange(final BasePlayerActivity activity, final MediaRouter.RouteInfo route, boolean paired) {
        if (paired) {
            applyRouteSelection(activity, route);
            return;
        }
        final AirTunesProvider provider = (AirTunesProvider)route.getProvider().getProviderInstance();
        final EditText pinView = new EditText(activity);
        pinView.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(activity)
            .setTitle(route.getName())
            .setView(pinView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Futures.addCallback(provider.pairRoute(route, pinView.getText().toString()), new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            applyRouteSelection(activity, route);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            notifyRouteError(activity, route, t);
                        }
                    }, TaskExecutors.MAIN_THREAD);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.mediaRouter.selectRoute(activity.mediaRouter.getDefaultRoute());
                }
            })
            .show();
    }

    /**
     * Playback falls back to the default route and the error is shown.
     */
    public static void notifyRouteError(BasePlayerActivity activity, MediaRouter.RouteInfo route, Throwable t) {
        Log.e(TAG, "route error: " + route.getName(), t);
        activity.mediaRouter.selectRoute(activity.mediaRouter.getDefaultRoute());
        String message = t.getMessage();
        Toast.makeText(activity.getApplicationContext(), message != null ? route.getName() + ": " + message : route.getName(), Toast.LENGTH_LONG).show();
    }

    // overridable

    /**
     * The drawer item of this screen; 0 for none.
     */
    public int getDefaultHeaderOffset() {
        return 0;
    }

    public boolean supportsMiniPlayer() {
        return true;
    }

    public boolean isMiniPlayerAllowed() {
        return true;
    }

    public boolean allowsMiniPlayer() {
        return true;
    }

    /**
     * Asked on every refresh: false hides the sheet for now.
     */
    public boolean shouldShowMiniPlayer() {
        return true;
    }

    /**
     * The floating play button was pressed while nothing is queued.
     */
    public void onPlayerClosed() {
    }

    public void refreshNavigationState() {
        if (navigationView != null) {
            int id = getDefaultHeaderOffset();
            if (id != 0 && navigationView.getMenu().findItem(id) != null) {
                navigationView.setCheckedItem(id);
            }
        }
    }

    public void onEnterTransitionEnd() {
    }

    public void refreshUi() {
        refreshMiniPlayer();
    }

    // messages and messages to the user

    public void sendBackgroundMessage(int what) {
        postMessage(what);
    }

    public void sendBackgroundMessage(int what, @Nullable Object object, int arg0) {
        postMessageWithObjectAndArg(what, object, arg0);
    }

    public void sendEmptyBackgroundMessage(int what) {
        postMessage(what);
    }

    public void sendUiMessage(int what, @Nullable Object object, int arg0) {
        sendUiMessageWithObjectAndArg(what, object, arg0);
    }

    public void showToast(int resId) {
        showShortMessage(resId);
    }

    /**
     * From Android 13 notifications need the user's permission.
     */
    public boolean shouldRequestNotificationPermission() {
        return Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    public void requestNotificationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
    }

    /**
     * Option sheets shown by a screen are handled by that screen; none is handled here.
     */
    @Override
    public boolean onItemSelected(BottomSheetMenu menu, MenuItem item) {
        return false;
    }

    // life cycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        contentContainer = findViewById(R.id.main_container);
        playerSheet = findViewById(R.id.player_sheet);

        setupDrawer();
        if (playerSheet != null) {
            // the sheet behaviour needs the coordinator layout of activity_base
            if (supportsMiniPlayer() && isMiniPlayerAllowed() && playerSheet.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                setupPlayerSheet();
            } else {
                playerSheet.setVisibility(View.GONE);
            }
        }
        setupPlayButton();

        mediaRouter = MediaRouter.getInstance(context);
        routeSelector = new MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
            .build();

        getSupportFragmentManager().addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshNavigationState();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        refreshNavigationState();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        serviceBound = bindService(new Intent(this, AudioPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        mediaRouter.removeCallback(routeCallback);
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
        playerService = null;
        mediaController = null;
        transportControls = null;
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        if (queueAdapter != null) {
            queueAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            setBottomSheetExpanded(false, true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * At the root of a screen with a drawer, the toolbar's navigation button opens the drawer;
     * elsewhere it goes back.
     */
    @Override
    public void closeActivity()
    {
        if (drawerLayout != null && showingDrawer && isBackStackEmpty()) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else if (!isBackStackEmpty()) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.closeActivity();
        }
    }

    // player service

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        playerService = ((AudioPlayerService.LocalBinder)binder).getService();
        if (playerService.mediaSession != null) {
            mediaController = new MediaControllerCompat(this, playerService.mediaSession.getSessionToken());
            transportControls = mediaController.getTransportControls();
            mediaController.registerCallback(controllerCallback);
        }
        if (pendingQueue != null) {
            PlayQueue queue = pendingQueue;
            pendingQueue = null;
            playerService.setPlayQueue(queue, pendingPlayWhenReady);
        }
        refreshMiniPlayer();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        playerService = null;
        mediaController = null;
        transportControls = null;
    }

    public final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            refreshMiniPlayer();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            refreshMiniPlayer();
        }

        @Override
        public void onQueueChanged(List queue) {
            refreshMiniPlayer();
        }
    };

    public boolean isPlayerVisible() {
        return playerSheet != null && playerSheet.getVisibility() == View.VISIBLE;
    }

    /**
     * The service is started as well as bound, so playback outlives this screen.
     */
    public void playQueueWhenReady(PlayQueue queue, boolean playWhenReady)
    {
        if (playerService != null) {
            playerService.setPlayQueue(queue, playWhenReady);
            refreshMiniPlayer();
        } else {
            pendingQueue = queue;
            pendingPlayWhenReady = playWhenReady;
        }
        startService(new Intent(this, AudioPlayerService.class));
    }

    public void startPlayback(ArrayPlayQueue queue, boolean playWhenReady) {
        playQueueWhenReady(queue, playWhenReady);
    }

    public void moveToBackground() {
        moveTaskToBack(true);
    }

    /**
     * Only items without a local copy (flag bit 1 clear) need a network connection.
     */
    public boolean checkPlaybackDataUse(int flags)
    {
        if ((flags & 1) == 0 && !NetUtils.isNetworkConnected(getApplicationContext())) {
            showShortMessage(R.string.wifi_not_connected);
            return false;
        }
        return true;
    }

    /**
     * The message's %s gets the count as "N songs".
     */
    public void showSongCountToast(int resId, int count, boolean longDuration) {
        showQuantityMessageInternal(resId, R.plurals.Nsongs, count, longDuration);
    }

    public void startVideoPlayer(Uri mediaUri)
    {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.setData(mediaUri);
        startActivity(intent);
    }

    // opening items

    public void openAlbum(long albumId, String albumName, String artworkUriString)
    {
        Intent intent = new Intent(this, AlbumsActivity.class);
        intent.putExtra("AlbumId", albumId);
        intent.putExtra("AlbumName", albumName);
        intent.putExtra("AlbumArtworkUri", artworkUriString);
        startActivity(intent);
    }

    public void openArtist(long artistId, String artistName)
    {
        Intent intent = new Intent(this, ArtistsActivity.class);
        intent.putExtra("ArtistId", artistId);
        intent.putExtra("ArtistName", artistName);
        startActivity(intent);
    }

    /**
     * A tapped item of a list: its media, in list order, become the new queue.
     */
    public void onUriOpened(Uri contentUri, long itemId, String title)
    {
        handleMediaCommand(contentUri, new Long[]{itemId}, R.id.menu_add_to_new_queue);
    }

    public void showItemOptionMenu(Uri contentUri, long itemId, String title, int flags)
    {
        if (!checkPlaybackDataUse(flags)) {
            return;
        }
        if (NGMediaStore.Video.videoUri.equals(contentUri)) {
            // a video of the videos list plays in the video player
            startVideoPlayer(NGMediaStore.Media.buildMediaUri(itemId));
            return;
        }
        onUriOpened(contentUri, itemId, title);
    }

    // commands on a selection

    public interface MediaIdsCallback {
        void onMediaIds(ArrayList<Long> mediaIds);
    }

    /**
     * The media ids of the given items are looked up off the main thread; the callback runs on the
     * main thread.
     */
    public void loadMediaIds(final Uri contentUri, final Long[] itemIds, final MediaIdsCallback callback)
    {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Long> mediaIds = new ArrayList<>();
                for (Long itemId : itemIds) {
                    ArrayList<Long> ids = NGMediaProviderUtil.getMediaIds(context, itemId, contentUri);
                    if (ids != null) {
                        mediaIds.addAll(ids);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            callback.onMediaIds(mediaIds);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    public void handleMediaCommand(Uri contentUri, Long[] itemIds, final int command)
    {
        if (itemIds == null || itemIds.length == 0) {
            return;
        }
        loadMediaIds(contentUri, itemIds, new MediaIdsCallback() {
            @Override
            public void onMediaIds(ArrayList<Long> mediaIds) {
                if (mediaIds.isEmpty()) {
                    return;
                }
                PlayQueue current = playerService != null ? playerService.getPlayQueue() : null;
                if (command == R.id.menu_add_to_queue && current instanceof ArrayPlayQueue) {
                    ((ArrayPlayQueue)current).addItems(mediaIds, NGMediaStore.Domain.class);
                    showQueuedToast(mediaIds.size());
                } else if (command == R.id.menu_add_to_queue_next && current instanceof ArrayPlayQueue) {
                    ((ArrayPlayQueue)current).playNext(mediaIds, NGMediaStore.Domain.class);
                    showQueuedToast(mediaIds.size());
                } else if (command == R.id.menu_add_to_playlist) {
                    showNewPlaylistDialog(mediaIds.toArray(new Long[0]));
                } else if (command == R.id.menu_edit_metadata) {
                    startActivity(MetadataEditorActivity.newIntent(BasePlayerActivity.this, mediaIds.toArray(new Long[0])));
                } else {
                    // a new queue, also when there is no queue to add to
                    playQueueWhenReady(new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class), true);
                }
            }
        });
    }

    public final void showQueuedToast(int count) {
        showToast(String.format(getResources().getQuantityString(R.plurals.NNNtrackstoplayqueue, count), count), false);
    }

    public void shuffleItems(long[] itemIds, Uri contentUri)
    {
        Long[] ids = new Long[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            ids[i] = itemIds[i];
        }
        loadMediaIds(contentUri, ids, new MediaIdsCallback() {
            @Override
            public void onMediaIds(ArrayList<Long> mediaIds) {
                if (mediaIds.isEmpty()) {
                    return;
                }
                ArrayPlayQueue queue = new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class);
                queue.setShuffleEnabled(true);
                playQueueWhenReady(queue, true);
                if (mediaIds.size() > 1) {
                    showSongCountToast(R.string.shuffled_x, mediaIds.size(), false);
                }
            }
        });
    }

    /**
     * Asks for a name and creates a playlist holding the given media (none for null).
     */
    public void showNewPlaylistDialog(final Long[] mediaIds)
    {
        final EditText nameView = new EditText(this);
        nameView.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
            .setTitle(R.string.new_playlist)
            .setView(nameView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String name = nameView.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    final Context context = getApplicationContext();
                    final List<Long> tracks = mediaIds != null ? Arrays.asList(mediaIds) : new ArrayList<Long>();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NGMediaProviderUtil.createPlaylist(context, name, tracks, System.currentTimeMillis());
                        }
                    }, TAG).start();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * After confirmation the items are deleted through the content provider: from the playlist
     * for a members uri, else from the library.
     */
    public void requestDeleteSelection(final Uri contentUri, final Long[] itemIds, final boolean isPlaylist)
    {
        if (itemIds == null || itemIds.length == 0) {
            return;
        }
        final int titleId = isPlaylist ? R.string.remove : R.string.menu_delete;
        new AlertDialog.Builder(this, getAlertDialogThemeResId())
            .setTitle(titleId)
            .setMessage(getString(R.string.delete_song_desc, getResources().getQuantityString(R.plurals.Nitems, itemIds.length, itemIds.length)))
            .setPositiveButton(titleId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Context context = getApplicationContext();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int removed = 0;
                            for (Long id : itemIds) {
                                try {
                                    if (isPlaylist) {
                                        removed += context.getContentResolver().delete(ContentUris.withAppendedId(contentUri, id), null, null);
                                        continue;
                                    }
                                    // the media of the item, with their files on the device
                                    ArrayList<Long> mediaIds = NGMediaProviderUtil.getMediaIds(context, id, contentUri);
                                    for (long mediaId : mediaIds != null ? mediaIds : new ArrayList<Long>()) {
                                        String localPath = MediaLibraryService.Companion.getLocalPath(context, mediaId);
                                        if (localPath != null && !new File(localPath).delete()) {
                                            Log.warn(TAG, "could not delete " + localPath);
                                        }
                                        removed += context.getContentResolver().delete(NGMediaStore.Media.buildMediaUri(mediaId), null, null);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "delete error " + contentUri + " " + id, e);
                                }
                            }
                            final int count = removed;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.items_removed, count), false);
                                }
                            });
                        }
                    }, TAG).start();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    // navigation drawer

    /**
     * The drawer wraps the layout's root and lists the screens enabled in configure_nav, in
     * SettingsUtils.navKeys order.
     */
    public void setupDrawer()
    {
        if (getDefaultHeaderOffset() == 0) {
            showingDrawer = false;
            return;
        }
        ViewGroup content = findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        content.removeView(root);

        drawerLayout = new DrawerLayout(this);
        drawerLayout.addView(root, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        navigationView = new NavigationView(this);
        DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = GravityCompat.START;
        drawerLayout.addView(navigationView, lp);
        content.addView(drawerLayout);

        Context context = getApplicationContext();
        Set<String> enabled = SettingsUtils.getEnabledScreens(context);
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < SettingsUtils.navKeys.length; i++) {
            String key = SettingsUtils.navKeys[i];
            if (enabled != null && !enabled.contains(key)) {
                continue;
            }
            int titleId = getResources().getIdentifier(key, "string", getPackageName());
            MenuItem item = menu.add(Menu.NONE, SettingsUtils.navIds[i], i, titleId != 0 ? getString(titleId) : key);
            item.setCheckable(true);
        }
        // the settings, below the screens
        menu.add(Menu.CATEGORY_SECONDARY, R.id.nav_settings, SettingsUtils.navKeys.length, R.string.settings)
                .setIcon(R.drawable.ic_menu_preferences);
        navigationView.setNavigationItemSelectedListener(this);

        if (toolbar != null && showingDrawer) {
            toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == getDefaultHeaderOffset()) {
            // back to the root of this screen
            getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        Class target = null;
        if (id == R.id.nav_albums) target = AlbumsActivity.class;
        else if (id == R.id.nav_artists) target = ArtistsActivity.class;
        else if (id == R.id.nav_playlists) target = PlaylistsActivity.class;
        else if (id == R.id.nav_folders) target = FoldersActivity.class;
        else if (id == R.id.nav_songs) target = SongsActivity.class;
        else if (id == R.id.nav_genres) target = GenresActivity.class;
        else if (id == R.id.nav_composers) target = ComposersActivity.class;
        else if (id == R.id.nav_radio) target = RadioActivity.class;
        else if (id == R.id.nav_podcasts) target = PodcastsActivity.class;
        else if (id == R.id.nav_videos) target = VideosActivity.class;
        if (target == null) {
            return false;
        }
        Intent intent = new Intent(this, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // one browse screen at a time
        finish();
        overridePendingTransition(0, 0);
        return true;
    }

    // mini player and play queue

    /**
     * The floating button sits at the bottom end of the coordinator layout that holds the player
     * sheet. It toggles playback, or with nothing queued hands over to onPlayerClosed.
     */
    public void setupPlayButton()
    {
        playButton = new FloatingActionButton(this);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayQueue queue = playerService != null ? playerService.getPlayQueue() : null;
                if (queue == null || queue.getCurrentItem() == null || transportControls == null) {
                    onPlayerClosed();
                } else if (isPlaying()) {
                    transportControls.pause();
                } else {
                    transportControls.play();
                }
            }
        });
        if (playerSheet != null && playerSheet.getParent() instanceof CoordinatorLayout) {
            int margin = (int)(16 * getResources().getDisplayMetrics().density);
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            lp.setMargins(margin, margin, margin, margin);
            ((CoordinatorLayout)playerSheet.getParent()).addView(playButton, lp);
        }
    }

    public void setupPlayerSheet()
    {
        float density = getResources().getDisplayMetrics().density;
        int peekHeight = (int)(72 * density);

        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        TypedValue background = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        sheet.setBackgroundResource(background.resourceId);

        LinearLayout miniPlayer = new LinearLayout(this);
        miniPlayer.setOrientation(LinearLayout.HORIZONTAL);
        miniPlayer.setGravity(Gravity.CENTER_VERTICAL);

        queueView = new DTSlidingQueueView(this, null);
        queueView.dataSource = queueDataSource;
        queueView.listener = queueListener;
        miniPlayer.addView(queueView, new LinearLayout.LayoutParams(peekHeight * 2, peekHeight));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        nowPlayingTitle = new TextView(this);
        nowPlayingTitle.setSingleLine(true);
        nowPlayingSubtitle = new TextView(this);
        nowPlayingSubtitle.setSingleLine(true);
        titles.addView(nowPlayingTitle);
        titles.addView(nowPlayingSubtitle);
        miniPlayer.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBottomSheetExpanded(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED, true);
            }
        });

        miniPlayButton = new ImageButton(this);
        miniPlayButton.setBackground(null);
        miniPlayButton.setImageResource(android.R.drawable.ic_media_play);
        miniPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transportControls == null) {
                    return;
                }
                if (isPlaying()) {
                    transportControls.pause();
                } else {
                    transportControls.play();
                }
            }
        });
        miniPlayer.addView(miniPlayButton, new LinearLayout.LayoutParams(peekHeight, peekHeight));
        sheet.addView(miniPlayer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, peekHeight));

        queueList = new RecyclerView(this);
        queueList.setLayoutManager(new LinearLayoutManager(this));
        queueAdapter = new ArrayPlayQueue.Adapter(this, this);
        queueList.setAdapter(queueAdapter);
        queueTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                ArrayPlayQueue queue = queueAdapter.getPlayQueue();
                if (queue == null) {
                    return false;
                }
                queue.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        queueTouchHelper.attachToRecyclerView(queueList);
        sheet.addView(queueList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(360 * density)));

        ((ViewGroup)playerSheet).addView(sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(playerSheet);
        bottomSheetBehavior.setPeekHeight(peekHeight);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        if (contentContainer != null) {
            contentContainer.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (queueTouchHelper != null) {
            queueTouchHelper.startDrag(viewHolder);
        }
    }

    public final DTSlidingQueueView.DataSource queueDataSource = new DTSlidingQueueView.DataSource() {
        @Override
        public int getCount() {
            ArrayPlayQueue queue = getArrayPlayQueue();
            return queue != null ? queue.size() : 0;
        }

        @Override
        public int getCurrentIndex() {
            ArrayPlayQueue queue = getArrayPlayQueue();
            return queue != null ? queue.getCurrentPos() : -1;
        }

        @Override
        public DTSlidingQueueView.CacheDrawable getDrawableAt(int index) {
            ArrayPlayQueue queue = getArrayPlayQueue();
            if (queue == null) {
                return null;
            }
            return ArtworkCache.getInstance(getApplicationContext()).getArtworkForItem(queue.getItem(index), 0);
        }
    };

    public final DTSlidingQueueView.Listener queueListener = new DTSlidingQueueView.Listener() {
        @Override
        public void onTapped(int index) {
            setBottomSheetExpanded(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED, true);
        }

        @Override
        public void onLongPressed(int index) {
        }

        @Override
        public void onMovedForward(int index) {
            if (transportControls != null) {
                transportControls.skipToNext();
            }
        }

        @Override
        public void onMovedBackward(int index) {
            if (transportControls != null) {
                transportControls.skipToPrevious();
            }
        }
    };

    public final ArrayPlayQueue getArrayPlayQueue() {
        PlayQueue queue = playerService != null ? playerService.getPlayQueue() : null;
        return queue instanceof ArrayPlayQueue ? (ArrayPlayQueue)queue : null;
    }

    public final boolean isPlaying() {
        if (mediaController == null || mediaController.getPlaybackState() == null) {
            return false;
        }
        return mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * The sheet shows while there is something in the queue.
     */
    public void refreshMiniPlayer()
    {
        if (bottomSheetBehavior == null) {
            return;
        }
        PlayQueue queue = playerService != null ? playerService.getPlayQueue() : null;
        MediaItem item = queue != null ? queue.getCurrentItem() : null;
        if (item == null || !shouldShowMiniPlayer()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return;
        }
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // The item's title and artist are in its metadata (its displayName and subtitle fields
        // hold the item's id and mime type).
        MediaMetadataCompat meta = item.metadata;
        nowPlayingTitle.setText(meta != null ? meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null);
        nowPlayingSubtitle.setText(meta != null ? meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) : null);
        miniPlayButton.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        ArrayPlayQueue arrayQueue = getArrayPlayQueue();
        if (arrayQueue != null && queueAdapter.getPlayQueue() != arrayQueue) {
            queueAdapter.setPlayQueue(arrayQueue);
        }
        queueView.invalidate();
    }

    public void setBottomSheetExpanded(boolean expanded, boolean animate)
    {
        if (bottomSheetBehavior == null || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            return;
        }
        int state = expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED;
        if (animate) {
            bottomSheetBehavior.setState(state);
        } else {
            bottomSheetBehavior.setState(state);
            playerSheet.requestLayout();
        }
    }

    // options menu: search, media route and equalizer

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuItem routeItem = menu.add(Menu.NONE, MENU_MEDIA_ROUTE, 100, androidx.mediarouter.R.string.mr_button_content_description);
        routeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        DTMediaRouteActionProvider provider = new DTMediaRouteActionProvider(this);
        provider.setRouteSelector(routeSelector);
        androidx.core.view.MenuItemCompat.setActionProvider(routeItem, provider);
        menu.add(Menu.NONE, MENU_EQUALIZER, 101, R.string.equalizer);

        Fragment fragment = getMainFragment();
        // A pager screen (podcasts) has no main fragment: its onQueryTextSubmit takes the query.
        if (fragment instanceof BaseFragment || findViewById(R.id.main_pager) != null) {
            MenuItem searchItem = menu.add(Menu.NONE, MENU_SEARCH, 0, android.R.string.search_go);
            searchItem.setIcon(android.R.drawable.ic_menu_search);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchView = new SearchView(getSupportActionBar() != null ? getSupportActionBar().getThemedContext() : this);
            searchView.setOnQueryTextListener(this);
            // Closing the search may end the screen (a search-only screen finishes and keeps it open).
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return allowsMiniPlayer();
                }
            });
            searchItem.setActionView(searchView);
            String filter = fragment instanceof BaseFragment ? ((BaseFragment)fragment).getFilter() : null;
            if (filter != null && !filter.isEmpty()) {
                searchItem.expandActionView();
                searchView.setQuery(filter, false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_EQUALIZER) {
            startActivity(new Intent(this, EqualizerActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The query filters the list shown in the main container.
     */
    public boolean applySearchQuery(String query)
    {
        Fragment fragment = getMainFragment();
        if (fragment instanceof BaseFragment) {
            return ((BaseFragment)fragment).setFilter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        if (searchView != null) {
            searchView.clearFocus();
        }
        return applySearchQuery(query);
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        return applySearchQuery(newText);
    }
}
