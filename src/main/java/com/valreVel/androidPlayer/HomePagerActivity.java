package com.valreVel.androidPlayer;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The older home screen. It opens the first run tour when one is due, and closes when the tour is
 * backed out of.
 */
public class HomePagerActivity extends FragmentActivity {
    private static boolean sFirstRunCancelled = false;

    static void onFirstRunCancelled(FirstRunActivity activity) {
        sFirstRunCancelled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && FirstRunActivity.isFirstRunNeeded(this)) {
            startActivity(new Intent(this, FirstRunActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sFirstRunCancelled) {
            sFirstRunCancelled = false;
            finish();
        }
    }
}
