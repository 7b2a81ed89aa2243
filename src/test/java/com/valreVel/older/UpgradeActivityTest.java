package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.UpgradeActivity;
import com.valreVel.store.Feature;
import com.valreVel.store.StoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The intermediate upgrade screen: started from its intent it lists what can be bought, and with no store nothing is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private static List<Feature> shownFeatures(StoreFragment store) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (store.adapter.getItemCount() > 0) break;
            Thread.sleep(50);
        }
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < store.adapter.getItemCount(); i++) features.add(store.adapter.getItem(i));
        return features;
    }

    @Test
    public void upgradeScreenOffersProAndStaysUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpgradeActivity upgrade = OldStart.<UpgradeActivity>activity(app,
                new Intent().setClassName(app, UpgradeActivity.class.getName())).get();
        assertEquals(app.getString(R.string.add_features), String.valueOf(upgrade.getTitle()));
        StoreFragment store = (StoreFragment) upgrade.getFragmentManager().findFragmentByTag("UpgradeFragment");
        List<Feature> features = shownFeatures(store);
        // Without a pro purchase only "pro" is offered (pro_upgrade and chromecast are for earlier buyers), unbought.
        assertEquals(1, features.size());
        Feature pro = features.get(0);
        assertEquals("pro", pro.mProductId);
        assertFalse(pro.mPurchased);
        // Asking to buy it goes to the billing flow, which finds no store here: nothing is unlocked.
        store.onFeatureClicked(pro);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownFeatures(store).get(0).mPurchased);
        assertTrue(!upgrade.isFinishing());
    }
}
