/*
 * Wraps HttpURLConnection: each request URL is baseUrl, then a path, then a query built from a
 * multimap. GET requests go through fetchUrl, and POST and DELETE requests go through
 * performRequest. The public fields (timeouts, retry count, redirect limit, headers, Referer,
 * Authorization and the User-Agent built in the constructor) are read on every request, so they
 * take effect only for calls made after they are set. Each *WithRetry method makes up to
 * retryCount + 1 attempts and returns the last Result, or null when no response could be read. The
 * async variants run the same calls on a new thread and post the Result back through a Handler.
 */
package com.valreVel.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.util.StreamUtils;
import com.google.common.collect.HashMultimap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class WebserviceHelper {
	
	private static final String TAG = "WebserviceHelper";
	
	/**
	 * Both timeouts are in seconds and are multiplied by 1000 for each connection, so 30 means
	 * 30000 ms.
	 */
	public int connectTimeout = 30;
	public int readTimeout = 30;
	/**
	 * Used only by the GET path as fetchUrl's starting redirect budget.
	 */
	public int maxRedirects = 1;
	/**
	 * Extra attempts after the first: 0 means one request, 2 means up to three.
	 */
	public int retryCount = 0;

	public String authorization = null;
	public String userAgent = null;
	public String referer = null;
	public Context context = null;
	public String baseUrl = null;
	/**
	 * Raw map of extra request headers, copied onto every connection; setHeader creates it on
	 * first use.
	 */
	public HashMap headers = null;

	public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			if (defaultVerifier.verify(hostname, session))
				return true;
			return "cf.player.example".equalsIgnoreCase(hostname) && defaultVerifier.verify("www.player.example", session);
		}
	};

	public WebserviceHelper setMaxRedirects(int maxRedirects) {
		this.maxRedirects = maxRedirects;
		return this;
	}

	public WebserviceHelper(Context context, String baseUrl) {
		this(context, baseUrl, 0);
	}
	
	/**
	 * Keeps the application context rather than the passed one, and builds the User-Agent from the
	 * package's version name and code.
	 */
	public WebserviceHelper(Context context, String baseUrl, int retryCount) {
		this.context = context.getApplicationContext();
		this.retryCount = retryCount;
		this.baseUrl = baseUrl;
		String packageName = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			String version = pi.versionName;
			String featureString = null;
			boolean isCloudPlayer = "com.valreVel.cloudPlayer".equals(packageName);
			String buildString = isCloudPlayer ? "CloudPlayer; " : "";
			// featureString is null here, so the build part is the version code; for example,
			// version 1.2, code 45 in the cloud player package gives "Musicbox/1.2 (CloudPlayer;
			// Build 45; Android <release>; <locale>; gzip)".
			String build = TextUtils.isEmpty(featureString) ? String.valueOf(pi.versionCode) : featureString;
			userAgent = String
					.format("Musicbox/%s (%sBuild %s; Android %s; %s; gzip)", version, buildString, build, Build.VERSION.RELEASE,
							Locale.getDefault().toString());
		} catch (Exception e) {
			// If the package lookup fails, userAgent stays null and no User-Agent header is sent.
			Log.e(TAG, "user-agent error", e);
		}
	}

	/**
	 * @param params
	 * @return a query string from the passed multimap's contents, with the
	 *         values urlencoded.
	 */
	public static String buildQueryString(HashMultimap params) {
		StringBuilder queryString = new StringBuilder();
		if (params != null && params.size() > 0) {
			// Entries follow the multimap's iteration order, not insertion order; keys are
			// appended unencoded while values go through Uri.encode, so {q: "a b"} gives
			// "q=a%20b".
			Map.Entry<String, String>[] values = (Map.Entry<String, String>[]) params.entries().toArray(new Map.Entry[0]);
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					queryString.append("&");
				}
				Map.Entry<String, String> entry = values[i];
				try {
					String encoded = Uri.encode(entry.getValue());
					queryString.append(entry.getKey());
					queryString.append("=");
					queryString.append(encoded);
				} catch (Exception e) {
					Log.e(TAG, "encoding error", e);
				}
			}
		}
		return queryString.toString();
	}
	
	/**
	 * path is appended directly after baseUrl with no separator, and "?" is added only when the
	 * query string is non-empty.
	 */
	public final String buildUrl(String path, HashMultimap params)  {
		StringBuilder builder = new StringBuilder(baseUrl);
		if (!TextUtils.isEmpty(path)) {
			builder.append(path);
		}
		String queryString = buildQueryString(params);
		if (queryString.length() > 0) {
			builder.append("?");
			builder.append(queryString);
		}
		return builder.toString();
	}
	
	public Result delete(String path) {
		return deleteWithRetry(path, null);
	}
	
	// issues a DELETE request
	public Result deleteWithRetry(String path, HashMultimap params) {
		String uri = buildUrl(path, params);
		Result result = null;
		boolean delete = true;
		// Retries until a 2xx arrives; a null Result or any other status triggers another attempt.
		for (int i = 0; i < retryCount + 1; i++) {
			result = performRequest(uri, null, null, delete);
			if (result != null && result.isSuccess())
				break;
		}
		return result;
	}
	
	/**
	 * body stays null when the response had no bytes, and redirectUrl is set only when fetchUrl
	 * stopped at a redirect instead of following it.
	 */
	public static class Result {
		public int statusCode;
		public String contentType;
		public byte[] body;
		public String text;
		public String redirectUrl;

		/**
		 * The status class comes from the hundreds digit, e.g. 302 / 100 = 3.
		 */
		public boolean isRedirect() {
			return statusCode / 100 == 3;
		}
		
		public boolean isSuccess() {
			return statusCode / 100 == 2;
		}
		
		/**
		 * Decodes body once and caches the text; for bodies over two bytes, a leading FF FE or FE
		 * FF byte-order mark selects UTF-16, which reads the mark to pick the byte order, and any
		 * other body is read as UTF-8.
		 */
		public String getText()
		{
			if (text == null) {
				try {
				String encoding = "UTF-8";
				if (body.length > 2) {
					if (body[0] == -1 && body[1] == -2)
						encoding = "UTF-16";
					else if (body[1] == -1 && body[0] == -2)
						encoding = "UTF-16";
				}
				text = new String(body, encoding);
				} catch (Exception e) {
					Log.e(TAG, "encoding error", e);
				}				
			}
			return text;
		}
	}

	public Result fetchBase() {
		return fetchWithRetry(null, null);
	}
	
	public Result fetchPath(String path) {
		return fetchWithRetry(path, null);
	}
	
	/**
	 * redirectCount is the remaining hop budget: the connection follows redirects itself only
	 * while it is above zero, and 301, 302 and 303 responses that reach this code are followed by
	 * recursion.
	 */
	public final Result fetchUrl(String url, int redirectCount) {
		HttpURLConnection conn = null;
		InputStream inputStream = null;

		try {
			URL actualUrl = new URL(url);
			conn = (HttpURLConnection) actualUrl.openConnection();
			conn.setInstanceFollowRedirects(redirectCount > 0);
			conn.setConnectTimeout(connectTimeout * 1000);
			conn.setReadTimeout(readTimeout * 1000);
			// Only URLs under this API prefix get the custom hostname verifier.
			if (url.startsWith("https://cf.player.example/api/v1/"))
			{
				HttpsURLConnection cf = (HttpsURLConnection) conn;
				cf.setHostnameVerifier(hostnameVerifier);
			}
			if (headers != null) {
				java.util.Set<String> keys = (java.util.Set<String>) headers.keySet();
				for (Object key : keys)
					conn.addRequestProperty((String) key, (String) headers.get(key));
			}
			// gzip is requested unless the caller set its own Accept-Encoding; because the header
			// is added explicitly, the body is decompressed further down.
			if (headers == null || headers.get("Accept-Encoding") == null)
				conn.addRequestProperty("Accept-Encoding", "gzip");
			if (referer != null) {
				conn.addRequestProperty("Referer", referer);
			}
			if (authorization != null) {
				conn.addRequestProperty("Authorization", authorization);
			}
			if (userAgent != null) {
				conn.addRequestProperty("User-Agent", userAgent);
			}
			// An error status makes getInputStream throw IOException; the catch below then reads
			// the error stream, so the Result still carries the status and error body.
			inputStream = new BufferedInputStream(conn.getInputStream());
		} catch (IOException e) {
			if (conn == null) {
				Log.e(TAG, "get error", e);
				return null;
			} else {
				inputStream = conn.getErrorStream();
				if (inputStream != null) {
					inputStream = new BufferedInputStream(inputStream);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "get error", e);
			if (conn != null)
				conn.disconnect();
			return null;
		}

		Result result = null;

		try {

			result = new Result();

			result.contentType = conn.getContentType();
			result.statusCode = conn.getResponseCode();
			
			if (result.statusCode != HttpURLConnection.HTTP_OK)
			{
				boolean redirect = result.statusCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| result.statusCode == HttpURLConnection.HTTP_MOVED_PERM
					|| result.statusCode == HttpURLConnection.HTTP_SEE_OTHER;
				if (redirect) {
					String newUrl = conn.getHeaderField("Location");
					if (!TextUtils.isEmpty(newUrl)) {
						// Each hop lowers the count. At 0, or when the credentials would go to
						// another host or over plain http, the Location is stored and the body is
						// not read.
						if (redirectCount > 0 && isSafeRedirect(conn.getURL(), newUrl))
							return fetchUrl(newUrl, redirectCount-1);								
						result.redirectUrl = newUrl;														
					} else {
						Log.e(TAG, "Redirect but missing newUrl");
					}
				}				
			}

			// The body is skipped once a redirect is stored, so a Result with a redirectUrl has a
			// null body.
			if (inputStream != null && result.redirectUrl == null) {
				String contentEncoding = conn.getHeaderField("Content-Encoding");
				if (contentEncoding != null) {
					// Matched by substring, so any Content-Encoding value that contains "gzip" is
					// decompressed.
					if (contentEncoding.indexOf("gzip") != -1) {
						inputStream = new GZIPInputStream(inputStream);
					}
				}
				
				byte[] body = StreamUtils.readAllBytes(inputStream);
				if (body.length > 0) {
					result.body = body;
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "get error", e);
			result = null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.e(TAG, "stream close error", e);
				}
			}
			// Also runs on the early return from a followed redirect, so every connection in a
			// redirect chain is disconnected.
			conn.disconnect();
		}

		return result;
	}
	
	private boolean isSafeRedirect(URL from, String location) {
		if (authorization == null)
			return true;
		try {
			URL to = new URL(from, location);
			int fromPort = from.getPort() != -1 ? from.getPort() : from.getDefaultPort();
			int toPort = to.getPort() != -1 ? to.getPort() : to.getDefaultPort();
			return to.getHost().equalsIgnoreCase(from.getHost()) && fromPort == toPort
					&& (to.getProtocol().equalsIgnoreCase(from.getProtocol()) || "https".equalsIgnoreCase(to.getProtocol()));
		} catch (Exception e) {
			return false;
		}
	}

	public Result fetchWithRetry(String path, HashMultimap params) {
		String uri = buildUrl(path, params);
		Result result = null;
		for (int i = 0; i < retryCount + 1; i++) {
			result = fetchUrl(uri, maxRedirects);
			// Unlike POST and DELETE, a redirect also ends the loop, and the caller reads its
			// target from redirectUrl.
			if (result != null && (result.isSuccess() || result.isRedirect()))
				break;
		}
		return result;
	}

	public static interface AsyncCallback {
		public void onResult(Result result);
	}

	public void fetchAsync(final String path, final AsyncCallback callback) {
		fetchAsyncWithParams(path, null, callback);
	}
	
	public void fetchAsyncWithParams(final String path, final HashMultimap params, final AsyncCallback callback) {
		// The Handler binds to the calling thread's Looper, so the caller needs a thread that has
		// one, and the callback runs on that thread; with a null callback the result is dropped.
		final Handler callbackHandler = callback != null ? new Handler() : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Result result = fetchWithRetry(path, params);
					if (callbackHandler != null && callback != null) {
						callbackHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onResult(result);
							}
						});
					}
				} catch (Exception e) {
					// Exceptions on the worker thread are only logged, and the callback is then
					// never invoked.
					Log.e(TAG, "performPostAsync error", e);
				}
			}
		}).start();
	}
	
	public Result post(String path) {
		return postWithRetry(path, null, null, null);
	}
	
	public Result postWithRetry(String path, HashMultimap params, String contentType, String body) {
		String uri = buildUrl(path, params);
		Result result = null;
		for (int i = 0; i < retryCount + 1; i++) {
			result = performRequest(uri, contentType, body, false);
			if (result != null && result.isSuccess())
				break;
		}
		return result;
	}

	/**
	 * The body is sent as UTF-8 with a fixed Content-Length (0 when there is none), no
	 * Accept-Encoding is added, and the response bytes are stored without gzip handling.
	 */
	public final Result performRequest(String url, String contentType, String body, boolean delete) {
		byte[] bodyBytes = null;

		if (body != null) {
			try {
				bodyBytes = body.getBytes("UTF-8");
			} catch (Exception e) {
				Log.e(TAG, "encoding error", e);
				return null;
			}
		}
		HttpURLConnection conn = null;
		InputStream inputStream = null;

		try {
			URL actualUrl = new URL(url);
			conn = (HttpURLConnection) actualUrl.openConnection();
			// Output is enabled for every non-DELETE request, even when there is no body.
			conn.setDoOutput(!delete);
			if (delete) {
				conn.setRequestMethod("DELETE");
			}
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			conn.setFixedLengthStreamingMode(bodyBytes != null ? bodyBytes.length : 0);
			conn.setConnectTimeout(connectTimeout * 1000);
			conn.setReadTimeout(readTimeout * 1000);
			if (url.startsWith("https://cf.player.example/api/v1/"))
			{
				HttpsURLConnection cf = (HttpsURLConnection) conn;
				cf.setHostnameVerifier(hostnameVerifier);
			}			
			if (headers != null) {
				java.util.Set<String> keys = (java.util.Set<String>) headers.keySet();
				for (Object key : keys)
					conn.addRequestProperty((String) key, (String) headers.get(key));
			}
			if (referer != null) {
				conn.addRequestProperty("Referer", referer);
			}
			if (authorization != null) {
				conn.addRequestProperty("Authorization", authorization);
			}
			if (userAgent != null) {
				conn.addRequestProperty("User-Agent", userAgent);
			}
			if (bodyBytes != null) {
				BufferedOutputStream outputStream = null;
				try {
					outputStream = new BufferedOutputStream(conn.getOutputStream());
					outputStream.write(bodyBytes);
					outputStream.flush();
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
							Log.e(TAG, "stream close error", e);
						}
					}
				}
			}
			inputStream = new BufferedInputStream(conn.getInputStream());
		} catch (IOException e) {
			if (conn == null) {
				Log.e(TAG, (delete ? "delete error" : "post error"), e);
				return null;
			} else {
				inputStream = conn.getErrorStream();
				if (inputStream != null) {
					inputStream = new BufferedInputStream(inputStream);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, (delete ? "delete error" : "post error"), e);
			if (conn != null)
				conn.disconnect();
			return null;
		}

		Result result = null;

		try {

			result = new Result();

			result.contentType = conn.getContentType();
			result.statusCode = conn.getResponseCode();

			if (inputStream != null) {
				byte[] responseText = StreamUtils.readAllBytes(inputStream);
				if (responseText.length > 0) {
					result.body = responseText;
				}
			}

		} catch (Exception e) {
			Log.e(TAG, (delete ? "delete error" : "post error"), e);
			result = null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.e(TAG, "stream close error", e);
				}
			}
			conn.disconnect();
		}

		return result;
	}
	
	/**
	 * Follows the same threading and callback rules as fetchAsyncWithParams.
	 */
	public void postAsync(final String url, final HashMultimap params, final String type, final String value, final AsyncCallback callback) {
		final Handler callbackHandler = callback != null ? new Handler() : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Result result = postWithRetry(url, params, type, value);
					if (callbackHandler != null && callback != null) {
						callbackHandler.post(new Runnable() {

							@Override
							public void run() {
								callback.onResult(result);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "performPostAsync error", e);
				}
			}
		}).start();
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}
	
	/**
	 * Stores "Bearer " + token as the Authorization value, which also makes later GET redirects
	 * subject to the host, port and scheme check.
	 */
	public void setBearerToken(String token) {
		this.setAuthorization("Bearer "+token);
	}
	
	public void setHeader (String key, String value)
	{
		// Until the first header is set, headers stays null and fetchUrl always requests gzip.
		if (headers == null)
			headers = new HashMap();
		headers.put(key, value);
	}
}
