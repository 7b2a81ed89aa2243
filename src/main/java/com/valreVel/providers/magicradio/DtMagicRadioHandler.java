package com.valreVel.providers.magicradio;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * Sends the provider's queued change notifications (message 2), once for each URI queued since
 * the last run.
 */
class DtMagicRadioHandler extends Handler {
    private final DtMagicRadioProvider provider;

    DtMagicRadioHandler(DtMagicRadioProvider provider, Looper looper) {
        super(looper);
        this.provider = provider;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 2 || provider.getContext() == null) {
            return;
        }
        ArrayList<String> uris;
        synchronized (provider.pendingUris) {
            uris = new ArrayList<String>(provider.pendingUris);
            provider.pendingUris.clear();
        }
        for (String uri : uris) {
            provider.getContext().getContentResolver().notifyChange(Uri.parse(uri), null);
        }
    }
}
