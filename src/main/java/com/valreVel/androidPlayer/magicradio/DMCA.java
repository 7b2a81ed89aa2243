package com.valreVel.androidPlayer.magicradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.valreVel.androidPlayer.R;

/**
 * The streaming licence's skip limit for Magic Radio: at most MAX_SKIPS skips in an hour. Skips are
 * kept in the "dmca" preferences as their times.
 */
public class DMCA {
    public static final int MAX_SKIPS = 6;
    public static final long WINDOW = 60 * 60 * 1000;

    public static class Skip {
        public final String trackId;
        public final long time;

        public Skip(String trackId, long time) {
            this.trackId = trackId;
            this.time = time;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dmca", Context.MODE_PRIVATE);
    }

    private static int recentSkips(Context context) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (Object value : prefs(context).getAll().values()) {
            if (value instanceof Long && now - (Long) value < WINDOW) {
                count++;
            }
        }
        return count;
    }

    public static boolean canSkip(Context context, long audioId) {
        return recentSkips(context) < MAX_SKIPS;
    }

    public static void recordSkip(Context context, long audioId, Skip skip) {
        prefs(context).edit().putLong(skip.trackId + "@" + skip.time, skip.time).apply();
    }

    public static Toast makeSkipLimitToast(Context context) {
        return Toast.makeText(context, context.getString(R.string.skip_limit_reached), Toast.LENGTH_LONG);
    }
}
