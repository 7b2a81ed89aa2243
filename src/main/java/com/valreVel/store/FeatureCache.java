package com.valreVel.store;

import android.content.Context;
import android.text.TextUtils;

import com.valreVel.util.StringUtils;
import com.valreVel.util.SystemUtils;

import java.util.ArrayList;

public class FeatureCache {
  /**
   * Returns a new list and keeps the input order. Type 1 features whose package is installed
   * are dropped, except the pro key package. Type 0 features need a non-empty version that
   * compares at least mPackageVersion. Other types pass unchanged.
   */
  public static ArrayList filterFeatures(Context context, ArrayList featureArg) {
    ArrayList<Feature> features = (ArrayList<Feature>)featureArg;
    ArrayList<Feature> outFeatures = new ArrayList<>();

    for (Feature feature : features) {
      if (feature.mType == 1) {
        if (SystemUtils.isPackageInstalled(context,
                feature.mPackageName)) {
          if (!"com.valreVel.androidPlayerProKey".
                  equals(feature.mPackageName)) {
            continue;
          }
          // This sets the flag on the shared Feature object itself, so the input list sees the
          // change too.
          feature.mPurchased = true;
        }
      } else if (feature.mType == 0) {
        String version = SystemUtils.getPackageVersionName(context, feature.mPackageName);
        if (TextUtils.isEmpty(version) ||
                StringUtils.VersionComparator.compareVersions(version, feature.mPackageVersion) < 0) {
          continue;
        }
      }
      outFeatures.add(feature);
    }
    return outFeatures;
  }
}
