/*
 * Creates HTTP data sources for playing one media item. Each source is an AuthOkHttpDataSource
 * using the client from AudioPlayerService.getHttpClient and a fixed user agent. Every header in
 * the resolved URI/header pair is set on each new source. The factory also exposes the item, so a
 * source can resolve a fresh URI after a 401 response.
 */
package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.datasource.HttpDataSource;

import java.util.Map;

class AuthDataSourceFactory extends HttpDataSource.BaseFactory {
    public final MediaItem item;
    public final Pair<Uri, Map<String, String>> pair;
    public final AudioPlayerService service;

    public AuthDataSourceFactory(AudioPlayerService service, MediaItem item, Pair<Uri, Map<String, String>> pair) {
        this.item = item;
        this.pair = pair;
        this.service = service;
    }

    @Override
    public HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        HttpDataSource result = new AuthOkHttpDataSource(this, AudioPlayerService.getHttpClient(this.service),
                "valreVel CloudPlayer",
                null, defaultRequestProperties, null);

        if (pair.second != null && pair.second.size() > 0) {
            for (String key : pair.second.keySet()) {
                result.setRequestProperty(key, pair.second.get(key));
            }
        }

        return result;
    }
}
