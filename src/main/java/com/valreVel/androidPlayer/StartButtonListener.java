package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * "Start using": the tour is done. The result carries what the tour found, as on a cancel, and
 * the first launch is over.
 */
class StartButtonListener implements View.OnClickListener {
    private final FirstRunActivity activity;

    StartButtonListener(FirstRunActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AudioFocusHelper.setFirstLaunch(activity, false);

        Intent intent = new Intent();
        intent.putExtra("NoContent", !activity.hasContent);
        intent.putExtra("HasMagicRadio", activity.hasMagicRadio);
        intent.putExtra("HasAirSync", activity.hasAirSync);
        intent.putExtra("SendLink", activity.syncCheckBox != null && activity.syncCheckBox.isChecked());
        intent.putExtra("UserEmail", activity.userEmail);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
