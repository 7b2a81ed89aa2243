/*
 * Shows the filtered feature list in a RecyclerView and reloads it when apps are installed or
 * removed. Loading runs on a private HandlerThread: loadRunnable gets an InputStream from the host
 * activity (if it implements Callback), parses it with FeatureFetcher, filters it through
 * FeatureCache, lets the activity post-process it, then posts the result to the main thread for
 * the adapter. onCreate must create the handlers before onActivityCreated posts the first load,
 * and reloads are skipped until onViewCreated has built the adapter. Taps return through
 * onFeatureClicked, which shows an unlocked toast, lets the activity intercept, or opens a link
 * for type 1 features.
 */
package com.valreVel.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.widget.GridSpacingItemDecoration;

import java.io.InputStream;
import java.util.ArrayList;

public class FeaturesFragment
        extends Fragment
        implements FeatureAdapter.Listener {

  public RecyclerView recyclerView = null;
  public FeatureAdapter adapter = null;
  public BroadcastReceiver receiver = null;
  public HandlerThread handlerThread = null;
  public Handler handler = null;
  public Handler mainHandler = null;

  /**
   * Implemented by the host activity; each method is consulted only when the activity implements
   * this interface.
   */
  public interface Callback {
    ArrayList<Feature> processFeatures(ArrayList<Feature> features, boolean fromNetwork);
    boolean shouldInterceptFeature(Feature f);
    InputStream getInputStream();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A dedicated thread keeps stream reading and parsing off the main thread.
    handlerThread = new HandlerThread("FeaturesFragment");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    // A Handler built with no arguments binds to the current thread's looper; onCreate runs on the
    // main thread, so posts through it reach the UI.
    mainHandler = new Handler();
  }

  /**
   * Runs on the background thread. If the fragment is detached, getActivity is null and nothing
   * happens; if there is no stream or parsing fails, the adapter keeps its current list.
   */
  public Runnable loadRunnable = new Runnable() {
    @Override
    public void run() {
      Context context = getActivity();
      if (context != null) {
        Context appContext = context.getApplicationContext();
        ArrayList features = null;
        if (context instanceof Callback) {
          InputStream in = ((Callback)context).getInputStream();
          if (in != null) {
            features = FeatureFetcher.parseStream(in);
          }
        }
        if (features != null) {
          // Passes fromNetwork as false because the data comes from the activity's stream.
          filterAndSetFeatures(appContext, features, false);
        }
      }
    }
  };

  /**
   * Acts as a debounce: removing the pending load before posting it 200 ms later turns a burst of
   * package broadcasts into one reload. Does nothing until both the handler and the adapter exist.
   */
  public void scheduleReload() {
    if (handler != null && adapter != null) {
      handler.removeCallbacks(loadRunnable);
      handler.postDelayed(loadRunnable, 200);
    }
  }

  /**
   * Filtering and processFeatures run on the caller's thread, the background thread when called
   * from loadRunnable; only the adapter update is posted to the main thread.
   */
  public final void filterAndSetFeatures(Context context, ArrayList featureArg, boolean fromNetwork) {
    ArrayList features = FeatureCache.filterFeatures(context, featureArg);

    FragmentActivity activity = getActivity();
    final ArrayList processedFeatures =
            activity != null && activity instanceof Callback ?
                    ((Callback)activity).processFeatures(features, fromNetwork) :
                    features;

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // The adapter is touched only on the main thread and is skipped if the view has not yet
        // been created.
        if (adapter != null) {
          adapter.setFeatures(processedFeatures);
        }
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.recycler_view, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
    Context context = recyclerView.getContext().getApplicationContext();

    recyclerView.addItemDecoration(new GridSpacingItemDecoration(
            context,
            context.getResources().getDimensionPixelSize(R.dimen.grid_spacing)));
    // Item heights may vary with content, so the list does not assume a fixed size.
    recyclerView.setHasFixedSize(false);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    adapter = new FeatureAdapter(this);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Context context = getActivity().getApplicationContext();
    // The first load is queued right away; it does not wait for a package broadcast.
    handler.post(loadRunnable);
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // Package broadcasts carry package: URIs, so without this data scheme the filter would match
    // none of them.
    filter.addDataScheme("package");
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        scheduleReload();
      }
    };
    // Registered on the application context, the same context onDestroy unregisters from; a
    // receiver must be unregistered from the context it was registered on.
    context.registerReceiver(receiver, filter);
  }

  @Override
  public void onDestroy() {
    Context context = this.getActivity();
    if (context != null && receiver != null) {
      context.getApplicationContext().unregisterReceiver(receiver);
      receiver = null;
    }
    // Drops pending loads and reloads, then stops the thread's looper.
    handler.removeCallbacksAndMessages(null);
    handlerThread.quit();
    super.onDestroy();
  }

  @Override
  public void onFeatureClicked(Feature f) {
    Uri uri = null;
    Activity activity = getActivity();
    if (activity != null) {
      // Purchased features only show a toast; the activity gets no chance to intercept the tap.
      if (f.mPurchased) {
        Toast toast = Toast.makeText(activity,
                R.string.purchase_unlocked,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return;
      }
      boolean didHandleClick = false;
      // The activity can claim the tap by returning true from shouldInterceptFeature.
      if (activity instanceof Callback) {
        didHandleClick = ((Callback) activity).shouldInterceptFeature(f);
      }
      if (!didHandleClick && f.mType == 1) {
        if (f.mGaCampaignUrls != null && f.mGaCampaignUrls.size() > 0) {
          String ga = f.mGaCampaignUrls.get(0);
          uri = Uri.parse(ga);
        } else if (f.mPackageName != null) {
          uri = Uri.parse(String.format("market://details?id=%s", f.mPackageName));
        }
        if (uri != null) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.addFlags(0x80000);
          intent.setData(uri);
          // startActivity throws when no app handles the URI; the error is logged so the tap does
          // not crash.
          try {
            activity.startActivity(intent);
          } catch (Exception e) {
            Log.e("FeaturesFragment", "error launching Play Store", e);
          }
        }
      }
    }
  }
}
