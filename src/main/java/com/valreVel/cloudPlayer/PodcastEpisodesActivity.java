/*
 * Shows one podcast's episodes under a collapsing app bar that displays the podcast's artwork.
 * Intent extras supply the id, title, artwork and subscription state so the screen can draw right
 * away. A cursor loader on the podcast row then refreshes those values and the options menu, and
 * may start one feed update per activity instance. Menu actions and leaving the screen post
 * message codes that handleMessage2 turns into episode queries, download requests or updates.
 * Artwork is read from ArtworkCache at two levels, 1 and 0, and the bitmap's bottom-left pixel
 * tints the app bar.
 */
package com.valreVel.cloudPlayer;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.androidPlayer.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.GraphicsUtils;
import com.valreVel.util.ViewUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class PodcastEpisodesActivity extends PodcastBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onCreate on a fresh start; after recreation it is looked up again by the tag
     * "PodcastEpisodesFragment".
     */
    public PodcastEpisodesFragment episodesFragment = null;

    public FloatingActionButton fab2 = null;

    public ImageView artworkView = null;

    /**
     * The drawable currently shown. Only applyArtwork replaces it, and it clears the pending flag
     * on the drawable it replaces.
     */
    public ArtworkCache.CacheDrawable artworkDrawable = null;
    public boolean hasNewEpisodes = false;
    /**
     * Starts true so the download-all item is visible before the first load. onLoadFinished
     * compares against it to decide whether the menu must be rebuilt.
     */
    public boolean hasUndownloadedEpisodes = true;

    public boolean subscribed = false;
    public long podcastId = -1;
    public String podcastTitle = null;

    public boolean collapsed = false;
    /**
     * Keeps the update check in onLoadFinished to one run per instance, even though the loader can
     * deliver results many times.
     */
    public boolean updateChecked = false;

    /**
     * Message codes passed to sendBackgroundMessage and dispatched in handleMessage2.
     */
    private static final int DOWNLOAD_ALL_EPISODES = 18400;
    private static final int mark_all_episodes_as_read = 18401;


    /**
     * No-op callbacks, so anonymous listeners override only the ones they need.
     */
    public static class SimpleTransitionListener implements Transition.TransitionListener {
        @Override public void onTransitionPause(Transition transition) {}
        @Override public void onTransitionResume(Transition transition) {}
        @Override public void onTransitionCancel(Transition transition) {}
        @Override public void onTransitionStart(Transition transition) {}
        @Override public void onTransitionEnd(Transition transition) {}
    }

    /**
     * The artwork background is always set. The scrims change only below luminance 0.6, so white
     * (luminance 1.0) keeps the current scrim. The status bar gets a darkened form of the same
     * color.
     */
    public final void applyPalette(int rgb) {
        artworkView.setBackgroundColor(rgb);
        // only tint the collapsed toolbar with dark enough colors
        if(ColorUtils.calculateLuminance(rgb) < 0.6){
            collapsingToolbar.setContentScrimColor(rgb);
            collapsingToolbar.setStatusBarScrimColor(GraphicsUtils.darken(rgb));
        }
    }

    /**
     * Passing null clears the view, releases the old drawable and leaves the palette unchanged.
     * For a non-null drawable, the color is sampled at x 5, y height minus 5, near the bottom-left
     * corner. The bitmap must therefore be at least 6 pixels wide and tall, or getPixel throws.
     */
    public final void applyArtwork(ArtworkCache.CacheDrawable cd) {
        ArtworkCache.CacheDrawable oldArtworkDrawable = artworkDrawable;
        artworkDrawable = cd;
        artworkView.setImageDrawable(artworkDrawable);
        if(oldArtworkDrawable != null){
            oldArtworkDrawable.setPending(false);
        }
        if(artworkDrawable != null){
            Bitmap bmp = artworkDrawable.getBitmap();
            applyPalette(bmp.getPixel(5, (bmp.getHeight() - 5)));
        }
    }

    /**
     * A null uri, or the uri already shown, does nothing. A cached level 1 drawable is used
     * directly. Otherwise a cached level 0 drawable, if any, is shown first and level 1 is
     * requested asynchronously. A null async result leaves the current artwork in place.
     */
    public void loadArtwork(String artworkUri){
        if(artworkUri == null){
            return;
        }
        if(artworkDrawable == null || !artworkUri.equals(artworkDrawable.getUri())){
            final ArtworkCache.CacheDrawable previousDrawable = ArtworkCache.requireInstance().getCachedDrawable(artworkUri, 1);
            if(previousDrawable != null){
                applyArtwork(previousDrawable);
                return;
            }
            ArtworkCache.CacheDrawable cd = ArtworkCache.requireInstance().getCachedDrawable(artworkUri, 0);
            if(cd != null){
                applyArtwork(cd);
            }
            ArtworkCache.requireInstance().loadArtworkAsync(artworkUri, 1, new ArtworkCache.Callback() {
                @Override
                public void onArtworkLoaded(ArtworkCache.CacheDrawable result) {
                    if(result == null){ return; }
                    applyArtwork(result);
                }
            });
        }
    }

    public void updateFabIcon(){
        // The icon matches fabClickListener: play when subscribed, add when not.
        fab2.setImageResource(subscribed ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_add_white_24dp);
    }

    @Override
    public float getAppBarElevation() {
        return 0;
    }

    @Override
    public int getToolbarIconColor() {
        return Color.WHITE;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_podcast_episodes;
    }

    @Override
    public void finishAfterTransition(){
        // When the bar is collapsed, the shared element would be off screen, so the activity
        // finishes without the return transition.
        if(collapsed){
            finish();
        }else{
            super.finishAfterTransition();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to run ahead of
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        getApplicationContext();

        final Window window = getWindow();
        window.setSharedElementsUseOverlay(false);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // The fade is lengthened by 50 ms, while the shared, enter and return transitions keep the
        // original length. With a 300 ms fade, the fade runs 350 ms and the transitions run 300
        // ms.
        long backgroundFadeDuration = window.getTransitionBackgroundFadeDuration();
        window.setTransitionBackgroundFadeDuration(backgroundFadeDuration + 50);
        Transition shared = window.getSharedElementEnterTransition();
        if(shared instanceof TransitionSet){
            DecelerateInterpolator di = new DecelerateInterpolator();
            TransitionSet ts = (TransitionSet)shared;
            // Each child transition gets the decelerate interpolator; a lone transition is left as
            // it is.
            for(int i=0;i<ts.getTransitionCount();i++){
                ts.getTransitionAt(i).setInterpolator(di);
            }
        }
        shared.setDuration(backgroundFadeDuration);
        // The button is hidden while the shared element moves. It is shown with its animation only
        // after onEnterTransitionEnd has run.
        shared.addListener(new SimpleTransitionListener(){
            @Override
            public void onTransitionStart(Transition transition) {
                fab2.setVisibility(View.GONE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                onEnterTransitionEnd();
                fab2.show();
            }

        });
        Transition enter = window.getEnterTransition();
        if(enter != null){
            enter.setDuration(backgroundFadeDuration);
        }
        Transition ret = window.getReturnTransition();
        if(ret != null){
            ret.setDuration(backgroundFadeDuration);
        }

        // With a scroll range of 500 and a toolbar height of 56, offset -444 gives 444 - 500 = -56
        // >= -56, which is collapsed. Offset -400 gives -100, which is not.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // collapsed once the remaining app bar is no taller than the toolbar
                collapsed = Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() >= -toolbar.getHeight();
            }
        });

        final Intent intent = getIntent();
        // Without the PlayerVisible extra, the player sheet is hidden and its bottom padding is
        // removed from the content.
        if(!intent.getBooleanExtra("PlayerVisible", false)){
            findViewById(R.id.player_sheet).setVisibility(View.GONE);
            ViewUtils.setPaddingBottom(contentContainer, 0);
        }


        // The id defaults to -1 when the extra is missing. The loader and fragment both use this
        // id.
        podcastId = intent.getLongExtra("PodcastId", -1);
        podcastTitle = intent.getStringExtra("PodcastTitle");
        setTitle(podcastTitle);

        artworkView = (ImageView) findViewById(R.id.appbar_image);

        final String artworkUri = intent.getStringExtra("PodcastArtworkUri");
        // The intent's artwork is shown at once; onLoadFinished may replace it with the stored
        // file.
        loadArtwork(artworkUri);
        subscribed = intent.getBooleanExtra("PodcastSubscribed", false);

        fab2 = (FloatingActionButton) findViewById(R.id.appbar_fab);
        fab2.setOnClickListener(fabClickListener);
        updateFabIcon();

        // The fragment manager recreates the fragment after a configuration change, so a new one
        // is added only on a fresh start. Adding one on every start would stack duplicates.
        if(savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            episodesFragment = PodcastEpisodesFragment.newInstance(podcastId);
            String desc = intent.getStringExtra("PodcastDescription");
            episodesFragment.setPodcastDescription(desc);
            ft.add(R.id.main_container, episodesFragment, "PodcastEpisodesFragment");
            ft.commit();
        }else{
            FragmentManager fm = getSupportFragmentManager();
            episodesFragment = (PodcastEpisodesFragment)fm.findFragmentByTag("PodcastEpisodesFragment");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // onLoadFinished reads each of these columns with getColumnIndexOrThrow, so a column
        // dropped here makes it throw.
        ArrayList<String> projection = new ArrayList<String>();
        projection.add("FullTitle");
        projection.add("Author");
        projection.add("ArtworkPath");
        projection.add("SubscriptionCount");
        projection.add("Description");
        projection.add("EpisodeCount");
        projection.add("DownloadedCount");
        projection.add("NewCount");
        projection.add("LastUpdate");

        Uri uri = NGPodcastStore.Podcast.getPodcastUri(podcastId);
        return new CursorLoader(getApplicationContext(), uri, projection.toArray(new String[projection.size()]), null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves every field as it was.
        if(data != null && data.moveToFirst()){
            podcastTitle = data.getString(data.getColumnIndexOrThrow("FullTitle"));
            final String desc = data.getString(data.getColumnIndexOrThrow("Description"));
            final String artworkPath = data.getString(data.getColumnIndexOrThrow("ArtworkPath"));
            final boolean subscribed2 = data.getInt(data.getColumnIndexOrThrow("SubscriptionCount")) > 0;

            // The podcast counts as having undownloaded episodes whenever the two counts differ.
            // For example, 10 episodes with 7 downloaded gives true.
            final boolean hasUndownloadedEpisodes2  = data.getInt(data.getColumnIndexOrThrow("DownloadedCount")) != data.getInt(data.getColumnIndexOrThrow("EpisodeCount"));
            hasNewEpisodes = data.getInt(data.getColumnIndexOrThrow("NewCount")) > 0;

            // The menu is rebuilt only when a value that drives item visibility changes.
            if(hasUndownloadedEpisodes != hasUndownloadedEpisodes2 || subscribed != subscribed2){
                hasUndownloadedEpisodes = hasUndownloadedEpisodes2;
                subscribed = subscribed2;
                invalidateOptionsMenu();
            }

            if(artworkPath != null){
                // The stored path becomes a file uri. loadArtwork ignores it if that uri is
                // already shown.
                loadArtwork("file://" + artworkPath);
            }

            setTitle(podcastTitle);

            updateFabIcon();

            // The description goes to the fragment only while not subscribed.
            if(!subscribed){
                episodesFragment.setPodcastDescription(desc);
            }

            if(!updateChecked){
                updateChecked = true;
                final Context c = getApplicationContext();
                boolean canDownloadArtwork = SettingsUtils.canDownloadArtwork(c);
                final long lastUpdate = data.getLong(data.getColumnIndexOrThrow("LastUpdate"));

                // refresh if never updated, or if older than an hour
                final boolean shouldUpdate = ((canDownloadArtwork && System.currentTimeMillis() - lastUpdate > 1000 * 60 * 60) || (lastUpdate == 0));
                // With artwork downloads allowed and a last update 90 minutes ago, 5,400,000 ms
                // exceeds 3,600,000 ms, so an update runs. A lastUpdate of 0 forces one even when
                // artwork downloads are not allowed.
                if(shouldUpdate){
                    Intent intent = new Intent(c, PodcastUpdateService.class);
                    // A subscribed podcast with artwork downloads allowed uses the
                    // subscribed-podcasts action; otherwise only this feed is updated. Either way,
                    // mark_new is false.
                    String action = (subscribed && canDownloadArtwork) ? "com.valreVel.podcast.update_subscribed_podcasts" : "com.valreVel.podcast.update_feed";
                    intent.setAction(action);
                    intent.putExtra("podcast_id", podcastId);
                    intent.putExtra("mark_new", false);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Visibility follows subscribed and hasUndownloadedEpisodes; invalidateOptionsMenu in
        // onLoadFinished reruns this.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.podcast_episodes_activity, menu);
        MenuItem actionItem = menu.findItem(R.id.menu_unsubscribe);
        if(actionItem != null){
            actionItem.setVisible(subscribed);
        }
        actionItem = menu.findItem(R.id.menu_download_all);
        if(actionItem != null){
            actionItem.setVisible(hasUndownloadedEpisodes);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog(podcastId, podcastTitle);
                return true;
            case R.id.menu_download_all:
                // Posts the code; the query and the download request happen later in
                // handleMessage2.
                sendBackgroundMessage(DOWNLOAD_ALL_EPISODES);
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleMessage2(Message msg) {
        final Context c = getApplicationContext();
        switch(msg.what){
            case DOWNLOAD_ALL_EPISODES:
                // Collects ids of this podcast's episodes whose Location is null, newest first.
                // They are copied into a primitive array for the intent extra. Three ids produce
                // one request for three episodes and a quantity message with count 3. No ids means
                // no request and no message.
                ArrayList<Long> ids = ContentUtils.queryLongColumn(c,
                        NGPodcastStore.Episode.getPodcastEpisodesUri(podcastId), "_id", "Location IS NULL", null, "PublicationDate DESC");
                if(ids != null && ids.size() > 0){
                    long[] ids2 = new long[ids.size()];
                    for(int i=0;i<ids2.length;i++){
                        ids2[i] = ids.get(i);
                    }
                    Intent intent = new Intent(c, PodcastUpdateService.class);
                    intent.setAction("com.valreVel.podcast.download_episode");
                    intent.putExtra("episode_ids", ids2);
                    c.startService(intent);
                    final int count = ids2.length;
                    showQuantityMessage(R.string.downloading_x, R.plurals.Nepisodes, count);
                }
                break;
            case mark_all_episodes_as_read:
                // No selection is given, so IsNew is cleared on every episode of this podcast.
                ContentValues values = new ContentValues(1);
                values.put("IsNew", false);
                c.getContentResolver().update(NGPodcastStore.Episode.getPodcastEpisodesUri(podcastId), values, null, null);
                break;
            default:
                // Unknown codes go to the superclass, and its result is returned.
                return super.handleMessage2(msg);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        final LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with this id on later resumes, handing back its
        // last cursor instead of building a new query.
        lm.initLoader(597510399, null, this);
    }

    public View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The subscribed flag can change through the loader, so each click checks the current
            // value.
            if(subscribed){
                playEpisode(podcastId);
            }else{
                subscribePodcast(podcastId);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onRestoreInstanceState restores these after onCreate, overriding the values read from
        // the intent.
        outState.putLong("PodcastId", podcastId);
        outState.putString("PodcastTitle", podcastTitle);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        podcastId = savedInstanceState.getLong("PodcastId");
        podcastTitle = savedInstanceState.getString("PodcastTitle");
    }

    @Override
    public void onDestroy(){
        // Only when the last load reported new episodes, leaving the screen clears their new
        // flags.
        if(hasNewEpisodes) {
            sendBackgroundMessage(mark_all_episodes_as_read);
        }
        // Releases the current drawable's pending flag before the activity goes away.
        applyArtwork(null);
        super.onDestroy();
    }

    /**
     * No field holds the cursor, so nothing needs releasing here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
