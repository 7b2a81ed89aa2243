package com.valreVel.store;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The older store's feature list: the cached features (else the host's bundled file), filtered and
 * priced by the host. A tap opens the feature through the host.
 */
public class FeatureListFragment extends Fragment implements FeatureAdapter.Listener {
    public FeatureAdapter adapter;
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new FeatureAdapter(this);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshFeatures(false);
    }

    /**
     * Lists the features again; reload drops the cache first, so the bundled file is read again.
     */
    public void refreshFeatures(boolean reload) {
        if (adapter == null || !(getActivity() instanceof FeatureSource)) {
            return;
        }

        final FeatureSource source = (FeatureSource) getActivity();
        final Context context = getActivity().getApplicationContext();
        if (reload) {
            FeatureStore.invalidate(context);
        }

        ArrayList<Feature> features = FeatureStore.getCachedFeatures(context);
        if (features == null) {
            final InputStream in = source.openStoreJson();
            if (in != null) {
                features = FeatureStore.cacheFeatures(context, in);
            }
        }

        final ArrayList<Feature> shown = features == null ? new ArrayList<Feature>()
                : source.filterAndPriceFeatures(FeatureStore.prepareFeatures(context, features), !loaded);
        loaded = true;
        adapter.setFeatures(shown);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFeatureClicked(Feature feature) {
        if (getActivity() instanceof FeatureListCallbacks) {
            ((FeatureListCallbacks) getActivity()).openFeature(feature);
        }
    }
}
