package com.valreVel.providers.podcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a media scan, downloaded episode files may have gone: podcasts left with nothing are
 * cleaned up.
 */
class MediaScanReceiver extends BroadcastReceiver {
    private final DtPodcastProvider provider;

    MediaScanReceiver(DtPodcastProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        provider.scheduleCleanup();
    }
}
