/*
 * Fetches podcast listings from two web services and records each query in the search history
 * content provider. search sends a fixed media and limit query to the search service.
 * fetchCategory builds a signed query string for the directory service. Each path upserts a
 * history row keyed by the search term or category id, then passes the results array and that row
 * id to NGPodcastProviderUtil.storePodcasts. Both base URLs can be overridden through system
 * properties.
 */
package com.valreVel.podcast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valreVel.helpers.WebserviceHelper;
import com.valreVel.providers.NGPodcastProviderUtil;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.Base64;
import com.valreVel.util.CryptoUtils;
import com.google.common.collect.HashMultimap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastDirectory {
	public static JSONObject getPodcast(Context context, String command) {
		return executeJsonCommand(context, command, System.getProperty("podcast.directory.url", WsAddressPrefix));
	}

	/**
	 * Returns null for a null result, a non-success status or an unparsable body, so callers treat
	 * null as failure.
	 */
	public static JSONObject executeJsonCommand(Context context, String command, String baseUrl) {
		JSONObject json = null;
		// The base URL and command are joined as is, so the base must end with '/' and the command
		// carries the path and query.
		String url = baseUrl + command;

		WebserviceHelper wh = new WebserviceHelper(context, url);
		WebserviceHelper.Result res = wh.fetchBase();

		if (res != null && res.isSuccess()) {
			try {
				json = new JSONObject(res.getText());
			}
			catch (JSONException t) {
				Log.e(TAG, "json error", t);
				return null;
			}
		}
		else {
			Log.e(TAG, "executeJSONCommand " + (res == null ? "null result" : ("http error " + res.statusCode)));
			json = null;
		}

		return json;
	}

	/**
	 * Returns 0 on success, even when there are no results, and -10 on an HTTP failure or any
	 * exception during parsing or storing.
	 */
	public static int search(Context context, String search, Integer start, Integer perPage /*unused*/) {
        WebserviceHelper webService    = new WebserviceHelper(context, System.getProperty("podcast.search.url", WsiTunesAddressPrefix));
        // A multimap drops a repeated identical key-value pair.
        HashMultimap requestParameters = HashMultimap.create();
		// now hardcoded to search, podcast
		requestParameters.put("media", "podcast");
		requestParameters.put("limit", "200");
		requestParameters.put("term", search);

		WebserviceHelper.Result result = webService.fetchWithRetry("search", requestParameters);

		try {
			if (result != null && result.isSuccess()) {
				JSONObject searchResponse = new JSONObject(result.getText());

				JSONArray jsonarray = searchResponse.getJSONArray("results");
				// A history row is written only when there is at least one result.
				if (jsonarray.length() > 0) {
					ContentResolver cResolver = context.getContentResolver();
					long history_id = upsertSearchHistory(cResolver, "SearchTerms", search);
					NGPodcastProviderUtil.storePodcasts(context, jsonarray, history_id);
				}
			} else {
				Log.e(TAG, "error searching podcasts" + (result == null ? "" : " " + result.statusCode));
				return -10;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "json error", e);
			return -10;
		}

		return 0;

	}

    /**
     * Returns how many results lie beyond this page. It returns -1 when the request fails and 0
     * when the response cannot be parsed, so 0 alone does not mean the listing is finished.
     */
    public static int fetchCategory(Context context, int categoryId, Integer start, Integer perPage) {

        ContentResolver cResolver     = context.getContentResolver();
        StringBuilder   commandBuffer = new StringBuilder("catid=" + categoryId);

        if (start != null) { commandBuffer.append("&start=").append(start); }

        if (perPage != null) { commandBuffer.append("&per_page=").append(perPage); }

		// Signing runs before the "category?" prefix is added, so the digest covers only the
		// parameters. For example, category 5 with start 0 and perPage 20 signs
		// "catid=5&start=0&per_page=20" and becomes
		// "category?catid=5&start=0&per_page=20&h=<digest>".
		signRequest(commandBuffer);
        commandBuffer.insert(0, "category?");
        String command = commandBuffer.toString();

        JSONObject json = getPodcast(context, command);

        if (json == null) {
            return -1;
        }

        try {
            JSONArray jsonarray   = json.getJSONArray("results");
            int       responseTot = json.getInt("total");
            int       startIndex  = json.getInt("start");

            // Unlike search, the history row is written even when the results array is empty.
            long history_id = upsertSearchHistory(cResolver, "CategoryId", categoryId + "");
            NGPodcastProviderUtil.storePodcasts(context, jsonarray, history_id);

            // For example, total 120, start 40 and 20 results on this page give 120 - 20 - 40 = 60
            // remaining. A negative value, from a short or inconsistent response, is clamped to 0.
            int additionalResults = responseTot - jsonarray.length() - startIndex;

            if (additionalResults < 0) {
                additionalResults = 0;
            }

            return additionalResults;

        } catch (JSONException e) {
            Log.e(TAG, "Couldn't parse server results", e);
            return 0;
        }
    }

    // appends "&h=" with a digest of the parameters wrapped in the signature prefix and suffix
    public static void signRequest(StringBuilder parameterString) {
        StringBuilder signature = new StringBuilder();
        signature.append(signaturePrefix);
        signature.append(parameterString.toString());
        signature.append(signatureSuffix);
        // getBytes() uses the platform default charset, which the server must match for the digest
        // to agree.
        String lresult = com.valreVel.util.CryptoUtils.digestHex(signature.toString().getBytes());
        parameterString.append("&h=");
        parameterString.append(lresult);
    }

    /**
     * Returns the id of the matching or newly inserted row, or -1 when the insert returns no URI.
     * SearchTime is refreshed both on insert and on update.
     */
    public static long upsertSearchHistory(ContentResolver cResolver, String searchParamColumnName, String searchParam) {
        long historyId = -1;
        ContentValues cv = new ContentValues();
        cv.put("SearchTime", Long.valueOf(System.currentTimeMillis()));

        // this is an upsert

        String whereClause = searchParamColumnName + "=?";
        String[] selectionArgs = {searchParam};

        Cursor historyCursor = cResolver.query(
              NGPodcastStore.SearchHistory.getSearchHistoryUri(),
              new String[] {"_id"},
              whereClause,
              selectionArgs,
              null
        );

        // A null cursor is handled like no match, so a new row is inserted.
        if ((historyCursor == null) || (historyCursor.getCount() == 0)) {
            cv.put(searchParamColumnName, searchParam);
            Uri historyUri = cResolver.insert(NGPodcastStore.SearchHistory.getSearchHistoryUri(), cv);
            if (historyUri != null) {
                // The new id is read from the last path segment of the returned URI. A non-numeric
                // segment throws NumberFormatException.
                historyId = Long.parseLong(historyUri.getLastPathSegment());
            }
        }
        else {
            // If several rows match, only the first is updated and returned.
            historyCursor.moveToFirst();
            historyId = historyCursor.getLong(0);
            Uri ndiUri = NGPodcastStore.SearchHistory.getSearchHistoryItemUri(historyId);

            cResolver.update(ndiUri, cv, null, null);
        }

        if (historyCursor != null) historyCursor.close();

        return historyId;
    }

  /**
   * Both signature parts are decoded once at class load and wrapped around the parameters in
   * signRequest.
   */
  public static final String signaturePrefix = Base64.decodeToString(
            "MjkyOTUwZTAtMThjMy00ZDk0LWE2NWYtMDEzY2UwMmRiZWMz\n");
  public static final String signatureSuffix = Base64.decodeToString(
            "MTBlNmEzY2UtY2UyNS00ZDk1LWE2ODYtMjIzMTVkN2VhODJh\n");
    // The system properties "podcast.search.url" and "podcast.directory.url" point the directory
    // at other servers, e.g. stand-ins on this machine.
    private static final String WsiTunesAddressPrefix = "https://itunes.apple.com/";
    private static final String WsAddressPrefix = "https://cf.podcasts.example/api/v1/podcasts/";
	private static final String TAG = "PodcastDirectory";
	
}
