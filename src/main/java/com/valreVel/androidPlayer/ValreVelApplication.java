package com.valreVel.androidPlayer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

/**
 * The older version's application state: the open activity count, whether one of its screens is
 * in front, whether a desktop sync runs (the SYNC_STARTED/SYNC_STOPPED broadcasts), and what the
 * playback service plays (its metachanged/playstatechanged broadcasts), and the state of the
 * tap-to-share transfer that ShareService publishes.
 */
public class ValreVelApplication extends Application {
    public static int sActivityCount = 0;

    private static volatile boolean sPlaying = false;
    private static volatile long sCurrentAudioId = -1;
    private static volatile String sCurrentTrackName = null;

    private boolean mTopVisible = false;
    private boolean mSyncing = false;

    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSyncing = "com.valreVel.intent.action.SYNC_STARTED".equals(intent.getAction());
        }
    };

    private final BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sPlaying = intent.getBooleanExtra("playing", false);
            sCurrentAudioId = intent.getLongExtra("song_id", -1);
            sCurrentTrackName = intent.getStringExtra("track");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.valreVel.intent.action.SYNC_STARTED");
        filter.addAction("com.valreVel.intent.action.SYNC_STOPPED");
        registerReceiver(mSyncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter("com.valreVel.androidPlayer.metachanged");
        filter.addAction("com.valreVel.androidPlayer.playstatechanged");
        registerReceiver(mPlaybackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static ValreVelApplication getInstance(Context context) {
        return (ValreVelApplication) context.getApplicationContext();
    }

    public static boolean isPlaying() {
        return sPlaying;
    }

    /**
     * The id of the item the playback service has loaded, -1 before it has told one.
     */
    public static long getCurrentAudioId() {
        return sCurrentAudioId;
    }

    public static String getCurrentTrackName() {
        return sCurrentTrackName;
    }

    private com.valreVel.media.RendererManager mRendererManager;

    /**
     * The renderers the older playback service can play to, made on first use.
     */
    public synchronized com.valreVel.media.RendererManager getRendererManager() {
        if (mRendererManager == null) {
            mRendererManager = new com.valreVel.media.RendererManager(this);
        }
        return mRendererManager;
    }

    /**
     * The tap-to-share screen, told on the main thread of each state ShareService publishes.
     */
    public interface ShareProgressListener {
        void onShareProgress(ShareService.State state);
    }

    private volatile ShareService.State mShareState = null;
    private volatile ShareProgressListener mShareListener = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void publishShareProgress(final ShareService.State state) {
        mShareState = state;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ShareProgressListener listener = mShareListener;
                if (listener != null)
                    listener.onShareProgress(state);
            }
        });
    }

    /**
     * The last state ShareService published, null before any transfer.
     */
    public ShareService.State getShareState() {
        return mShareState;
    }

    public void setShareProgressListener(ShareProgressListener listener) {
        mShareListener = listener;
    }

    public void SetTopVisible(boolean visible) {
        mTopVisible = visible;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    /**
     * The larger side of the screen in pixels; artwork is not scaled beyond it.
     */
    public static int getMaxDimension() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The size of the playback service's remote artwork: half of the screen's smaller side.
     */
    public static int getArtworkSize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / 2;
    }

    /**
     * The album art size of the lists: a quarter of the screen's smaller side.
     */
    public static int getAlbumArtSize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / 4;
    }

    /**
     * Notes the installed version at the start of the older launcher: the preference
     * "LastVersionCode" holds the version that last started, and a change is logged as an update.
     */
    public static void checkForUpdates(Context context) {
        try {
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int last = com.valreVel.util.PrefUtils.getIntPref(context, "LastVersionCode", -1);
            if (last != version) {
                android.util.Log.i("ValreVelApplication", "updated from version " + last + " to " + version);
                com.valreVel.util.PrefUtils.setIntPref(context, "LastVersionCode", version);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            android.util.Log.e("ValreVelApplication", "own package not found", e);
        }
    }
}
