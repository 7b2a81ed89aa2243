package com.valreVel.helpers;

import com.valreVel.util.Log;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {

	private static final String TAG = "HttpHelper";

	private final OkHttpClient client = new OkHttpClient();

	/**
	 * Posts the parameters form-encoded and returns the response body. A failed request returns
	 * "HTTP_RESPONSE_ERROR" followed by the status code or the error message.
	 */
	public String performPost(String url, HashMap<String, String> params) {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			form.add(entry.getKey(), entry.getValue());
		}
		Request request = new Request.Builder().url(url).post(form.build()).build();
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				return "HTTP_RESPONSE_ERROR " + response.code();
			}
			return response.body() != null ? response.body().string() : "";
		} catch (Exception e) {
			Log.error(TAG, "post failed", e);
			return "HTTP_RESPONSE_ERROR " + e.getMessage();
		}
	}

}
