package com.valreVel.store;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.valreVel.cloudPlayer.App;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature's screenshots, one under the other, loaded from their URLs.
 */
public class ScreenshotFragment extends Fragment {
    private ArrayList<String> screenshots = new ArrayList<String>();

    public void setScreenshots(List<String> screenshots) {
        this.screenshots = screenshots != null ? new ArrayList<String>(screenshots) : new ArrayList<String>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("Screenshots")) {
            screenshots = savedInstanceState.getStringArrayList("Screenshots");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("Screenshots", screenshots);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final ScrollView scroll = new ScrollView(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout);
        for (final String url : screenshots) {
            final ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            App.getPicasso(context.getApplicationContext()).load(url).into(image);
        }
        return scroll;
    }
}
