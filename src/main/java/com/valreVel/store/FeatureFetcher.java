/*
 * Turns a JSON document of store features into a list of Feature objects. parseStream reads the
 * whole InputStream into one string, builds a JSONObject, and hands it to parseFeatureList, which
 * runs parseFeature on each element of the "results" array. parseFeature sets each field in its
 * own guarded step, so a missing or mistyped key leaves only that field unset. getOptString and
 * getOptStringAt map absent values, and text reading "null" in any letter case, to Java null.
 * parseStream logs read and parse errors and returns null instead of throwing.
 */
package com.valreVel.store;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFetcher {
  public static class FeatureRequestArgs implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 2634636109987379516L;

    public String[] mUserEmails;
    public int mSdkLevel;
    public String mPkgName;
    public String mPkgVersion;
    public String mLocale;
    public int mCarrierId;
  }

  /**
   * Returns null when the index is out of range or the value reads "null" in any case, so "NULL"
   * and a JSON null both give null; other values come back as their text.
   */
  public static String getOptStringAt(JSONArray a, int index) {
    String value = null;
    try {
      value = a.getString(index);
      if (value.toLowerCase().equals("null")) {
        value = null;
      }
    } catch (JSONException e) {
    }
    return value;
  }

  /**
   * Same rules as getOptStringAt, applied to a named key: a missing key or a "null" value gives
   * null.
   */
  public static String getOptString(JSONObject o, String name) {
    String value = null;
    try {
      value = o.getString(name);
      if (value.toLowerCase().equals("null")) {
        value = null;
      }
    } catch (JSONException e) {
    }
    return value;
  }

  public static Feature parseFeature(JSONObject o) {
    Feature feature = new Feature();

    try {
      // If "type" is missing or not numeric, the field keeps Feature's default; the cache, adapter
      // and fragment branch on types 0, 1 and 2.
      feature.mType = o.getInt("type");
    } catch (JSONException e) {
    }

    feature.mPackageName = getOptString(o, "packageName");
    feature.mPackageVersion = getOptString(o, "packageVersion");
    feature.mShortDescription = getOptString(o, "shortDescription");
    feature.mLongDescription = getOptString(o, "longDescription");
    feature.mProductId = getOptString(o, "productId");

    feature.mIcon = getOptString(o, "icon");

    feature.mName = getOptString(o, "name");

    try {
      feature.mThirdParty = o.getBoolean("thirdParty");
    } catch (JSONException e) {
    }

    try {
      feature.mIconId = o.getInt("iconId");
    } catch (JSONException e) {
    }

    try {
      feature.mOnSale = o.getBoolean("onSale");
    } catch (JSONException e) {
    }

    try {
      feature.mPercentOff = o.getInt("percentOff");
    } catch (JSONException e) {
    }

    try {
      feature.mPrice = o.getDouble("price");
    } catch (JSONException e) {
    }

    feature.mPriceReadable = getOptString(o, "priceReadable");
    feature.mPriceOnSaleReadable = getOptString(o, "priceOnSaleReadable");
    feature.mDiscount = getOptString(o, "discount");

    // Each element has its own try, so one bad entry is skipped without losing the rest; empty
    // entries are dropped, but this loop calls getString directly, so entries reading "null" are
    // kept.
    try {
      List<String> l = new ArrayList<>();
      JSONArray a = o.getJSONArray("textFeatures");
      for (int i = 0; i < a.length(); ++i) {
        try {
          String textFeature = a.getString(i);
          if (!TextUtils.isEmpty(textFeature)) {
            l.add(textFeature);
          }
        } catch (JSONException e) {
        }
      }
      // Assigned only when the array exists; without the key the field keeps its prior value.
      feature.mTextFeatures = l;
    } catch (JSONException e) {
    }

    // Null, "null" and empty screenshot entries are all dropped.
    try {
      List<String> l = new ArrayList<>();
      JSONArray a = o.getJSONArray("screenshots");
      for (int i = 0; i < a.length(); ++i) {
        String screenshot = getOptStringAt(a, i);
        if (!TextUtils.isEmpty(screenshot)) {
          l.add(screenshot);
        }
      }
      feature.mScreenshots = l;
    } catch (JSONException e) {
    }

    try {
      List<String> l = new ArrayList<>();
      JSONArray a = o.getJSONArray("gaCampaignUrls");
      for (int i = 0; i < a.length(); ++i) {
        String url = getOptStringAt(a, i);
        if (!TextUtils.isEmpty(url)) {
          l.add(url);
        }
      }
      feature.mGaCampaignUrls = l;
    } catch (JSONException e) {
    }

    return feature;
  }

  /**
   * Returns null for a missing "results" key, for an empty array, or when any element is not an
   * object. The exception aborts the whole loop, so one bad element discards the whole list; for
   * example, {"results":[]} gives a size of 0 and therefore null.
   */
  public static ArrayList parseFeatureList(JSONObject o) {
    int len = 0;
    try {
      ArrayList features = new ArrayList();
      JSONArray a = o.getJSONArray("results");
      for (int i = 0; i < a.length(); ++i) {
        JSONObject featureObj = a.getJSONObject(i);
        Feature feature = parseFeature(featureObj);
        if (feature != null) {
          features.add(feature);
        }
      }
      len = features.size();
      if (len > 0) {
        return features;
      }
    } catch (Exception e) {
      Log.e("FeatureFetcher", "json error", e);
    }
    return null;
  }

  public static ArrayList parseStream(InputStream in) {
    ArrayList features = null;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder stringBuilder = new StringBuilder();

      String line;
      // Line breaks are dropped during the join; JSON structure survives because raw line breaks
      // cannot occur inside JSON strings.
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line);
      }

      features = parseFeatureList(new JSONObject(stringBuilder.toString()));
    } catch (Exception e) {
      Log.e("FeatureFetcher", "error parsing stream", e);
    } finally {
      // Closing the reader also closes the InputStream passed in, so callers cannot reuse it
      // afterwards.
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          Log.e("FeatureFetcher", "close error", e);
        }
      }
    }

    // Null after any read or parse failure, or when the results are empty.
    return features;
  }
}
