/*
 * Wraps an OkHttpDataSource and forwards every HttpDataSource call to it, adding one recovery step
 * on open. When the server answers 401, it asks the factory's media item for a fresh URI and
 * headers, writes the new URI into the DataSpec, applies the headers and opens once more. Any
 * other failure, or a 401 with no fresh pair, rethrows the original exception.
 */
package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.valreVel.util.Log;
import com.google.common.base.Predicate;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;

class AuthOkHttpDataSource implements HttpDataSource {
    public final AuthDataSourceFactory factory;
    public final OkHttpDataSource source;

    public AuthOkHttpDataSource(
            AuthDataSourceFactory factory,
            Call.Factory callFactory,
            String userAgent,
            CacheControl cacheControl,
            RequestProperties defaultRequestProperties,
            Predicate<String> contentTypePredicate) {
        OkHttpDataSource.Factory sourceFactory = new OkHttpDataSource.Factory(callFactory).setUserAgent(userAgent).setCacheControl(cacheControl).setContentTypePredicate(contentTypePredicate);
        if (defaultRequestProperties != null) {
            // Default properties are copied as a snapshot when the source is built, so later
            // changes to the factory's defaults do not reach this source.
            sourceFactory.setDefaultRequestProperties(defaultRequestProperties.getSnapshot());
        }
        this.source = sourceFactory.createDataSource();
        this.factory = factory;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        source.addTransferListener(transferListener);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        return source.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return source.getUri();
    }

    @Override
    public int getResponseCode() {
        return source.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return source.getResponseHeaders();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        source.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        source.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        source.clearAllRequestProperties();
    }

    @Override
    public void close() throws HttpDataSourceException {
        source.close();
    }

    @Override
    public long open(DataSpec dataSpecParam) throws HttpDataSourceException {
        try {
            return source.open(dataSpecParam);
        } catch (HttpDataSourceException e) {
            if (e instanceof InvalidResponseCodeException) {
                InvalidResponseCodeException icre = (InvalidResponseCodeException) e;
                if (icre.responseCode == 401) {
                    // re-fetch pair
                    Pair<Uri, Map<String, String>> newPair = factory.item.fetchRemoteUri();
                    if (newPair != null) {
                        boolean uriReplaced = false;
                        try {
                            // DataSpec exposes its URI as a final field, so it is replaced through
                            // reflection. The first declared field whose type is assignable to Uri
                            // receives the new URI, and the search then stops.
                            Field[] fields = dataSpecParam.getClass().getDeclaredFields();
                            for (Field field : fields) {
                                if (Uri.class.isAssignableFrom(field.getType())) {
                                    field.setAccessible(true);
                                    field.set(dataSpecParam, newPair.first);
                                    uriReplaced = true;
                                    break;
                                }
                            }
                        } catch (Exception be) {
                            // A reflection failure is logged and the original 401 exception is
                            // rethrown, not the reflection error.
                            Log.error("AudioPlayerService", "uri override error", be);
                            throw e;
                        }

                        // without a uri field to replace, the original error stands
                        if (!uriReplaced) {
                            throw e;
                        }

                        // Fresh headers are set on the wrapped source before the retry and stay
                        // set for any later open.
                        if (newPair.second != null && newPair.second.size() > 0) {
                            for (String key : newPair.second.keySet()) {
                                setRequestProperty(key, newPair.second.get(key));
                            }
                        }

                        // Only one retry is made. An exception from this second open propagates to
                        // the caller.
                        return source.open(dataSpecParam);
                    }
                }
            }

            throw e;
        }
    }
}
