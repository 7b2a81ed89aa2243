/*
 * Hosts the shared screen layout for the player's activities: a breadcrumb bar, a now-playing bar
 * and an inflatable storage/sync status screen around the subclass's fragment content. onCreate
 * binds to MediaPlaybackService and, in portrait, starts a worker thread. Once the service
 * connects, updateNowPlaying fills the bar and posts the previous, current and next song IDs to
 * BackgroundHandler, which loads artwork into mNPCache and hands the current song's bitmap back to
 * the UI thread through ArtworkRunnable. Receivers registered in onResume and removed in onPause
 * refresh the bar on metadata or queue changes and track whether a sync is running. A main-thread
 * Handler runs delayed breadcrumb updates, back presses and the cancel-sync countdown, while
 * showDatabaseStatus and hideDatabaseStatus swap the normal views for the status screen and back.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valreVel.animation.DTRotateAnimation;
import com.valreVel.helpers.GoogleAnalyticsHelper;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.sync.SyncService;
import com.valreVel.util.ActivityUtils;
import com.valreVel.helpers.CacheMap;
import com.valreVel.util.NfcHelper;
import com.valreVel.util.SystemUtils;
import com.valreVel.widget.DTBreadcrumb;
import com.valreVel.widget.DTNowPlaying;

/**
 * Acts as its own main-thread Handler.Callback and as the ServiceConnection for
 * MediaPlaybackService, so the framework calls handleMessage, onServiceConnected and
 * onServiceDisconnected below.
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements Handler.Callback, ServiceConnection 
{
    private static final String TAG = "BaseFragmentActivity";

    /** 
     * Subclasses can define their own messages after this to use for handleMessage()
     * 
     * Example:
     * private static final int WHAT_FOO = WHAT_BASE;
     * private static final int WHAT_BAR = WHAT_BASE+1;
     */
    protected static final int WHAT_BASE = 5;

    /**
     * Codes 1 to 3 are posted to mHandler and handled in handleMessage; WHAT_BASE starts at 5, so
     * subclass codes stay clear of them.
     */
    private static final int WHAT_SET_BREADCRUMB_STATE = 1;
    private static final int WHAT_UPDATE_CANCEL_SYNC = 2;
    private static final int WHAT_GO_BACK = 3;
    /**
     * Used only by BackgroundHandler, which has its own message queue, so sharing the value 1 with
     * WHAT_SET_BREADCRUMB_STATE does not mix the two.
     */
    private static final int WHAT_FETCH_ARTWORK = 1;

    /**
     * Evaluated once when the class loads; when false, mNfc stays null and every NFC call in the
     * lifecycle methods is skipped.
     */
    private static boolean mNfcSupported = SystemUtils.supportsNfc();

    private DTBreadcrumb mBreadcrumb = null;
    protected DTNowPlaying mNowPlaying = null;
    /**
     * Decoded default art is kept between updates; mDefaultArtIsRadio records which of the two
     * drawables it holds, so setDefaultArt decodes again only when playback switches between radio
     * and tracks.
     */
    private Bitmap mDefaultNowPlayingArt = null;
    private boolean mDefaultArtIsRadio = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null,
     * updateNowPlaying hides the bar.
     */
    private MediaPlaybackService mService = null;
    /**
     * The worker thread and its handler exist only when the now-playing bar is kept (portrait).
     * Otherwise both stay null, and updateNowPlaying returns before it reaches mBackgroundHandler.
     */
    private MusicUtils.BackgroundWorker mBackgroundWorker = null;
    private BackgroundHandler mBackgroundHandler = null;

    /**
     * These flags let registerReceivers and unregisterReceivers register each receiver at most
     * once and unregister it only while it is registered, since unregistering an unregistered
     * receiver throws.
     */
    private boolean mPlaybackListenerRegistered = false;
    /**
     * Non-null only when the now-playing bar is kept; registerReceivers skips the playback
     * listener while it is null.
     */
    private IntentFilter mChangeFilter = null;

    private boolean mSyncListenerRegistered = false;
    private IntentFilter mSyncFilter = null;
    /**
     * Refreshed from the application in onCreate and onResume, then kept current by mSyncListener
     * while the receivers are registered.
     */
    private boolean mIsSyncing = false;

    private Handler mHandler = null;
    /**
     * Zero means not yet computed; setBreadcrumbStateDelayed fills it once from the slide-in
     * animation.
     */
    private long mBreadcrumbDelay = 0;

    private NfcHelper mNfc = null;
    /**
     * Starts false, so on the first onResume the orientation changes only if the portrait lock is
     * on.
     */
    private boolean mLastLockSetting = false;

    private View.OnClickListener mHomeListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            onBreadcrumbHomePressed();
        }
    };

    private View.OnClickListener mBackListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            onBreadcrumbBackPressed();
        }
    };

    /**
     * Keyed by song ID; the worker thread fills it and updateNowPlaying reads the current song's
     * bitmap from it.
     */
    CacheMap<Long, Bitmap> mNPCache = new CacheMap<Long, Bitmap>(3);    // only holds 3 at a time!

    /**
     * Fires for the metachanged and queuechanged actions in mChangeFilter and redraws the bar.
     */
    private BroadcastReceiver mPlaybackListener = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            updateNowPlaying();
        }
    };

    /**
     * Only the two sync actions change mIsSyncing; updateNowPlaying and showDatabaseStatus read
     * the flag later, and neither is called from here.
     */
    private BroadcastReceiver mSyncListener = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.valreVel.intent.action.SYNC_STARTED".equals(action)) 
            {
                mIsSyncing = true;
            } 
            else if ("com.valreVel.intent.action.SYNC_STOPPED".equals(action)) 
            {
                mIsSyncing = false;
            }
        }
    };

    /**
     * CLEAR_TOP brings an existing player activity in the task to the front and finishes the
     * activities above it, instead of stacking another one.
     */
    private OnClickListener mNowPlayingClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(getApplicationContext(), MediaPlaybackActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    };

    /**
     * A non-null view tag marks a cancel already requested, so repeated taps do nothing;
     * showDatabaseStatus sets the tag back to null when it shows the button again.
     */
    private OnClickListener mCancelSyncListener = new OnClickListener()
    {
        public void onClick(View v) 
        {
            if (v.getTag() == null) 
            {
                v.setTag(new Object());

                final Context context = v.getContext();
                final TextView tv = (TextView)v.findViewById(R.id.status_button_text);
                tv.setText( context.getResources().getString(R.string.canceling)+"\u2026" );     // \u2026 is the ellipsis character

                SyncService.cancelSync(context);

                // Starts the countdown. This message carries arg1 0, so the first handleMessage
                // pass, one second later, computes 1000 ms passed and shows 9 seconds left.
                final Message msg = mHandler.obtainMessage(WHAT_UPDATE_CANCEL_SYNC, tv);
                mHandler.sendMessageDelayed(msg, 1000);
            }
        }
    };

    /**
     * Picks the default bitmap by whether the service reports a station ID other than -1, and
     * returns early when the cached bitmap is already of that kind. Needs mService non-null;
     * updateNowPlaying calls it only after that check.
     */
    private void setDefaultArt()
    {
        if (mService.getStationId() != -1)
        {
            if (mDefaultArtIsRadio && mDefaultNowPlayingArt != null)
                return;
            mDefaultNowPlayingArt = BitmapFactory.decodeResource(getResources(), R.drawable.grid_radio);
            mDefaultArtIsRadio = true;
        }
        else
        {
            if (!mDefaultArtIsRadio && mDefaultNowPlayingArt != null)
                return;
            mDefaultNowPlayingArt = BitmapFactory.decodeResource(getResources(), R.drawable.now_playing_albumart);
            mDefaultArtIsRadio = false;
        }
    }
        
    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    {    
        super.onCreate(savedInstanceState);

        // Counts live activities; onDestroy decrements it, so the two calls must stay paired.
        ValreVelApplication.sActivityCount++;

        Log.d(getTag(), "ONCREATE");
        SystemUtils.showHeapInfo(getTag());

        // Handler on the main looper with this activity as its callback, so its messages land in
        // handleMessage.
        mHandler = new Handler(this);

        setContentView(R.layout.base_fragment_activity);

        mIsSyncing = ((ValreVelApplication)getApplication()).isSyncing();

        // Below API level 8, frag_content and status_stub get MATCH_PARENT layout params with
        // weight 0, set in code.
        if (Build.VERSION.SDK_INT < 8) 
        {
            // on older platforms, set explicit layout params for these views in code
            int[] viewsToFix = { R.id.frag_content, R.id.status_stub };

            for (int i=0; i<viewsToFix.length; i++) 
            {
                View v = findViewById(viewsToFix[i]);
                if (v != null) 
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }
        }

        mNowPlaying = (DTNowPlaying)findViewById(R.id.nowplaying);
        if (mNowPlaying != null) 
        {
            // Without a now-playing bar the field is nulled, and each later use checks for null,
            // so no worker thread or playback receiver is created.
            if (!hasNowPlaying()) 
            {
                mNowPlaying.setVisibility(View.GONE);
                mNowPlaying = null;
            } 
            else 
            {
                mNowPlaying.setOnClickListener(mNowPlayingClickListener);
                // A dedicated worker looper runs artwork decoding and scaling off the UI thread;
                // onDestroy quits it.
                mBackgroundWorker = new MusicUtils.BackgroundWorker("thumbnail worker");
                mBackgroundHandler = new BackgroundHandler(this, mBackgroundWorker.getLooper());                         
                mChangeFilter = new IntentFilter();
                mChangeFilter.addAction("com.valreVel.androidPlayer.metachanged");
                mChangeFilter.addAction("com.valreVel.androidPlayer.queuechanged");
            }
        }

        mBreadcrumb = (DTBreadcrumb)findViewById(R.id.breadcrumb);
        if (mBreadcrumb != null) 
        {
            // The breadcrumb is hidden but still gets its click listeners, so a later
            // setBreadcrumbVisible call shows a working bar.
            if (!hasBreadcrumb()) 
            {
                mBreadcrumb.setVisibility(View.GONE);
            }
            mBreadcrumb.setHomeClickListener(mHomeListener);
            mBreadcrumb.setBackClickListener(mBackListener);
        }

        mSyncFilter = new IntentFilter();
        mSyncFilter.addAction("com.valreVel.intent.action.SYNC_STARTED");
        mSyncFilter.addAction("com.valreVel.intent.action.SYNC_STOPPED");
        // With a data scheme set, only sync intents whose data URI uses the file scheme match;
        // intents that carry no data are not delivered to this filter.
        mSyncFilter.addDataScheme("file");
        // A very high priority places this receiver early among receivers of ordered broadcasts.
        mSyncFilter.setPriority(2147483646);                

        Context context = getApplicationContext();
        Intent i = new Intent().setClass(context, MediaPlaybackService.class);
        // Binds through the application context, and onDestroy unbinds through the same context;
        // BIND_AUTO_CREATE creates the service if it is not running.
        context.bindService(i, this, Context.BIND_AUTO_CREATE);

        if (mNfcSupported) 
        {
            mNfc = new NfcHelper(this);
        }

        // Only report on a fresh start, not when restoring saved state
        if (savedInstanceState == null) 
        {
            GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
            // getInstance may return null, in which case no page view is sent. Otherwise the path
            // is a slash plus getTrackingName, so a subclass whose simple name is Foo reports
            // /Foo.
            if (gah != null)
                gah.trackPageView("/" + getTrackingName());
        }
    }

    protected void onDestroy() 
    {
        ValreVelApplication.sActivityCount--;

        Log.d(getTag(), "ONDESTROY");
        SystemUtils.showHeapInfo(getTag());

        Context context = getApplicationContext();
        // Unbinds only once the connection has delivered a service; the worker looper is quit
        // afterwards, so no further artwork fetches run.
        if (mService != null)
            context.unbindService(this);

        if (mBackgroundWorker != null)
            mBackgroundWorker.getLooper().quit();

        super.onDestroy();
    }

    /**
     * Called from onResume. The playback listener is added only when mChangeFilter exists, while
     * the sync listener is added whenever it is not already registered.
     */
    protected void registerReceivers() 
    {
        if (mChangeFilter != null && !mPlaybackListenerRegistered) 
        {
            registerReceiver(mPlaybackListener, mChangeFilter);
            mPlaybackListenerRegistered = true;
        }

        if (!mSyncListenerRegistered) 
        {
            registerReceiver(mSyncListener, mSyncFilter);
            mSyncListenerRegistered = true;
        }
    }

    /**
     * Called from onPause, mirroring registerReceivers; each receiver is removed only if its flag
     * says it is registered.
     */
    public void unregisterReceivers() 
    {
        if (mPlaybackListenerRegistered) 
        {
            unregisterReceiver(mPlaybackListener);
            mPlaybackListenerRegistered = false;
        }

        if (mSyncListenerRegistered) 
        {
            unregisterReceiver(mSyncListener);
            mSyncListenerRegistered = false;
        }
    }

    protected void onResume() 
    {
        super.onResume();

        if (mService != null) 
        {
            // Puts this activity's service back on the static MusicUtils field, which every
            // activity of this class writes and which onServiceDisconnected clears.
            MusicUtils.sService = mService;
        }

        updateNowPlaying();

        boolean portraitLock = SettingsUtils.getPortraitLockSetting(this);

        // The requested orientation changes only when the stored portrait-lock setting differs
        // from the last one applied; for example, turning the lock off returns this screen to
        // UNSPECIFIED on the next resume.
        if (portraitLock != mLastLockSetting)
        {
            mLastLockSetting = portraitLock;
            setRequestedOrientation(portraitLock ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Resynced before the sync receiver is registered, because broadcasts sent while the
        // activity was paused were not received.
        mIsSyncing = ((ValreVelApplication)getApplication()).isSyncing();

        registerReceivers();

        if (mNowPlaying != null)
            updateNowPlaying();

        // Offers audio files over NFC while the activity is in the foreground; onPause cleans this
        // up.
        if (mNfc != null) 
            mNfc.offerAudioFiles();

        ((ValreVelApplication)getApplication()).SetTopVisible(true);
    }

    /**
     * Undoes onResume in reverse order: it clears the application's top-visible flag, removes the
     * receivers and cleans up NFC before calling super.
     */
    protected void onPause() 
    {
        ((ValreVelApplication)getApplication()).SetTopVisible(false);

        unregisterReceivers();

        if (mNfc != null)
            mNfc.cleanup();

        super.onPause();
    }

    /**
     * Hands the new intent only to the NFC helper; getIntent is not changed here.
     */
    @Override
    protected void onNewIntent(Intent i) 
    {
        if (mNfc != null) 
        {
            mNfc.maybeStartSharing(i);
        }
    }

    public void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Uses the runtime subclass's simple name, so log lines and the default tracking name identify
     * the concrete screen.
     */
    protected final String getTag() 
    {
        return this.getClass().getSimpleName();
    }

    protected String getTrackingName() 
    {
        return getTag();
    }

    public boolean isSyncing() 
    {
        return mIsSyncing;
    }

    /**
     * Touches the view only when its visibility actually changes; a layout without a breadcrumb is
     * ignored.
     */
    private void setBreadcrumbVisible(boolean flag) 
    {
        if (mBreadcrumb != null) 
        {
            int i = flag ? View.VISIBLE : View.GONE;

            if (mBreadcrumb.getVisibility() != i) 
                mBreadcrumb.setVisibility(i);
        }
    }

    /**
     * Does nothing when the layout has no breadcrumb view; the three-argument overload passes 0 as
     * actionResourceId.
     */
    protected void setBreadcrumbState(int backIconResourceId, int currentIconResourceId, String title, int actionResourceId) 
    {
        if (mBreadcrumb != null) 
            mBreadcrumb.setState(backIconResourceId, currentIconResourceId, title, actionResourceId);
    }

    protected void setBreadcrumbState(int backIconResourceId, int currentIconResourceId, String title) 
    {
        setBreadcrumbState(backIconResourceId, currentIconResourceId, title, 0);
    }

    /**
     * Packs both icon IDs into arg1 and arg2 and the title into obj. The delay is half the
     * slide-in animation's duration, computed on first use and reused; for example, a 300 ms
     * animation gives 150 ms.
     */
    protected void setBreadcrumbStateDelayed(int backIconResourceId, int currentIconResourceId, String title) 
    {
        Message msg = mHandler.obtainMessage(WHAT_SET_BREADCRUMB_STATE, backIconResourceId, currentIconResourceId, title);

        if (mBreadcrumbDelay == 0) 
        {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            mBreadcrumbDelay = (int)(anim.getDuration() * 0.5);
        }

        mHandler.sendMessageDelayed(msg, mBreadcrumbDelay);
    }

    /*
     * Posts a back press to the handler so it runs after the current message.
     */
    public void goBackDelayed() 
    {
        mHandler.sendEmptyMessage(WHAT_GO_BACK);
    }

    public boolean handleMessage(Message msg) 
    {
        switch (msg.what) 
        {
            case WHAT_SET_BREADCRUMB_STATE:
                // Always passes 0 as the action resource, so a delayed update cannot set an
                // action; visibility is reapplied after the state changes.
                setBreadcrumbState(msg.arg1, msg.arg2, (String)msg.obj, 0);
                setBreadcrumbVisible(hasBreadcrumb());
                break;

            case WHAT_UPDATE_CANCEL_SYNC:
            {
                final TextView tv = (TextView)msg.obj;
                // arg1 holds the milliseconds already counted: 0 on the first message, then 1000,
                // 2000 and so on. With the 10000 ms limit the label shows 9, 8 and on down to 0,
                // and the chain stops when timeLeft reaches 0.
                final int timePassed = msg.arg1+1000;
                final long SYNC_TIMEOUT_MS = 10000L;

                if (timePassed <= SYNC_TIMEOUT_MS)
                {
                    final long timeLeft = SYNC_TIMEOUT_MS-timePassed;
                    tv.setText( getResources().getString(R.string.canceling) + " (" + (timeLeft/1000)+")" );

                    if (timeLeft > 0) 
                    {
                        Message newMsg = mHandler.obtainMessage(WHAT_UPDATE_CANCEL_SYNC, timePassed, 0, tv);
                        mHandler.sendMessageDelayed(newMsg, 1000);
                    }
                }
                break;
            }

            case WHAT_GO_BACK:
                // Runs the back press from the message queue, after the message that was being
                // handled when goBackDelayed was called.
                onBackPressed();
                break;
                
            default:
                // Returning false passes unknown codes on to the Handler's own handleMessage.
                return false;
        }
        return true;
    }

    /**
     * Home closes only this activity, while back goes through onBackPressed, so a subclass
     * override of either one takes effect.
     */
    protected void onBreadcrumbHomePressed() 
    {
        finish();
    }

    protected void onBreadcrumbBackPressed() 
    {
        onBackPressed();
    }

    /**
     * Subclasses can override these if they don't want the breadcrumb or the nowplaying bar or both
     */
    protected boolean hasBreadcrumb() 
    {
        return true;
    }

    protected boolean hasNowPlaying() 
    {
        // Read only in onCreate to decide whether the now-playing bar and its worker thread are
        // set up.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void onServiceConnected(ComponentName className, IBinder service) 
    {
        // Casts the binder to the service's LocalBinder, which assumes a bind to a service in the
        // same process; the service is also published on MusicUtils.sService.
        mService = ((MediaPlaybackService.LocalBinder)service).getService();

        MusicUtils.sService = mService;

        updateNowPlaying();
    }

    public void onServiceDisconnected(ComponentName className) 
    {
        // Clearing mService makes the following updateNowPlaying call hide the bar.
        mService = null;

        MusicUtils.sService = null;

        updateNowPlaying();
    }

    public MediaPlaybackService getMediaPlaybackService() 
    {
        return mService;
    }

    /**
     * Returns early in this order: no bar kept; no service (bar hidden); status screen visible or
     * sync running (bar left as it is); nothing playing (bar hidden).
     */
    private void updateNowPlaying() 
    {
        if (mNowPlaying == null) 
            return;

        if (mService == null) 
        {
            mNowPlaying.setVisibility(View.GONE);
            return;
        }

        View statusRoot = findViewById(R.id.status_container);
        if ((statusRoot != null && statusRoot.getVisibility() == View.VISIBLE) || mIsSyncing) 
            return;

        String trackName = mService.getCurrentTitle();
        String artistName = mService.getCurrentArtist();

        if (TextUtils.isEmpty(trackName)) 
        {
            // hide it when not playing anything
            mNowPlaying.setVisibility(View.GONE);
            return;
        }

        // An empty artist and MediaStore's unknown marker both become the localized unknown-artist
        // text.
        if (TextUtils.isEmpty(artistName) || MediaStore.UNKNOWN_STRING.equals(artistName)) 
        {
            artistName = getString(R.string.unknown_artist_name);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(trackName);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // bold only the track name, which is all the builder holds at this point
        sb.setSpan(boldSpan, 0, trackName.length(), 0x21/* Spanned.SPAN_EXCLUSIVE_EXCLUSIVE */);
        // Two spaces separate title and artist; for example, track Song and artist Band give "Song
        // Band" with only Song bold.
        sb.append("  ");
        sb.append(artistName);

        // The bar's first child is taken as its text view; setSelected(true) lets a marquee-styled
        // TextView scroll.
        TextView tv = (TextView)mNowPlaying.getChildAt(0);
        if (tv != null) 
        {
            tv.setText(sb);
            tv.setSelected(true);
        }

        mNowPlaying.setVisibility(View.VISIBLE);

        long[] songRequests = new long[3];

        // request previous, current and next song IDs (queue offsets -1, 0, 1);
        // -1 marks an entry that is skipped
        for (int i=0; i<songRequests.length; i++) 
        {
            songRequests[i] = (mNPCache.containsKey(i-1)) ? -1 : mService.getIdAt(mService.getQueuePosition() + i-1);
        }

        setDefaultArt();

        // Index 1 is the current song. On a cache miss the default art stays up until the worker
        // delivers the real bitmap through ArtworkRunnable.
        Bitmap b = mNPCache.get(songRequests[1]);   // try current song first
        if (b == null) 
            mNowPlaying.setArtwork(mDefaultNowPlayingArt);
        else 
            mNowPlaying.setArtwork(b);

        // startup background thread which pre-fetches and scales surrounding artwork as necessary
        final int artSize = ScaledAlbumArtwork.getListArtworkSize(this);
        // arg1 carries the list artwork size, which the worker uses as both width and height.
        final Message msg = mBackgroundHandler.obtainMessage(WHAT_FETCH_ARTWORK, artSize, 0, songRequests);
        mBackgroundHandler.sendMessage(msg);
    }

    protected boolean supportsDatabaseStatus() 
    {
        return true;
    }

    /**
     * Returns true and swaps the normal views for the status screen when a condition applies.
     * Checks run in order, so a shared, unmounted, removed, checking or read-only card wins over
     * an active sync, and the media provider is queried only when storage is mounted and no sync
     * runs. With no condition the views are left untouched and false is returned.
     */
    public boolean showDatabaseStatus() 
    {
        int imgId = -1;
        int titleId = -1;
        int messageId = -1;
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_SHARED) || state.equals(Environment.MEDIA_UNMOUNTED)) 
        {
            imgId = R.drawable.sdcard_computer;
            titleId = R.string.sdcard_connected_title;
            messageId = R.string.sdcard_connected_message;
        } 
        else if (state.equals(Environment.MEDIA_REMOVED)) 
        {
            imgId = R.drawable.sdcard_removed;
            titleId = R.string.sdcard_missing_title;
            messageId = R.string.sdcard_missing_message;
        } 
        else if (state.equals(Environment.MEDIA_CHECKING)) 
        {
            imgId = R.drawable.sdcard_scanning;
            titleId = R.string.sdcard_scanning_title;
            messageId = R.string.sdcard_scanning_message;
        } 
        else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) 
        {
            imgId = R.drawable.sdcard_removed;
            titleId = R.string.sdcard_read_only_title;
            messageId = R.string.sdcard_read_only_message;
        }
        else if (mIsSyncing) 
        {
            imgId = R.drawable.sdcard_airsync_bg;
            titleId = R.string.sdcard_airsync_title;
            messageId = R.string.sdcard_airsync_message;
        }
        else if (state.equals(Environment.MEDIA_MOUNTED)) 
        {
            Cursor c = null;
            try 
            {
                final String[] cols = { 
                    "StatusCode",
                };
                final ContentResolver resolver = getContentResolver();
                c = resolver.query(DtMediaStore.MediaProviderStatus.CONTENT_URI, cols, null, null, null);
                if (c != null && c.moveToFirst()) 
                {
                    int index = c.getColumnIndex("StatusCode");
                    // The stored integer is used as an enum ordinal; a value outside the constants
                    // throws, the catch below logs it, and no condition is set.
                    final DtMediaStore.StatusCode status = DtMediaStore.StatusCode.class.getEnumConstants()[ c.getInt(index) ];

                    if (status == DtMediaStore.StatusCode.SDCardFull) 
                    {
                        imgId = R.drawable.sdcard_full;
                        titleId = R.string.sdcard_full_title;
                        messageId = R.string.sdcard_full_message;
                    } 
                    else if (status == DtMediaStore.StatusCode.SDCardUnmounted) 
                    {
                        imgId = R.drawable.sdcard_scanning;
                        titleId = R.string.sdcard_scanning_title;
                        messageId = R.string.sdcard_scanning_message;
                    }
                }
            } 
            catch (Exception e) 
            {
                Log.e(TAG, "error trying to get media provider status", e);
            } 
            finally 
            {
                if (c != null)
                    c.close();
            }
        }

        // -1 is the nothing-to-show marker; each matched branch sets all three IDs together.
        final boolean hasCondition = (imgId != -1);

        if (hasCondition) 
        {
            final int[] viewsToHide = new int[] { R.id.frag_content, R.id.breadcrumb, R.id.nowplaying };
            ActivityUtils.setVisibilityForViews(this, viewsToHide, View.GONE);

            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // inflate the status layout if the stub is still there
            ViewStub vs = (ViewStub)findViewById(R.id.status_stub);
            // A ViewStub replaces itself when inflated, so later calls find no stub and reuse the
            // inflated status_container.
            if (vs != null) 
                vs.inflate();

            // update status layout
            View root = findViewById(R.id.status_container);
            ImageView iv = (ImageView)root.findViewById(R.id.status_image);
            if (iv != null) 
            {
                iv.setImageResource(imgId);

                // The sync background image is center-cropped.
                if (mIsSyncing) 
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            TextView tv = (TextView)root.findViewById(R.id.status_title);
            if (tv != null) 
                tv.setText(titleId);

            tv = (TextView)root.findViewById(R.id.message_text);
            if (tv != null) 
                tv.setText(messageId);

            ActivityUtils.setVisibilityForViews(this, new int[] { R.id.status_container }, View.VISIBLE);

            View button = root.findViewById(R.id.status_button);
            View buttonHolder = root.findViewById(R.id.status_button_holder);

            ImageView ivOnTop = (ImageView)root.findViewById(R.id.status_image_ontop);

            // The visibility checks make repeated calls safe to make again: the orb animation and
            // button setup run only on the change to syncing, and the teardown only on the change
            // away from it.
            if (mIsSyncing) 
            {
                // show and start AirSync orb
                if (ivOnTop != null && ivOnTop.getVisibility() != View.VISIBLE)
                {
                    ivOnTop.setImageResource(R.drawable.sdcard_airsync_orb);
                    ivOnTop.setVisibility(View.VISIBLE);

                    Animation anim = ivOnTop.getAnimation();
                    if (anim == null) 
                    {
                        anim = new DTRotateAnimation();
                        anim.setRepeatCount(Animation.INFINITE);
                        // Set to repeat indefinitely with a 2000 ms duration until clearAnimation
                        // is called, either in the branch below or in hideDatabaseStatus.
                        anim.setDuration(2000);
                        ivOnTop.startAnimation(anim);
                    }
                }

                if (buttonHolder != null && button != null && button.getVisibility() != View.VISIBLE)
                {
                    tv = (TextView)button.findViewById(R.id.status_button_text);
                    tv.setText(R.string.cancel_sync);
                    button.setVisibility(View.VISIBLE);
                    buttonHolder.setVisibility(View.VISIBLE);      // backing up plate for sync button
                    button.setOnClickListener(mCancelSyncListener);
                    // Clearing the tag re-arms mCancelSyncListener for a new cancel.
                    button.setTag(null);
                }
            }
            else 
            {
                if (ivOnTop != null && ivOnTop.getVisibility() == View.VISIBLE) 
                {
                    ivOnTop.clearAnimation();
                    ivOnTop.setVisibility(View.GONE);
                }

                if (buttonHolder != null && button != null && button.getVisibility() == View.VISIBLE) 
                {
                    buttonHolder.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    button.setOnClickListener(null);
                }
            }
        }

        return hasCondition;
    }

    /**
     * Returns false when the status screen was never inflated or is already gone. Otherwise it
     * restores the orientation, the now-playing bar, the breadcrumb and the fragment content.
     */
    public boolean hideDatabaseStatus()
    {
        View root = findViewById(R.id.status_container);
        if (root != null && root.getVisibility() != View.GONE)
        {
            ImageView iv = (ImageView)root.findViewById(R.id.status_image_ontop);
            if (iv != null && iv.getVisibility() == View.VISIBLE)
            {
                iv.setVisibility(View.GONE);
                iv.clearAnimation();
            }

            root.setVisibility(View.GONE);

            ActivityUtils.setVisibilityForViews(this, new int[] { R.id.status_button, R.id.status_button_holder }, View.GONE);
            resetOrientation();
            // Runs after the container is set to GONE, because updateNowPlaying returns early
            // while the status screen is visible.
            updateNowPlaying();
            setBreadcrumbVisible(hasBreadcrumb());
            ActivityUtils.setVisibilityForViews(this, new int[] { R.id.frag_content }, View.VISIBLE);

            return true;
        }

        return false;
    }

    /**
     * Unlike onResume, it applies the setting unconditionally and does not update
     * mLastLockSetting.
     */
    protected void resetOrientation() 
    {
        boolean portraitLock = SettingsUtils.getPortraitLockSetting(this);
        setRequestedOrientation(portraitLock ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Returning false means no options menu is shown unless a subclass overrides this.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted to the UI thread by the worker. It applies the bitmap only if the service still
     * reports the same current song, so art fetched for a track that has since changed is dropped.
     */
    private class ArtworkRunnable implements Runnable 
    {
        private Bitmap mArtwork = null;
        private long mSongId = -1;

        ArtworkRunnable(long songId, Bitmap artwork) 
        {
            mSongId = songId;
            mArtwork = artwork;
        }

        public void run() 
        {
            final MediaPlaybackService svc = mService;
            if (svc != null && svc.getCurrentId() == mSongId)    // don't bother setting if we have a new song
            {
                mNowPlaying.setArtwork(mArtwork);
            }
        }
    }

    /**
     * Runs on the worker looper; the activity reference is used only to post results back with
     * runOnUiThread.
     */
    private class BackgroundHandler extends Handler 
    {
        private Activity mActivity = null;

        BackgroundHandler(Activity activity, Looper looper) 
        {
            super(looper);
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            case WHAT_FETCH_ARTWORK:
            {
                long[] songRequests = (long[])msg.obj;
                int size = msg.arg1;
                
                // pre-fetch prev/next/cur and display
                for (int i=0; i<songRequests.length; i++) 
                {
                    long requestId = songRequests[i];
                    // IDs below 1, including the -1 skip marker, are not fetched.
                    if (requestId < 1) 
                        continue;

                    final Bitmap b = ArtworkUtils.getArtworkPreferPrescaled(BaseFragmentActivity.this, requestId, ArtworkUtils.ArtworkKind.Audio, size, size);
                    // Stores each fetched result, even a null bitmap; updateNowPlaying treats a
                    // null lookup as a miss and shows the default art.
                    mNPCache.put(requestId, b);

                    // Only set on actual media artwork, not default art
                    if (i == 1 && b != null) 
                        mActivity.runOnUiThread(new ArtworkRunnable(requestId, b));
                }

                break;
            }

            default:
                break;
            }
        }
    }

}
