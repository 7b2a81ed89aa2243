package com.valreVel.store;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the features of the activity's features file (see StoreCallbacks). Loading runs on a
 * background thread; the adapter is only changed on the main thread.
 */
public class StoreFragment extends Fragment implements FeatureAdapter.Listener {
  public RecyclerView recyclerView = null;
  public FeatureAdapter adapter = null;
  final Handler mainHandler = new Handler(Looper.getMainLooper());
  boolean loaded = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.recycler_view, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
    adapter = new FeatureAdapter(this);
    recyclerView.setAdapter(adapter);
    refreshFeatures();
  }

  /**
   * Reads, filters and prices the features again, e.g. after a purchase or when prices arrive.
   */
  public void refreshFeatures() {
    final Activity activity = getActivity();
    if (!(activity instanceof StoreCallbacks) || adapter == null) {
      return;
    }
    final StoreCallbacks callbacks = (StoreCallbacks)activity;
    final Context context = activity.getApplicationContext();
    final boolean refresh = loaded;
    new Thread(new Runnable() {
      @Override
      public void run() {
        InputStream in = callbacks.openFeaturesFile();
        ArrayList features = in != null ? FeatureFetcher.parseStream(in) : null;
        if (features == null) {
          return;
        }
        final ArrayList<Feature> processedFeatures =
                callbacks.applyPrices(FeatureCache.filterFeatures(context, features), refresh);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (adapter != null) {
              loaded = true;
              adapter.setFeatures(processedFeatures);
            }
          }
        });
      }
    }, "StoreFragment").start();
  }

  @Override
  public void onDestroyView() {
    adapter = null;
    super.onDestroyView();
  }

  @Override
  public void onFeatureClicked(Feature f) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    if (f.mPurchased) {
      Toast toast = Toast.makeText(activity, R.string.purchase_unlocked, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      return;
    }
    if (activity instanceof StoreCallbacks && ((StoreCallbacks)activity).onPurchaseRequested(f)) {
      return;
    }
    // A paid app opens its first campaign URL, else its market page.
    if (f.mType == 1) {
      Uri uri = null;
      if (f.mGaCampaignUrls != null && f.mGaCampaignUrls.size() > 0) {
        uri = Uri.parse(f.mGaCampaignUrls.get(0));
      } else if (f.mPackageName != null) {
        uri = Uri.parse(String.format("market://details?id=%s", f.mPackageName));
      }
      if (uri != null) {
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
          Log.e("StoreFragment", "error launching Play Store", e);
        }
      }
    }
  }
}
