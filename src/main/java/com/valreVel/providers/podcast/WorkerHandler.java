package com.valreVel.providers.podcast;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's worker: orphan cleanup, and the change notifications collected in pendingUris,
 * sent outside dbLock.
 */
class WorkerHandler extends Handler {
    private final DtPodcastProvider provider;

    WorkerHandler(DtPodcastProvider provider, Looper looper) {
        super(looper);
        this.provider = provider;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DtPodcastProvider.MESSAGE_CLEANUP:
                provider.cleanOrphanPodcasts();
                break;
            case DtPodcastProvider.MESSAGE_NOTIFY_URIS:
                List<String> uris;
                synchronized (provider.pendingUris) {
                    uris = new ArrayList<String>(provider.pendingUris);
                    provider.pendingUris.clear();
                }
                ContentResolver resolver = provider.getContext().getContentResolver();
                for (String uri : uris) {
                    resolver.notifyChange(Uri.parse(uri), null);
                }
                break;
        }
    }
}
