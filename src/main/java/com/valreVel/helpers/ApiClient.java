package com.valreVel.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.HashMultimap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valreVel.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for one URL (or a base URL that post() adds a path to).
 */
public class ApiClient {

	private static final String TAG = "ApiClient";

	private static final OkHttpClient httpClient = new OkHttpClient();

	/**
	 * Gets the answer of a post().
	 */
	public interface Callback {
		void onResponse(ApiResponse response);
	}

	private final Context context;
	private final String url;
	private String referer;

	public ApiClient(Context context, String url) {
		this.context = context.getApplicationContext();
		this.url = url;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	private ApiResponse run(Request.Builder builder) {
		if (referer != null) {
			builder.header("Referer", referer);
		}
		try (Response response = httpClient.newCall(builder.build()).execute()) {
			return new ApiResponse(response.code(), response.body() != null ? response.body().bytes() : null);
		} catch (Exception e) {
			Log.error(TAG, "request failed: " + url, e);
			return new ApiResponse(0, null);
		}
	}

	/**
	 * GET of the URL, on the calling thread.
	 */
	public ApiResponse execute() {
		return run(new Request.Builder().url(url));
	}

	/**
	 * POST of entity to the base URL plus path, on a background thread; the callback gets the answer
	 * there.
	 */
	public void post(final String path, final Map<String, String> headers, final String contentType, final String entity, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Request.Builder builder = new Request.Builder().url(url + path)
						.post(RequestBody.create(entity, MediaType.parse(contentType)));
				if (headers != null) {
					for (Map.Entry<String, String> header : headers.entrySet()) {
						builder.header(header.getKey(), header.getValue());
					}
				}
				ApiResponse response = ApiClient.this.run(builder);
				if (callback != null) {
					callback.onResponse(response);
				}
			}
		}).start();
	}

	public static String encodeParameters(HashMultimap<String, String> parameters) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : parameters.entries()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static void logEvent(Context context, String category, String action, String label) {
		Bundle params = new Bundle();
		params.putString("category", category);
		params.putString("label", label);
		FirebaseAnalytics.getInstance(context).logEvent(action, params);
	}

}
