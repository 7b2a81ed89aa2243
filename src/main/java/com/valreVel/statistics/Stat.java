package com.valreVel.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valreVel.androidPlayer.MusicUtils;
import com.valreVel.androidPlayer.WebService;
import com.valreVel.helpers.HttpHelper;
import com.valreVel.util.SystemUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Helper module for sending application statistics
 */
public class Stat {
    private static final String TAG = "Stat";
    public static final int MAX_QUEUED_STATS = 1000;

    /**
     * Created lazily on the first log call and kept for the life of the process. All stat work
     * runs on the worker thread's looper, so callers never wait on the network or the database.
     */
    private static StatsHandler handler;

    private static MusicUtils.BackgroundWorker worker;

    /** Messages with this action are sent immediately without queueing them */
    private static final int SEND_NOW = 1;
    /** Messages with this action are sent to the queue */
    private static final int SAVE_STAT = 0;

    private static final String ACTION = "action";
    private static final String APPLICATION_ID = "applicationid";
    private static final String HARDWARE_ID = "hardwareid";

    public static final String CARRIER = "data_carrier";
    public static final String CARRIER_NAME = "data_carrier_name";
    public static final String VERSION = "data_version";
    public static final String LOCALE = "data_locale";
    public static final String COUNT = "data_count";
    public static final String TYPE = "data_type";
    public static final String APP_COUNT = "data_app_count";
    public static final String TOTAL_COUNT = "data_total_count";
    public static final String PLAYLIST_ID = "data_playlist_id";
    public static final String PLAYLIST_TYPE = "data_playlist_type";
    private static final String FEATURE_ID = "data_feature_id";
    // generic unknown data type
    public static final String UNKNOWN = "unknown";

    public static final String AUDIO = "0";
    public static final String VIDEO = "1";
    public static final String IMAGE = "2";
    public static final String AUDIO_PODCAST = "3";
    public static final String VIDEO_PODCAST = "4";

    public static final int FEATURE_ARTISTS =    0;
    public static final int FEATURE_ALBUMS =     1;
    public static final int FEATURE_SONGS =      2;
    public static final int FEATURE_VIDEOS =     3;
    public static final int FEATURE_PLAYLISTS =  4;
    public static final int FEATURE_PODCASTS =   5;
    public static final int FEATURE_RADIO =      6;
    public static final int FEATURE_SETTINGS =   7;
    public static final int FEATURE_AUTOMOUNT =  8;
    public static final int FEATURE_HEADSET =    9;
    public static final int FEATURE_LASTFM =    10;
    public static final int FEATURE_MANAGEMENT =11;
    public static final int FEATURE_RINGTONE =  12;
    public static final int FEATURE_INTROEMAIL= 13;

    /**
     * Initialize statistics module with handler
     */
    private static void setup() {
        /* start worker thread */
        if (worker == null) {
            // The worker must exist before the handler, because the handler is bound to the
            // worker's looper.
            worker = new MusicUtils.BackgroundWorker("Stats Handler");
        }

        /* create handler */
        if (handler == null) {
            handler = new StatsHandler(worker.getLooper());
        }
    }

    /**
     * Builds the map that is posted for one stat. putAll runs last, so a caller param keyed
     * "action", "applicationid" or "hardwareid" replaces the fixed value. With null params the map
     * holds only those three fields.
     */
    static private HashMap<String, String> createStat(Context ctx, String action, HashMap<String, String> params) {
        HashMap<String, String> val = new HashMap<String, String>();
        // our application id
        final String applicationId = "5";

        val.put(ACTION, action);
        val.put(APPLICATION_ID, applicationId);
        val.put(HARDWARE_ID, WebService.getHardwareId(ctx));
        if (params != null) {
            val.putAll(params);
        }

        return val;
    }

    /**
     * Immediately sends a statistic
     * 
     * @param ctx
     *            application context
     * @param action
     *            text of action
     * @param params
     *            parameters for action (optional)
     */
    static public void logNow(Context ctx, String action, HashMap<String, String> params) {
        /* setup if necessary */
        if (handler == null) {
            setup();
        }

        /* create message */
        Message m = handler.obtainMessage(SEND_NOW);
        // Only the raw inputs cross threads. The map, including the hardware id lookup, is built
        // later in handleMessage on the worker thread.
        m.obj = new StatMessage(ctx, action, params);
        handler.sendMessage(m);
    }

    /**
     * Enqueues a statistic to be uploaded after a certain interval
     * 
     * @param ctx
     *            application context
     * @param action
     *            text of action
     * @param params
     *            parameters for action (optional)
     */
    static public void log(Context ctx, String action, HashMap<String, String> params) {
        /* setup if necessary */
        if (handler == null) {
            setup();
        }

        /* create message */
        Message m = handler.obtainMessage(SAVE_STAT);
        // SAVE_STAT rows go to the database queue and are uploaded later by StatService.
        m.obj = new StatMessage(ctx, action, params);
        handler.sendMessage(m);
    }

