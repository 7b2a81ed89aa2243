package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.valreVel.util.Log;
import com.google.common.base.Predicate;

import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;

class AuthOkHttpDataSource extends OkHttpDataSource {
    public final AuthDataSourceFactory factory;

    public AuthOkHttpDataSource(
            AuthDataSourceFactory factory,
            Call.Factory callFactory,
            String userAgent,
            CacheControl cacheControl,
            RequestProperties defaultRequestProperties,
            Predicate<String> contentTypePredicate) {
        super(callFactory, userAgent, cacheControl, defaultRequestProperties, contentTypePredicate);
        this.factory = factory;
    }

    @Override
    public long open(DataSpec dataSpecParam) throws HttpDataSourceException {
        try {
            return super.open(dataSpecParam);
        } catch (HttpDataSourceException e) {
            if (e instanceof InvalidResponseCodeException) {
                InvalidResponseCodeException icre = (InvalidResponseCodeException) e;
                // On a 401 the remote uri and headers are fetched again and the open is retried
                // once. The retry is outside this catch, so a second failure is thrown to the
                // caller.
                if (icre.responseCode == 401) {
                    // re-fetch pair
                    Pair<Uri, Map<String, String>> newPair = factory.item.fetchRemoteUri();
                    // When no new uri can be fetched, the original 401 is thrown.
                    if (newPair != null) {
                        boolean uriReplaced = false;
                        try {
                            // DataSpec fields are final, so reflection writes the new uri into the
                            // first field typed as Uri. Any reflection failure rethrows the
                            // original 401.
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
                            Log.error("AudioPlayerService", "uri override error", be);
                            throw e;
                        }

                        // without a uri field to replace, the original error stands
                        if (!uriReplaced) {
                            throw e;
                        }

                        // These headers are set on this data source and stay in place for its
                        // later opens.
                        if (newPair.second != null && newPair.second.size() > 0) {
                            for (String key : newPair.second.keySet()) {
                                setRequestProperty(key, newPair.second.get(key));
                            }
                        }

                        return super.open(dataSpecParam);
                    }
                }
            }

            throw e;
        }
    }
}
