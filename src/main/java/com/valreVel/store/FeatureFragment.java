package com.valreVel.store;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valreVel.androidPlayer.R;

/**
 * One feature of the older store: its name, description, points and price, with the buy button
 * (unless bought) and, when it has screenshots, the button that shows them.
 */
public class FeatureFragment extends Fragment {
    private Feature feature;

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host keeps the feature across recreation under this key.
        if (feature == null && savedInstanceState != null) {
            feature = (Feature) savedInstanceState.getSerializable("Feature");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feature != null) {
            outState.putSerializable("Feature", feature);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final ScrollView scroll = new ScrollView(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        scroll.addView(layout);
        if (feature == null) {
            return scroll;
        }

        final TextView name = new TextView(context);
        name.setTextAppearance(android.R.style.TextAppearance_Large);
        name.setText(feature.mName);
        layout.addView(name);

        final String description = !TextUtils.isEmpty(feature.mLongDescription) ? feature.mLongDescription : feature.mShortDescription;
        if (!TextUtils.isEmpty(description)) {
            final TextView text = new TextView(context);
            text.setText(Html.fromHtml(description));
            layout.addView(text);
        }

        if (feature.mTextFeatures != null) {
            for (final String point : feature.mTextFeatures) {
                final TextView text = new TextView(context);
                text.setText("\u2022 " + point);
                layout.addView(text);
            }
        }

        final String price = feature.mOnSale && !TextUtils.isEmpty(feature.mPriceOnSaleReadable) ? feature.mPriceOnSaleReadable : feature.mPriceReadable;
        if (!TextUtils.isEmpty(price)) {
            final TextView text = new TextView(context);
            text.setTextAppearance(android.R.style.TextAppearance_Medium);
            text.setText(price);
            layout.addView(text);
        }

        if (feature.mPurchased) {
            final TextView text = new TextView(context);
            text.setText(R.string.purchased);
            layout.addView(text);
        } else {
            final Button buy = new Button(context);
            buy.setText(R.string.upgrade);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof FeatureListCallbacks) {
                        ((FeatureListCallbacks) getActivity()).onPurchaseRequested(feature);
                    }
                }
            });
            layout.addView(buy);
        }

        if (feature.mScreenshots != null && !feature.mScreenshots.isEmpty()) {
            final Button screenshots = new Button(context);
            screenshots.setText(R.string.screenshots);
            screenshots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof FeatureListCallbacks) {
                        ((FeatureListCallbacks) getActivity()).showScreenshots(feature);
                    }
                }
            });
            layout.addView(screenshots);
        }

        return scroll;
    }
}