    /**
     * Returns false only when the response starts with "HTTP_RESPONSE_ERROR". Any other response
     * counts as delivered, and StatService then deletes the queued row.
     */
    static boolean sendStat(HashMap<String, String> stat) {
        boolean res = true;

        HttpHelper http = new HttpHelper();
        String serverResponse = http.performPost(WebService.getUrl("statistics/actions/new"), stat);
        if (serverResponse.startsWith("HTTP_RESPONSE_ERROR")) {
            Log.e(TAG, "Sending stat failed");
            res = false;
        }

        return res;
    }

    /**
     * Collect statistics logged at startup
     * 
     * @param ctx
     *            application context
     */
    static public void logStartupStat(Context ctx) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            String pkg = "com.valreVel.androidPlayer";
            // If the package is not found this throws. The catch below logs it and no startup stat
            // is sent.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, 0);
            params.put(Stat.VERSION, pi.versionName);
            params.put(Stat.LOCALE, Locale.getDefault().toString());

            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = tm.getNetworkOperator();
            // A null or empty operator is stored as "unknown", so the key is always present.
            if (carrier != null && carrier.length() != 0) {
                params.put(Stat.CARRIER, carrier);
            } else {
                params.put(Stat.CARRIER, Stat.UNKNOWN);
            }
            String carrierName = tm.getNetworkOperatorName();
            if (carrierName != null && carrierName.length() != 0) {
                params.put(Stat.CARRIER_NAME, carrierName);
            } else {
                params.put(Stat.CARRIER_NAME, Stat.UNKNOWN);
            }

            params.put(Stat.APP_COUNT, String.valueOf(SystemUtils.getInstalledApps(ctx,
                    SystemUtils.BUNDLED_APPS).size()));
            // StatMessage keeps the context after this method returns, so the application context
            // is passed rather than the caller's.
            Stat.logNow(ctx.getApplicationContext(), "startup", params);

        } catch (Exception e) {
            Log.e(TAG, "logStartupStat", e);
        }
    }

    /**
     * Collect statistics logged when a specific feature is invoked
     * 
     * @param ctx
     *            application context
     * @param feature
     *            value indicating which feature was invoked
     */
    static public void logFeatureInvokedStat(Context ctx, int feature) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(FEATURE_ID, String.valueOf(feature));

            // Feature stats are queued rather than sent at once.
            Stat.log(ctx.getApplicationContext(), "feature-invoked", params);
        } catch (Exception e) {
            Log.e(TAG, "logFeatureInvoked", e);
        }
    }

    /**
     * Statistics handler
     */
    private static class StatsHandler extends Handler {
        public StatsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Any exception from here on, including database errors, is caught below and the
                // stat is dropped.
                StatMessage stat = (StatMessage) msg.obj;
                HashMap<String, String> val = createStat(stat.context, stat.msg, stat.params);
                if (val == null) {
                    return;
                }

                switch (msg.what) {
                case SEND_NOW:
                    sendStat(val);
                    break;

                case SAVE_STAT:
                    {
                        /* save for later */
                        StatDbAdapter da = new StatDbAdapter(stat.context);
                        Cursor csr = null;
                        try {
                            da.open();
                            // Insert first, then trim. Once the count reaches MAX_QUEUED_STATS,
                            // the row with the smallest timestamp is deleted, since getAllItems
                            // sorts ascending. For example, saving the 1000th row brings the table
                            // back to 999.
                            da.insertItem(val);

                            //remove the oldest item if we are saving too many
                            long num = da.getSize();
                            if ( num >= MAX_QUEUED_STATS) {
                                csr = da.getAllItems();
                                csr.moveToFirst();
                                Long id = csr.getLong(csr.getColumnIndexOrThrow(StatDbAdapter.ID));
                                da.deleteItem(id);
                                Log.v(TAG, "Max queued stats limit reached, deleting " + id);
                            }
                            // Every saved stat reschedules the upload. scheduleSend keeps a stored
                            // time that is still pending and sooner, so repeated saves do not push
                            // the upload later.
                            StatService.scheduleSend(stat.context);
                        } finally {
                            da.close();
                            if (csr != null) {
                                csr.close();
                            }
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to log statistic", e);
            }
        }
    }

    /**
     * Statistic bundle to send to background handler
     */
    private static class StatMessage {
        /**
         * Carries one log call's inputs from the caller's thread to the handler thread.
         */
        public StatMessage(Context context, String msg, HashMap<String, String> params) {
            super();
            this.context = context;
            this.msg = msg;
            this.params = params;
        }

        public Context context;
        public String msg;
        public HashMap<String, String> params;
    }
}
