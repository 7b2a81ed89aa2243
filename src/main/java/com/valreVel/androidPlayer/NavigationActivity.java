package com.valreVel.androidPlayer;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.valreVel.providers.media.shared.DtMediaStore;

import java.io.InputStream;

/**
 * An older library screen in one section of the app ("NavArtists", ...): the fragments it shows go
 * into the content container, back steps up through its levels (navigateBack) and the action bar
 * carries its title and home/up.
 *
 * Intent extras: "embedded" (shown inside another screen: no headers, no artwork), "standalone"
 * (opened by itself, not inside its section: back leaves at once), "sortable" (defaults to true).
 */
public abstract class NavigationActivity extends BaseFragmentActivity {
    private static final String TAG = "NavigationActivity";

    /** Artwork kind of getArtwork: an album's cover. */
    public static final int ARTWORK_ALBUM = 31;

    protected boolean embedded = false;
    private boolean mStandalone = false;
    private boolean mSortable = true;
    private boolean mDismissable = false;
    private boolean mUpNavigationEnabled = false;
    private CharSequence mActivityTitle = null;

    /**
     * The section of the app this screen belongs to.
     */
    protected abstract String getNavSection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        embedded = intent.getBooleanExtra("embedded", false);
        mStandalone = intent.getBooleanExtra("standalone", false);
        mSortable = intent.getBooleanExtra("sortable", true);
        super.onCreate(savedInstanceState);
        setUpNavigationEnabled(isHomeUpEnabled());
        Log.d(TAG, "section " + getNavSection() + (embedded ? " (embedded)" : ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        CharSequence title = getActionBarTitle();
        if (title != null) {
            setActivityTitle(title);
        }
    }

    protected int getContentContainerId() {
        return R.id.frag_content;
    }

    protected boolean isStandalone() {
        return mStandalone;
    }

    protected boolean canSort() {
        return mSortable;
    }

    /**
     * A dismissable screen closes with back when it has no level to step up to.
     */
    protected void setDismissable(boolean dismissable) {
        mDismissable = dismissable;
    }

    protected boolean isDismissable() {
        return mDismissable;
    }

    /**
     * The title of the level shown now; by default the activity's own.
     */
    protected String getDisplayTitle() {
        return getTitle() != null ? getTitle().toString() : null;
    }

    protected String getActionBarTitle() {
        return getDisplayTitle();
    }

    protected boolean isHomeUpEnabled() {
        return true;
    }

    protected boolean shouldShowDrawer() {
        return !embedded;
    }

    public void setUpNavigationEnabled(boolean enabled) {
        mUpNavigationEnabled = enabled;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Shows the title in the action bar and the breadcrumb.
     */
    protected void setActivityTitle(CharSequence title) {
        mActivityTitle = title;
        setTitle(title);
        if (hasBreadcrumb()) {
            setBreadcrumbState(-1, -1, title != null ? title.toString() : null);
        }
    }

    public CharSequence getActivityTitle() {
        return mActivityTitle;
    }

    /**
     * Back: leaves the screen. Screens with levels step up through them first.
     */
    protected void navigateBack() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            navigateBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        initMenu(menu);
        return true;
    }

    /**
     * The screen's menu: "add features" leads to the store; screens that are the store hide it.
     */
    protected void initMenu(Menu menu) {
        if (menu.findItem(R.id.menu_add_features) == null) {
            menu.add(Menu.NONE, R.id.menu_add_features, Menu.NONE, R.string.add_features);
        }
        hideAddFeatureItem(menu);
    }

    protected void hideAddFeatureItem(Menu menu) {
        // only when the pro key is there: nothing is left to add
        MenuItem item = menu.findItem(R.id.menu_add_features);
        if (item != null && SettingsUtils.isPreferenceSaved(this)) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mUpNavigationEnabled) {
            navigateBack();
            return true;
        }
        if (item.getItemId() == R.id.menu_add_features) {
            startActivity(new Intent("com.valreVel.androidPlayer.store.feature").setPackage(getPackageName()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The header title of a list the screen shows; none by default.
     */
    public String getSectionTitle(Fragment caller, int listtype, long id2) {
        return null;
    }

    /**
     * Artwork for a list the screen shows: an album's cover (ARTWORK_ALBUM, id the album),
     * read from the library, or the unknown album picture when asked for a default. Null
     * otherwise.
     */
    public Bitmap getArtwork(Fragment caller, int type, long id, View animView, boolean retrieveDefault) {
        Bitmap bitmap = null;
        if (type == ARTWORK_ALBUM && id >= 0) {
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(DtMediaStore.Album.getAlbumArtUri(id));
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.d(TAG, "no artwork for album " + id + ": " + e);
            } finally {
                if (in != null) {
                    try { in.close(); } catch (java.io.IOException ignored) { }
                }
            }
            if (bitmap == null && retrieveDefault) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.albumart_mp_unknown);
            }
        }
        return bitmap;
    }

    /**
     * Started to pick an item (ACTION_PICK or GET_CONTENT): the choice goes back to the caller.
     */
    protected boolean isPickerMode() {
        String action = getIntent().getAction();
        return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action);
    }

    /**
     * The level shown changed: the action bar takes its title and menu again.
     */
    protected void refreshActionBar() {
        CharSequence title = getActionBarTitle();
        if (title != null) {
            setTitle(title);
        }
        invalidateOptionsMenu();
    }

    /**
     * Called after the screen stepped to another level; up navigation follows the new level.
     */
    protected void onNavigationChanged() {
        setUpNavigationEnabled(isHomeUpEnabled());
    }

    /**
     * Tells the playback service that the queue was changed through the library (songs added to
     * the queue), after the given delay (ms) so the provider's writes are in.
     */
    protected void notifyPlaybackService(final boolean queueChanged, long delayMillis) {
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queueChanged) {
                    sendBroadcast(new Intent("com.valreVel.androidPlayer.queuechanged").setPackage(getPackageName()));
                }
            }
        }, delayMillis);
    }

    /**
     * The biography shown over a list the screen shows; none by default.
     */
    public String getBiography(Fragment caller, int type, long id2) {
        return null;
    }

    /**
     * The list fragments report the item chosen in them to the screen (FragmentHost), by the
     * kind of their list: "Artist", "Album" or "Playlist".
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if ((fragment instanceof OnItemClick.Speaker) && (this instanceof FragmentHost)) {
            final Fragment caller = fragment;
            final String type = (fragment instanceof ArtistListFragment) ? "Artist"
                    : (fragment instanceof AlbumListFragment || fragment instanceof AlbumGridFragment) ? "Album"
                    : (fragment instanceof PlaylistListFragment) ? "Playlist" : null;
            ((OnItemClick.Speaker) fragment).setOnItemClickListener(new OnItemClick.Listener() {
                @Override
                public void onItemClick(long id, String name) {
                    ((FragmentHost) NavigationActivity.this).onFragmentAction(caller, type, id, name, null);
                }
            });
        }
    }
}
