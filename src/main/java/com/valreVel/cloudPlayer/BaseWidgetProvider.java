/*
 * Builds and refreshes home-screen media player widgets in three layouts: small light, small dark
 * and large. Subclasses supply their layout through getLayoutId. updateAllWidgets merges each
 * partial UpdateInfo into the shared static snapshot, then calls updateWidget for every placed
 * widget of each provider class, which fills RemoteViews with service pending intents, icons,
 * title and rounded artwork. When the snapshot holds a playback state of STATE_NONE,
 * populateDefaultViews shows a play icon, an empty title and default artwork, and routes clicks to
 * HomeActivity instead. Default artwork bitmaps are cached statically per size class under
 * cacheLock and recycled when a provider is disabled.
 */
package com.valreVel.cloudPlayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.valreVel.androidPlayer.R;

/**
 * Abstract base for the widget providers; getLayoutId decides which layout onUpdate inflates and
 * which artwork cache slot onDisabled frees.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider
{
    /**
     * Partial snapshot of player state; boxed fields let null mean "not part of this update", so a
     * merge changes only the fields a sender set.
     */
    public static class UpdateInfo
    {
        public PlaybackStateCompat playbackState;
        public MediaMetadataCompat metadata;
        public Integer repeatMode;
        public Boolean shuffleMode;

        /**
         * Each single-argument constructor leaves the other three fields null, so merging it
         * changes only one field; the overload is chosen by the argument's static type.
         */
        public UpdateInfo(Boolean shuffleMode)
        {
            this(null, null, null, shuffleMode);
        }

        public UpdateInfo(Integer repeatMode)
        {
            this(null, null, repeatMode, null);
        }

        public UpdateInfo(MediaMetadataCompat metadata)
        {
            this(null, metadata, null, null);
        }

        public UpdateInfo(PlaybackStateCompat playbackState, MediaMetadataCompat metadata, Integer repeatMode, Boolean shuffleMode)
        {
            this.playbackState = playbackState;
            this.metadata = metadata;
            this.repeatMode = repeatMode;
            this.shuffleMode = shuffleMode;
        }

        /**
         * Carries state and both modes but leaves metadata null, so a merge keeps the previously
         * known metadata.
         */
        public UpdateInfo(PlaybackStateCompat playbackState, Integer repeatMode, Boolean shuffleMode)
        {
            this(playbackState, null, repeatMode, shuffleMode);
        }

        /**
         * All fields null; updateAllWidgets starts from this before the first merge.
         */
        public UpdateInfo()
        {
        }

        /**
         * Non-null fields of other overwrite ours, nulls are ignored, so a field can never be
         * cleared here; other itself must not be null.
         */
        public void mergeFrom(UpdateInfo other)
        {
            if (other.playbackState != null)
                playbackState = other.playbackState;
            if (other.metadata != null)
                metadata = other.metadata;
            if (other.repeatMode != null)
                repeatMode = other.repeatMode;
            if (other.shuffleMode != null)
                shuffleMode = other.shuffleMode;
        }
    }

    /**
     * Two slots indexed by getCacheIndex: 0 for both small layouts, 1 for the large one; created
     * lazily inside createDefaultArtwork.
     */
    public static Bitmap[] cachedArtwork;
    /**
     * Guards creation, lookup and clearing of cachedArtwork across threads.
     */
    public static Object cacheLock = new Object();
    /**
     * Merged snapshot read by updateWidget without a null check, so callers must set it first, as
     * updateAllWidgets does; it is reset to null after a STATE_NONE update.
     */
    public static UpdateInfo updateInfo;

    /**
     * Fills views with the idle look: every control opens HomeActivity, play icon, empty title,
     * and default artwork when a size can be worked out.
     */
    public static void populateDefaultViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId, RemoteViews views)
    {
        int[] clickIds = { R.id.button_repeat, R.id.button_prev, R.id.button_playpause, R.id.button_next, R.id.button_shuffle, R.id.artwork };
        Intent homeIntent = new Intent(context, HomeActivity.class);
        // FLAG_IMMUTABLE is needed because newer Android versions reject PendingIntents created
        // without a mutability flag.
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_IMMUTABLE);
        for (int clickId : clickIds)
        {
            views.setOnClickPendingIntent(clickId, launchIntent);
        }
        Bitmap defaultArtwork = null;
        // Null when the launcher has not reported widget dimensions; the artwork view then keeps
        // whatever image the layout defines.
        Rect artworkSize = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);
        if (artworkSize != null)
        {
            defaultArtwork = createDefaultArtwork(context, artworkSize, layoutId);
        }
        if (defaultArtwork != null)
        {
            views.setImageViewBitmap(R.id.artwork, defaultArtwork);
        }
        boolean isDarkLayout = isDarkLayout(layoutId);
        boolean isLargeLayout = isLargeLayout(layoutId);
        // Dark layouts use white icons and light ones black; the large layout uses 48dp assets,
        // the small ones 36dp, the same scheme updateWidget uses.
        views.setImageViewResource(R.id.button_playpause, isDarkLayout ? (isLargeLayout ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_36dp) : (isLargeLayout ? R.drawable.ic_play_arrow_black_48dp : R.drawable.ic_play_arrow_black_36dp));
        views.setTextViewText(R.id.title, null);
    }

    /**
     * Paints input through a shader into a same-size transparent bitmap. Small layouts: full
     * rounded rect, then the right strip of width cornerRadius is repainted square, so only the
     * left corners are rounded. Large: the rounded rect stops cornerRadius above the bottom,
     * leaving those rows transparent. Example w=h=200, r=16: small draws x 184..200 square; large
     * draws rows 0..184 only.
     */
    public static Bitmap createRoundedBitmap(Bitmap input, int cornerRadius, int layoutId)
    {
        boolean isLargeLayout = isLargeLayout(layoutId);
        final int w = input.getWidth();
        final int h = input.getHeight();
        // ARGB_8888 keeps an alpha channel so the clipped corners stay transparent.
        Bitmap op = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(op);
        BitmapShader shader = new BitmapShader(input, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        // Bitmap filtering plus anti-aliasing smooth the curved edges drawn by the shader.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setShader(shader);
        canvas.drawRoundRect(new RectF(0, 0, w, (isLargeLayout ? h - cornerRadius : h)), cornerRadius, cornerRadius, paint);
        if (!isLargeLayout)
        {
            canvas.drawRect(new RectF(w - cornerRadius, 0, w, h), paint);
        }
        return op;
    }

    /**
     * Returns a Rect at origin whose right and bottom are the artwork width and height in pixels,
     * or null when no usable size can be found. The small background's nine-patch padding is
     * subtracted for every layout.
     */
    public static Rect getArtworkSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId)
    {
        Rect padding = new Rect();
        Resources resources = context.getResources();
        // Cast assumes this resource is a nine-patch; getPadding fills padding in pixels.
        NinePatchDrawable drawable = (NinePatchDrawable) resources.getDrawable(R.drawable.small_widget_background);
        drawable.getPadding(padding);
        int paddingWidth = padding.left + padding.right;
        int paddingHeight = padding.top + padding.bottom;
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Widget options are in dp; a zero means the launcher has not supplied the size yet, so no
        // size is returned.
        int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (minWidthDp == 0 || maxHeightDp == 0)
        {
            Log.e("BaseWidgetProvider", "getArtworkSize: minWidthDp=" + minWidthDp + ", maxHeightDp=" + maxHeightDp);
            return null;
        }
        // Converts dp to px with the display density, e.g. 110dp at density 2.0 gives 220px.
        float minWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp, resources.getDisplayMetrics());
        float maxHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightDp, resources.getDisplayMetrics());
        Rect size = new Rect();
        if (isLargeLayout(layoutId))
        {
            // Large: width from the minimum width, height from the maximum height, clamped so the
            // area is never taller than wide. E.g. 600px by 400px after padding becomes 600x400;
            // 300px by 400px becomes 300x300.
            size.right = (int) minWidthPx - paddingWidth;
            size.bottom = (int) maxHeightPx - paddingHeight;
            if (size.bottom > size.right)
            {
                size.bottom = size.right;
            }
        }
        else
        {
            // Small: a square whose side is the maximum height minus vertical padding, e.g. 300px
            // height and 20px padding gives 280x280.
            size.right = size.bottom = (int) maxHeightPx - paddingHeight;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        // The shorter display side bounds the artwork in either orientation.
        int minDisplaySize = Math.min(displaySize.x, displaySize.y);

        // sanity checks
        boolean sane = true;
        // A non-positive side falls back to a square of 90% of the shorter display side;
        // sane=false skips the width check below.
        if (size.right <= 0 || size.bottom <= 0)
        {
            Log.d("BaseWidgetProvider", "sanity check caught bug (0 size)");
            size.right = size.bottom = (int) (minDisplaySize * 0.9f);
            sane = false;
        }
        // if wider than the display, shrink to about 90% of the display size
        if (sane && size.right > minDisplaySize)
        {
            Log.d("BaseWidgetProvider", "sanity check caught bug (width > display)");
            float aspect = (float) size.bottom / (float) size.right;
            // Example with shorter side 1080 and size 1200x600: aspect 0.5, width 972, plus 8
            // gives 980, height 490. A width already a multiple of 20 still gains a full 20.
            size.right = (int) (minDisplaySize * 0.9f);
            // round up to the next multiple of 20
            size.right += 20 - size.right % 20;
            size.bottom = (int) ((float) size.right * aspect);
        }

        // Final check, since the fallback can still give zero when the display size is tiny.
        if (size.right > 0 && size.bottom > 0)
        {
            return size;
        }
        Log.e("BaseWidgetProvider", "getArtworkSize: size=" + size + ", displaySize=" + minDisplaySize);
        return null;
    }

    /**
     * Returns the cached bitmap for the layout's slot when present, ignoring size, so the first
     * size requested wins until clearCachedArtwork empties the slot. Callers share the returned
     * bitmap and do not recycle it.
     */
    public static Bitmap createDefaultArtwork(Context context, Rect size, int layoutId)
    {
        Resources resources = context.getResources();
        int cornerRadius = resources.getDimensionPixelSize(R.dimen.widget_corner_radius);

        int cacheIndex = getCacheIndex(layoutId);
        synchronized (cacheLock)
        {
            if (cachedArtwork == null)
            {
                cachedArtwork = new Bitmap[2];
            }
            if (cachedArtwork[cacheIndex] != null)
            {
                // Both small layouts share slot 0, so whichever builds it first decides the
                // background used for both.
                return cachedArtwork[cacheIndex];
            }

            Bitmap defaultArtwork = Bitmap.createBitmap(size.right, size.bottom, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(defaultArtwork);
            // Light layouts get an opaque fill under the vector; dark layouts leave it
            // transparent.
            if (!isDarkLayout(layoutId))
            {
                canvas.drawARGB(0xFF, 0x38,0x41,0x4a);
            }

            // The vector is stretched to the whole canvas, so a non-square size distorts it.
            Drawable background = VectorDrawableCompat.create(resources, R.drawable.default_album_artwork, null);
            background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            background.draw(canvas);

            // createRoundedBitmap draws into a new bitmap, so the unrounded intermediate can be
            // recycled right away.
            cachedArtwork[cacheIndex] = createRoundedBitmap(defaultArtwork, cornerRadius, layoutId);
            defaultArtwork.recycle();

            return cachedArtwork[cacheIndex];
        }
    }

    /**
     * Both small layouts map to 0 and the large one to 1; ArtworkCache loading in updateWidget
     * uses the same mapping.
     */
    public static int getCacheIndex(int layoutId)
    {
        return isLargeLayout(layoutId) ? 1 : 0;
    }

    /**
     * All control intents use request code 0; they stay distinct PendingIntents because each
     * carries a different action.
     */
    public static PendingIntent getForegroundServiceIntent(Context context, Intent intent)
    {
        return PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The large layout counts as dark, so it gets white icons.
     */
    public static boolean isDarkLayout(int layoutId)
    {
        return layoutId == R.layout.small_dark_widget || layoutId == R.layout.large_widget;
    }

    public static boolean isLargeLayout(int layoutId)
    {
        return layoutId == R.layout.large_widget;
    }

    public abstract int getLayoutId();

    /**
     * The slot is detached under the lock but recycled outside it. Slot 0 is shared, so disabling
     * either small provider clears it for both; the next createDefaultArtwork rebuilds it.
     */
    public static void clearCachedArtwork(int layoutId)
    {
        int cacheIndex = getCacheIndex(layoutId);
        Bitmap cache = null;
        synchronized (cacheLock)
        {
            if (cachedArtwork != null)
            {
                cache = cachedArtwork[cacheIndex];
                cachedArtwork[cacheIndex] = null;
            }
        }
        if (cache != null)
            cache.recycle();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d("BaseWidgetProvider", "onAppWidgetOptionsChanged appWidgetId=" + appWidgetId);
    }

    /**
     * Only logs the removed ids, each followed by ", ".
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
        StringBuilder ids = new StringBuilder();
        for (int id : appWidgetIds)
        {
            ids.append(id + ", ");
        }
        Log.d("BaseWidgetProvider", "onDeleted appWidgetIds=" + ids.toString());
    }

    /**
     * Runs when the last widget of this provider is removed, freeing the cached default artwork
     * for its size class.
     */
    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);
        Log.d("BaseWidgetProvider", "onDisabled");
        clearCachedArtwork(getLayoutId());
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        Log.d("BaseWidgetProvider", "onEnabled");
    }

    /**
     * Delegates to the framework, which dispatches the broadcast to the other callbacks here.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
    {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Log.d("BaseWidgetProvider", "onRestored");
    }

    /**
     * Draws the idle look right away, because no playback data is known here, then asks for real
     * data once the media session connects.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        StringBuilder ids = new StringBuilder();
        for (int id : appWidgetIds)
        {
            ids.append(id + ", ");
        }
        Log.d("BaseWidgetProvider", "onUpdate appWidgetIds=" + ids.toString());

        final int layoutId = getLayoutId();

        for (int appWidgetId : appWidgetIds)
        {
            // A fresh RemoteViews per widget, since artwork size depends on each widget's own
            // options.
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            populateDefaultViews(context, appWidgetManager, appWidgetId, layoutId, views);
            try
            {
                // Failures are logged per widget so the remaining ids still get updated.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            catch (Exception | Error ex)
            {
                Log.e("BaseWidgetProvider", "updateAppWidget error", ex);
            }
        }

        // once the media session is connected, request a full update
        MediaSessionConnection connection = MediaSessionConnection.Companion.getOrCreate(context);
        // observeForever has no lifecycle owner, so the observer removes itself after the first
        // connected value; each onUpdate call registers its own observer and sends at most one
        // broadcast.
        connection.getConnectedState().observeForever(new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean connected)
            {
                // Null or false values leave the observer registered to wait for a later true.
                if (connected != null && connected)
                {
                    connection.getConnectedState().removeObserver(this);
                    Intent requestUpdate = new Intent("com.valreVel.action.UPDATE_REQUEST");
                    // A local broadcast is delivered only within this process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(requestUpdate);
                }
            }
        });
    }

    /**
     * Builds the full widget from the shared updateInfo snapshot, which must be non-null.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId)
    {
        long start = System.currentTimeMillis();
        boolean useDefaultArtwork = true;
        boolean isDarkLayout = isDarkLayout(layoutId);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        // A null state still gets the full controls, e.g. when only metadata has been merged so
        // far; only an explicit STATE_NONE falls back to the idle look.
        if (updateInfo.playbackState == null || updateInfo.playbackState.getState() != PlaybackStateCompat.STATE_NONE)
        {
            // Pending intent for launching the player
            Intent launchIntent = new Intent(context, AudioPlayerService.class);
            launchIntent.setAction("com.valreVel.player.launch");
            // Each control starts AudioPlayerService in the foreground with its own action.
            views.setOnClickPendingIntent(R.id.artwork, getForegroundServiceIntent(context, launchIntent));

            // Pending intent for toggling repeat mode
            Intent toggleRepeatIntent = new Intent(context, AudioPlayerService.class);
            toggleRepeatIntent.setAction("com.valreVel.player.toggle_repeat");
            views.setOnClickPendingIntent(R.id.button_repeat, getForegroundServiceIntent(context, toggleRepeatIntent));

            // Pending intent for going to the previous track
            Intent previousIntent = new Intent(context, AudioPlayerService.class);
            previousIntent.setAction("com.valreVel.player.previous");
            views.setOnClickPendingIntent(R.id.button_prev, getForegroundServiceIntent(context, previousIntent));

            // Pending intent for going to the next track
            Intent nextIntent = new Intent(context, AudioPlayerService.class);
            nextIntent.setAction("com.valreVel.player.next");
            views.setOnClickPendingIntent(R.id.button_next, getForegroundServiceIntent(context, nextIntent));

            // Pending intent for toggling shuffle mode
            Intent toggleShuffleIntent = new Intent(context, AudioPlayerService.class);
            toggleShuffleIntent.setAction("com.valreVel.player.toggle_shuffle");
            views.setOnClickPendingIntent(R.id.button_shuffle, getForegroundServiceIntent(context, toggleShuffleIntent));

            // Set the repeat + shuffle icons
            if (updateInfo.repeatMode != null)
            {
                switch (updateInfo.repeatMode)
                {
                    // ALL and GROUP share an icon; the repeat-all and repeat-one icons are the
                    // same for both themes.
                    case PlaybackStateCompat.REPEAT_MODE_ALL:
                        views.setImageViewResource(R.id.button_repeat, R.drawable.button_repeat_all);
                        break;
                    case PlaybackStateCompat.REPEAT_MODE_GROUP:
                        views.setImageViewResource(R.id.button_repeat, R.drawable.button_repeat_all);
                        break;
                    case PlaybackStateCompat.REPEAT_MODE_ONE:
                        views.setImageViewResource(R.id.button_repeat, R.drawable.button_repeat_one);
                        break;
                    case PlaybackStateCompat.REPEAT_MODE_NONE:
                    case PlaybackStateCompat.REPEAT_MODE_INVALID:
                    default:
                        views.setImageViewResource(R.id.button_repeat, isDarkLayout ? R.drawable.button_repeat_none : R.drawable.button_repeat_none_black);
                        break;
                }
            }
            if (updateInfo.shuffleMode != null)
            {
                // The shuffle-on icon is shared by both themes; only the off icon has a black
                // variant.
                views.setImageViewResource(R.id.button_shuffle, updateInfo.shuffleMode ? R.drawable.button_shuffle_on : (isDarkLayout ? R.drawable.button_shuffle_off : R.drawable.button_shuffle_off_black));
            }

            boolean isLargeLayout = isLargeLayout(layoutId);

            // Set the appropriate paused/playing state
            if (updateInfo.playbackState != null)
            {
                int state = updateInfo.playbackState.getState();
                // Buffering counts as playing, so the button shows pause and sends the pause
                // action.
                boolean isPlaying = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
                views.setImageViewResource(R.id.button_playpause,
                        isPlaying ? (isDarkLayout ? (isLargeLayout ? R.drawable.ic_pause_white_48dp : R.drawable.ic_pause_white_36dp) : (isLargeLayout ? R.drawable.ic_pause_black_48dp : R.drawable.ic_pause_black_36dp))
                                : (isDarkLayout ? (isLargeLayout ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_36dp) : (isLargeLayout ? R.drawable.ic_play_arrow_black_48dp : R.drawable.ic_play_arrow_black_36dp)));

                // Pending intent for playing or pausing the player
                Intent pauseIntent = new Intent(context, AudioPlayerService.class);
                pauseIntent.setAction(isPlaying ? "com.valreVel.player.pause" : "com.valreVel.player.play");
                views.setOnClickPendingIntent(R.id.button_playpause, getForegroundServiceIntent(context, pauseIntent));
            }

            // Held so the per-update rounded bitmap can be recycled after the views are sent.
            Bitmap artwork = null;

            // Set the metadata
            if (updateInfo.metadata != null)
            {
                String title = updateInfo.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                if (title == null)
                    title = "";
                String artist = updateInfo.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);

                {
                    String customTypeface = "sans-serif-thin";

                    // Produces "Title - Artist" with the thin typeface spanning from the end of
                    // the title to the end, e.g. "Song - Band" gets the span over 4..11, covering
                    // " - Band".
                    SpannableString fancyTitle = new SpannableString((artist != null) ? (title + " - " + artist) : title);
                    if (artist != null)
                    {
                        TypefaceSpan customTypefaceSpan = new TypefaceSpan(customTypeface);
                        fancyTitle.setSpan(customTypefaceSpan, title.length(), fancyTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    views.setTextViewText(R.id.title, fancyTitle);
                }

                int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.widget_corner_radius);
                Rect artworkSize = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);
                // Falls back to the album art URI when the track art URI is null or empty.
                String artworkUri = updateInfo.metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
                if (TextUtils.isEmpty(artworkUri))
                {
                    artworkUri = updateInfo.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                }
                if (artworkUri != null && artworkSize != null)
                {
                    // The second argument uses the same 1-for-large, 0-for-small mapping as
                    // getCacheIndex; the finally block below clears the pending flag on every path
                    // once a drawable is returned.
                    ArtworkCache.CacheDrawable artworkDrawable = ArtworkCache.getInstance(context).loadArtwork(artworkUri, isLargeLayout ? 1 : 0);
                    if (artworkDrawable != null)
                    {
                        try
                        {
                            Bitmap bitmap = artworkDrawable.getBitmap();
                            if (bitmap != null)
                            {
                                try
                                {
                                    Bitmap source = bitmap;
                                    // Scales to the exact artwork size without keeping the aspect
                                    // ratio. createScaledBitmap may return the source itself when
                                    // sizes already match, so the identity check keeps the
                                    // drawable's own bitmap from being recycled.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, artworkSize.right, artworkSize.bottom, true);
                                    if (bitmap != null)
                                    {
                                        artwork = createRoundedBitmap(bitmap, cornerRadius, layoutId);
                                        if (bitmap != source)
                                            bitmap.recycle();
                                        if (artwork != null)
                                        {
                                            views.setImageViewBitmap(R.id.artwork, artwork);
                                            useDefaultArtwork = false;
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // Errors are logged as well as exceptions, so for example an
                                    // OutOfMemoryError leaves useDefaultArtwork true and the
                                    // default artwork is used.
                                    Log.e("BaseWidgetProvider", "error updating widget artwork", ex);
                                }
                                catch (Error err)
                                {
                                    Log.e("BaseWidgetProvider", "error updating widget artwork", err);
                                }
                            }
                        }
                        finally {
                            artworkDrawable.setPending(false);
                        }
                    }
                }
                // Without metadata neither branch runs and the artwork view keeps the layout's own
                // image.
                if (useDefaultArtwork && artworkSize != null)
                {
                    views.setImageViewBitmap(R.id.artwork, createDefaultArtwork(context, artworkSize, layoutId));
                }
            }

            {
                // finally, update views on screen
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // Only the per-update rounded copy is recycled; the cached default bitmap stays
                // alive for later updates.
                if (artwork != null)
                {
                    artwork.recycle();
                }
            }
            long end = System.currentTimeMillis();
            Log.d("BaseWidgetProvider", "updateWidget took: " + (end - start) + "ms");
        }
        else
        {
            // The idle look is used only when the snapshot holds a playback state of STATE_NONE.
            populateDefaultViews(context, appWidgetManager, appWidgetId, layoutId, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static void updateAllWidgets(Context context, UpdateInfo update)
    {
        if (updateInfo == null)
        {
            updateInfo = new UpdateInfo();
        }
        // Merges before drawing so every widget sees the combined state; update must not be null.
        updateInfo.mergeFrom(update);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null)
        {
            // Parallel arrays: index i pairs each provider class with its layout, so a new
            // provider must be added to both.
            Class[] classes = {SmallWidgetProvider.class, SmallDarkWidgetProvider.class, LargeWidgetProvider.class};
            int[] layoutIds = {R.layout.small_widget, R.layout.small_dark_widget, R.layout.large_widget};
            for (int i=0;i<classes.length;i++)
            {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, classes[i]));
                for (int appWidgetId : appWidgetIds)
                {
                    updateWidget(context, appWidgetManager, appWidgetId, layoutIds[i]);
                }
            }
        }
        // After a STATE_NONE update the snapshot is dropped, so the next update starts empty and
        // earlier metadata and modes are forgotten.
        if (updateInfo.playbackState != null && updateInfo.playbackState.getState() == PlaybackStateCompat.STATE_NONE)
        {
            // no playback state any more - reset the update info
            updateInfo = null;
        }
    }
}
