package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.valreVel.androidPlayer.R;

/**
 * A plain screen with the title from getTitleResource() over one fragment container
 * (R.id.main_container).
 */
public abstract class TitledActivity extends Activity {

    protected abstract int getTitleResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.main_container);
        setContentView(container);

        setTitle(getTitleResource());
    }
}
