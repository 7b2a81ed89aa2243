/*
 * Sets up process-wide state when the application starts and tracks which activity is in front.
 * onCreate builds the shared Prefs, file logging, notification channels and the ArtworkCache
 * singleton, compares the stored API level and app version with the current ones, configures
 * Firebase analytics and remote config, starts ads initialization on a background executor,
 * schedules podcast updates and registers a Wi-Fi state receiver. Activity lifecycle callbacks
 * feed currentActivity, which createLaunchIntent reads, and the first resumed activity may start
 * sync. Static helpers lazily build one shared HTTP client and one Picasso instance.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Binder;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.valreVel.androidPlayer.R;
import com.valreVel.dns.BonjourManager;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.sync.SyncService;
import com.valreVel.util.AppUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.Log;
import com.valreVel.util.NetUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.SystemUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import m.i.n.ks;

import okhttp3.OkHttpClient;

public class App extends ks {

    public static final boolean isClassicPlayer;
    /**
     * Guards activityResumed so the sync start check runs once per process, on the first activity
     * to resume.
     */
    public boolean syncStarted = false;

    static {
        // Both flags are fixed here at class load, so every branch on them below is decided for
        // the whole process; vector drawables from resources are enabled before any activity uses
        // them.
        isClassicPlayer = true;
        adsDisabled = false;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Assigned in onCreate and null until then, so code that runs before the application is
     * created must not read it.
     */
    public static Prefs prefs;
    public static final boolean adsDisabled;
    /**
     * Stays null until the first getHttpClient call, so read it through that method rather than
     * directly.
     */
    public static OkHttpClient httpClient;
    public static Picasso picasso;
    /**
     * List (true) or grid (false) for the playlists screen, kept for the life of the process.
     */
    public static boolean playlistsListView = true;

    public App() {
        super(0);
    }

    public static void logEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }

    /**
     * Sets the trial-state user property before each event so the event carries the current value;
     * exceptions from Firebase are logged and not rethrown, so analytics failures do not reach the
     * caller.
     */
    public static void logEventWithParams(Context context, String event, Bundle params) {
        try {
            FirebaseAnalytics fb = FirebaseAnalytics.getInstance(context);
            logTrialState(context, fb);
            fb.logEvent(event, params);
        } catch (Exception e) {
            Log.error("App", "fbLog error", e);
        }
    }

    public static OkHttpClient getHttpClient() {
        // Built on first use and reused for every later call; all three timeouts are 10 seconds,
        // so a stalled connect, read or write fails after that long.
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.readTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(10, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        return httpClient;
    }

    public static Picasso getPicasso(Context context) {
        if (picasso == null) {
            // Built with the application context so the shared instance keeps no reference to an
            // activity passed in by the caller.
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }

    /**
     * Registers the channel ids general, playback and downloads, all at low importance;
     * notifications posted by the app must name one of these ids. Returns without creating any if
     * the notification service is unavailable.
     */
    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(
                "general",
                context.getString(R.string.general),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationManager.createNotificationChannel(notificationChannel);

        notificationChannel = new NotificationChannel(
                "playback",
                context.getString(R.string.playback),
                NotificationManager.IMPORTANCE_LOW
        );
        // Playback notifications show no launcher badge and show their full content on the lock
        // screen.
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);

        notificationChannel = new NotificationChannel(
                "downloads",
                context.getString(R.string.downloads),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Maps the expiry and activity checks onto a TrialState code: expired and active gives 2,
     * expired and inactive gives 1, not expired with a count gives 3, otherwise 0. Nothing is set
     * while isClassicPlayer is true.
     */
    public static void logTrialState(Context context, FirebaseAnalytics fb) {
        if (!isClassicPlayer) {
            if (PremiumUtils.isAdFillExpired(context)) {
                if (PremiumUtils.isAdFillActive(context)) {
                    fb.setUserProperty("TrialState", "2");
                } else {
                    fb.setUserProperty("TrialState", "1");
                }
            } else {
                if (PremiumUtils.hasAdFillCount(context)) {
                    fb.setUserProperty("TrialState", "3");
                } else {
                    fb.setUserProperty("TrialState", "0");
                }
            }
        }
    }

    /**
     * Stores the current SDK level before calling the hook, so the hook runs once per change; on
     * first launch the stored value defaults to -1 and the hook receives -1 as prevApiLevel.
     */
    public final void checkApiLevel(Context context) {
        int storedApiLevel = PrefUtils.getIntFromPrefs(context, "ApiLevel", -1);
        int currentApiLevel = Build.VERSION.SDK_INT;
        if (storedApiLevel != currentApiLevel) {
            PrefUtils.setIntPref(context, "ApiLevel", currentApiLevel);
            onApiLevelChanged(context, storedApiLevel, currentApiLevel);
        }
    }

    /**
     * Same pattern for the package version code: upgrading from 41 to 42 stores 42 and calls
     * onAppVersionChanged(context, 41, 42) once, and a first install passes -1 as the old code.
     */
    public final void checkAppVersion(Context context) {
        int storedVersionCode = PrefUtils.getIntFromPrefs(context, "AppVersion", -1);
        int currentVersionCode = SystemUtils.getPackageVersionCode(context, context.getPackageName());
        if (storedVersionCode != currentVersionCode) {
            PrefUtils.setIntPref(context, "AppVersion", currentVersionCode);
            onAppVersionChanged(context, storedVersionCode, currentVersionCode);
        }
    }

    /**
     * Chooses where a relaunch lands. If the front activity is not a BasePlayerActivity,
     * HomeActivity starts in a fresh task, with CLEAR_TASK dropping the existing back stack.
     * Otherwise the current player activity, or HomeActivity when none is tracked, is brought
     * forward, with CLEAR_TOP and SINGLE_TOP reusing an existing instance instead of stacking a
     * new one.
     */
    public Intent createLaunchIntent() {
        Context appContext = getApplicationContext();
        Intent intent;
        Class activityClass = getCurrentActivityClass();
        if (activityClass != null && !BasePlayerActivity.class.isAssignableFrom(activityClass)) {
            activityClass = HomeActivity.class;
            intent = new Intent(appContext, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            if (activityClass == null) {
                activityClass = HomeActivity.class;
            }
            intent = new Intent(appContext, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set on resume and cleared only on destroy, so it can still point to a paused or stopped
     * activity.
     */
    public Activity currentActivity = null;

    /**
     * Binder object shared by the services of the process.
     */
    public static class DelegatingBinderService extends Binder {
    }

    public final DelegatingBinderService mDelegatingBinderService = new DelegatingBinderService();

    public Class getCurrentActivityClass() {
        if (currentActivity != null) {
            return currentActivity.getClass();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = getApplicationContext();

        // Created first so that later startup steps and any code reading App.prefs find it set.
        prefs = new Prefs(context);

        try {
            // Log files go in a logs subdirectory; the mkdirs result is ignored, and any failure
            // here only leaves file logging off without stopping startup.
            File logDir = new File(FileUtils.getPreferredFilesDir(context), "logs");
            logDir.mkdirs();
            File logFile = new File(logDir, (isClassicPlayer ? "classicPlayer" : "cloudPlayer") + ".%g.%u.log");
            Log.enableFileLogging(logFile.getPath());
        } catch (Exception e) {
            Log.error("App", "error configuring file logger", e);
        }

        // Channels are created on every start; notifications using these ids need them to exist
        // first.
        createNotificationChannels(context);

        // Forwards each lifecycle event to the activity methods below, which maintain
        // currentActivity and start sync; saving instance state is not forwarded.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                App.this.activityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                App.this.activityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                App.this.activityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                App.this.activityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                App.this.activityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                App.this.activityDestroyed(activity);
            }
        });
        // Both checks persist their new values, so their hooks run only on the first start after
        // an OS or app update.
        checkApiLevel(context);
        checkAppVersion(context);

        // Creates the ArtworkCache singleton with the application context, so later
        // requireInstance calls do not throw.
        ArtworkCache.getInstance(context);

        // Analytics user properties are skipped on test devices; the install check adds its
        // property only when it fails.
        if (!SystemUtils.isTestDevice(context)) {
            FirebaseAnalytics fb = FirebaseAnalytics.getInstance(context);
            if (!AppUtils.isValidInstall(context)) {
                fb.setUserProperty("oneeye", "1");
            }

            logTrialState(context, fb);
        }

        // Defaults are set before fetchAndActivate so values read before a fetch completes come
        // from the bundled XML; failures here are only logged.
        try {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            firebaseRemoteConfig.fetchAndActivate();
        } catch (Exception e) {
            Log.error("App", "frc error", e);
        }

        if (!adsDisabled) {
            // Ads initialization runs on the shared single-thread executor, off the main thread,
            // and its exceptions are dropped.
            ExecutorsKt.getSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MobileAds.initialize(context);
                    } catch (Exception ignored) {}
                }
            });
        }

        if (isClassicPlayer) {
            PodcastUpdateService.scheduleUpdates(context);
        }

        // Registered for the life of the process; each Wi-Fi network state change reaches
        // wifiReceiver.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private static final String TAG = "App";

    /**
     * A broadcast without NetworkInfo is logged and dropped before any thread starts; each
     * accepted broadcast gets its own thread, so handling of two quick broadcasts can overlap.
     */
    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            Log.info(TAG, "onReceive: " + action);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                final NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    Log.warn(TAG, "null network info");
                    return;
                }
                // Handle the state change off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleNetworkState(context, info);
                        } catch (Exception e) {
                            Log.error(TAG, "error handling intent", e);
                        }
                    }
                }).start();
            }
        }

        // Only a connected state with a Wi-Fi address triggers download auto-pause handling and
        // artwork scheduling; disconnects and other states only log. BonjourManager.refresh runs
        // for every state, disconnects included.
        private void handleNetworkState(Context context, NetworkInfo info) {
            if (info == null || info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTING || info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                Log.info(TAG, "disconnecting or disconnected");
            } else if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                InetAddress ipAddress = NetUtils.getWifiAddress(context);
                if (ipAddress == null) {
                    Log.info(TAG, "connected but no address");
                } else {
                    Log.info(TAG, "connected");
                    DownloadService.autoPause(context);
                    ArtworkService.Companion.scheduleAllArtwork(context);
                }
            }
            BonjourManager.refresh();
        }
    };

    public final void onApiLevelChanged(Context context, int prevApiLevel, int apiLevel) {
    }

    /**
     * Records the upgrade time on every version change, first install included; the artwork
     * upgrade hook is skipped when oldVersionCode is -1, that is, on a first install.
     */
    public final void onAppVersionChanged(Context context, int oldVersionCode, int newVersionCode) {
        PrefUtils.setLongPref(context, "LastUpgradeTime", System.currentTimeMillis());

        if (oldVersionCode != -1) {
            ArtworkService.Companion.onAppUpgraded(context);
        }
    }

    public void activityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void activityStarted(Activity activity) {

    }

    /**
     * Tracks the front activity and, once per process, starts SyncService if air sync is enabled;
     * syncStarted is set even when sync is disabled, so enabling it later does not start sync from
     * here.
     */
    public void activityResumed(Activity activity) {
        currentActivity = activity;
        if (isClassicPlayer && !syncStarted) {
            Context appContext = getApplicationContext();
            if (SettingsUtils.isAirSyncEnabled(appContext)) {
                SyncService.start(appContext);
            }
            syncStarted = true;
        }
    }

    public void activityPaused(Activity activity) {

    }

    public void activityStopped(Activity activity) {

    }

    public void activityDestroyed(Activity activity) {
        // Compared by identity so an older activity destroyed after a newer one resumed does not
        // clear it: A resumed, B resumed, A destroyed leaves B current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
