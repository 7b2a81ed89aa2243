/*
 * A RecyclerView adapter that wraps another adapter and places AdMob banner rows among its items,
 * using AdmobAdapterCalculator to decide which combined positions are ads and how the others map
 * back to wrapped positions. setWrappedAdapter resets state, starts observing the wrapped adapter
 * and triggers the first loadNextAd. Each successful load appends its AdView to loadedAds,
 * refreshes the list and schedules the next load on the main looper until maxAds is reached, while
 * failures retry with a growing delay. loadedAds serves as the lock for itself and for
 * failureCount. View types below headerCount + 1 belong to the wrapped adapter, so its types must
 * stay below that threshold.
 */
package com.valreVel.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.LinkedList;

public class AdmobAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public RecyclerView.Adapter wrappedAdapter = null;
    /**
     * Holds AdSpec entries: the n-th ad to load uses entry n, and once the list runs out every
     * further ad uses the first entry.
     */
    public LinkedList adSpecs = null;
    public Context context = null;
    /**
     * Ads that finished loading, in load order. The list index is the ad index the calculator
     * computes for a position.
     */
    public ArrayList<AdView> loadedAds =  new ArrayList<>();
    /**
     * Consecutive load failures since the last success; it is reset on success and in
     * setWrappedAdapter.
     */
    public int failureCount;
    public int headerCount;
    public AdmobAdapterCalculator calculator = new AdmobAdapterCalculator();


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AdSpec {
        public String adUnitId;
        public AdSize adSize;

        public AdSpec(String adUnitId, AdSize adSize) {
            this.adUnitId = adUnitId;
            this.adSize = adSize;
        }

        public AdSize getAdSize() {
            return adSize;
        }

        public String getAdUnitId() {
            return adUnitId;
        }
    }

    public AdmobAdapterWrapper(Context context, String defaultAdUnitId) {
        super();
        this.context = context;
        adSpecs = new LinkedList<>();
        // Starting with one BANNER spec means loadNextAd always has a first entry to fall back on.
        adSpecs.add(new AdSpec(defaultAdUnitId, AdSize.BANNER));
    }

    @Override
    public int getItemCount() {
        // Only ads that have already loaded count, capped by the calculator. With 10 items, one
        // loaded ad and a cap of 3, this returns 11. An empty wrapped adapter shows no ads at all.
        if (wrappedAdapter == null) return 0;

        synchronized (loadedAds) {
            int numAds = calculator.getAdCount(loadedAds.size(), wrappedAdapter.getItemCount());
            return wrappedAdapter.getItemCount() > 0 ? numAds + wrappedAdapter.getItemCount() : 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows get an empty container from list_item_ad; the actual AdView is attached to it in
        // onBindViewHolder.
        if (viewType < getAdTypeThreshold()) return wrappedAdapter.onCreateViewHolder(parent, viewType);

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_ad, parent, false);
        return new ViewHolder(v);
    }

    /**
     * This method takes no lock itself; the callers in this class call it while holding loadedAds.
     */
    public final int toWrappedPosition(int position) {
        return calculator.toDataPosition(position, loadedAds.size(), wrappedAdapter.getItemCount());
    }
    
    @Override
    public int getItemViewType(int position) {
        synchronized (loadedAds) {
            if (!calculator.isAdPosition(position, loadedAds.size())) {
                return wrappedAdapter.getItemViewType(toWrappedPosition(position));
            }

            // Each ad gets its own view type, starting at the threshold. With headerCount 0, ad 0
            // is type 1 and ad 1 is type 2, so each AdView gets its own holder pool.
            return getAdTypeThreshold() + calculator.getAdIndex(position);
        }
    }

    public final int getAdTypeThreshold() {
        return headerCount + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        synchronized (loadedAds) {
            // The route is chosen by the holder's view type rather than by recomputing the
            // position.
            if (holder.getItemViewType() < getAdTypeThreshold()) {
                wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
            } else {
                AdView av = loadedAds.get(calculator.getAdIndex(position));
                ViewGroup holderView = (ViewGroup) holder.itemView;
                final int childCount = holderView.getChildCount();
                // The holder is rebuilt only when it isn't already showing this AdView. An Android
                // view can have only one parent, so the AdView is first detached from any holder
                // that held it before.
                if (childCount == 0 || holderView.getChildAt(0) != av) {
                    if (childCount > 0) {
                        holderView.removeAllViews();
                    }
                    if (av.getParent() != null) {
                        ((ViewGroup) av.getParent()).removeView(av);
                    }
                    holderView.addView(av);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        synchronized (loadedAds) {
            if (!calculator.isAdPosition(position, loadedAds.size())) {
                return wrappedAdapter.getItemId(toWrappedPosition(position));
            }

            // Ad ids count down from Long.MAX_VALUE (ad 0 gets Long.MAX_VALUE, ad 1 one less),
            // which keeps them apart from small position-style ids such as those ArrayAdapter
            // returns.
            return Long.MAX_VALUE - calculator.getAdIndex(position);
        }
    }

    /**
     * The lock is held only while choosing the spec; the AdView is built and its request started
     * outside it. maxAds starts at 0 in the calculator, so setAdMaxCount must be called first or
     * nothing loads.
     */
    public final void loadNextAd() {
        AdSpec adSpec;

        synchronized (loadedAds) {
            int loadedAdCount = loadedAds.size();

            if (loadedAdCount >= calculator.getMaxAds()) return;

            if (loadedAdCount < adSpecs.size()) {
                adSpec = (AdSpec) adSpecs.get(loadedAdCount);
            } else {
                adSpec = (AdSpec) adSpecs.getFirst();
            }
        }

        AdSize adSize = adSpec.getAdSize();
        final AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adSpec.getAdUnitId());
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(layoutParams);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d("AdmobAdapterWrapper", "onAdFailedToLoad error=" + error);
                // The failed AdView is dropped and a retry builds a fresh one, so its listener is
                // cleared to stop any further callbacks.
                adView.setAdListener(null);
                synchronized (loadedAds) {
                    // Because of the post-increment, the first failure retries after 2000 ms and
                    // the second after 4000 ms; the third makes the test 2 < 2 false and loading
                    // stops.
                    if (failureCount++ < 2) {
                        scheduleLoadAd(2000 * failureCount);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                Log.d("AdmobAdapterWrapper", "onAdLoaded");
                synchronized (loadedAds) {
                    // After a success the next ad is requested 2 s later, and notifyDataSetChanged
                    // lets getItemCount include the new ad. The chain ends when loadNextAd sees
                    // maxAds reached.
                    failureCount = 0;
                    loadedAds.add(adView);
                    scheduleLoadAd(2000); /* try to load next ad */
                    notifyDataSetChanged();
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public final void scheduleLoadAd(int interval) {
        // Posting to the main looper runs loadNextAd on the UI thread, whatever thread the ad
        // callback came from.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextAd();
            }
        }, interval);
    }

    /**
     * RecyclerView throws from setHasStableIds while the adapter has observers, so a non-null
     * adapter must be set before this wrapper is attached to a RecyclerView. Interval, offset and
     * max count should also be set first, since loading starts here.
     */
    public void setWrappedAdapter(RecyclerView.Adapter adapter) {
        if (wrappedAdapter != null) {
            wrappedAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        loadedAds.clear();
        failureCount = 0;
        wrappedAdapter = adapter;
        notifyDataSetChanged();
        if (wrappedAdapter != null) {
            wrappedAdapter.registerAdapterDataObserver(dataObserver);
            setHasStableIds(wrappedAdapter.hasStableIds());
            loadNextAd();
        }
    }

    /**
     * These setters only update the calculator and send no notification; the change appears on the
     * next refresh.
     */
    public void setAdOffset(int offset) {
        calculator.setOffset(offset);
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public void setAdMaxCount(int maxAds) {
        calculator.setMaxAds(maxAds);
    }

    public void setAdInterval(int interval) {
        calculator.setInterval(interval);
    }

    /**
     * Forwards the wrapped adapter's change events. Changes, inserts and removals are reported as a
     * full data set change, since ad positions shift with the data. Moves pass through as given.
     */
    public RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Sends the same single move itemCount times, with the positions as the wrapped
            // adapter reported them.
            for (; itemCount > 0; itemCount--) {
                notifyItemMoved(fromPosition, toPosition);
            }
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    };
}
