/*
 * A widget configuration step that shows no screen of its own. It returns RESULT_OK with the
 * launching intent when either SettingsUtils check passes. Otherwise it returns RESULT_CANCELED
 * and opens PremiumUpgradeActivity. Either way it then finishes.
 */
package com.valreVel.androidPlayerWidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valreVel.androidPlayer.PremiumUpgradeActivity;
import com.valreVel.androidPlayer.SettingsUtils;

public class ConfigureActivity extends Activity
{
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Context context = getApplicationContext();

        if (SettingsUtils.isPreferenceSaved(context) ||
            SettingsUtils.getDuckVolumePref(context)) {
            setResult(RESULT_OK, getIntent());
        }
        else
        {
            setResult(RESULT_CANCELED, getIntent());

            Intent intent = new Intent(context, PremiumUpgradeActivity.class);
            startActivity(intent);
        }

        finish();
    }
}
