package com.valreVel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.valreVel.billing.google.Security;
import com.valreVel.cloudPlayer.PremiumUtils;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.cloudPlayer.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The store: opened from a premium gate in the settings, its features listed unpaid, a buy attempt answered by billing. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    static List<String> shownNames(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(com.valreVel.androidPlayer.R.id.name)).getText().toString());
        }
        return names;
    }

    static StoreActivity openStore(Application app, Intent intent) throws Exception {
        StoreActivity store = Program.start(app, intent);
        FeaturesFragment features = (FeaturesFragment) store.getSupportFragmentManager().findFragmentByTag("FeaturesFragment");
        shadowOf(features.handlerThread.getLooper()).idle();
        Program.idle();
        return store;
    }

    @Test
    public void storeFromASettingsGateListsItsFeaturesUnpaidAndABuyEndsInTheBillingAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Program.start(app, new Intent(app, SettingsActivity.class));
        TwoStatePreference gapless = settings.settingsFragment.findPreference("gapless_playback");
        gapless.performClick();
        assertFalse("the gate keeps the premium setting off", gapless.isChecked());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());

        StoreActivity store = openStore(app, next);
        FeaturesFragment features = (FeaturesFragment) store.getSupportFragmentManager().findFragmentByTag("FeaturesFragment");
        // unpaid classic player: pro, and the TwistPass subscription offered outside the euro area
        assertEquals(List.of("Pro", "TwistPass"), shownNames(features.recyclerView));
        for (int i = 0; i < features.adapter.getItemCount(); i++) {
            assertFalse(features.adapter.getItem(i).mPurchased);
        }
        View proCard = features.recyclerView.getChildAt(0);
        assertEquals(View.GONE, proCard.findViewById(com.valreVel.androidPlayer.R.id.purchased_overlay).getVisibility());

        ShadowLog.clear();
        proCard.performClick();
        Program.idle();
        // Play Billing finds no store here: the client reports BILLING_UNAVAILABLE and the store stays unpaid
        assertTrue(ShadowLog.getLogsForTag("BaseActivity").stream().anyMatch(l -> l.msg.equals("billing setup error 3")));
        assertFalse(PremiumUtils.isPremium(app));
        assertNull(PremiumUtils.getPurchaseTimeForSku(app, "pro"));
        assertNotNull(store.billingClient);
    }

    static final String PRO_PURCHASE = "{\"orderId\":\"GPA.1234\",\"packageName\":\"com.valreVel.androidPlayer\",\"productId\":\"pro\","
            + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false}";

    @Test
    public void purchasesThatFailVerificationAreRefusedAndReplaceWhatWasStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreActivity store = openStore(app, new Intent(app, StoreActivity.class));
        Purchase wronglySigned = new Purchase(PRO_PURCHASE, "c2lnbmF0dXJl");
        assertFalse(Security.verifyPurchase(PremiumUtils.activeLicenseKey, PRO_PURCHASE, wronglySigned.getSignature()));
        assertFalse("a key that is no RSA key verifies nothing", Security.verifyPurchase("bm90IGEga2V5", PRO_PURCHASE, wronglySigned.getSignature()));

        // a purchase reported by the billing flow
        store.purchaseInProgress = true;
        store.purchasesListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(wronglySigned));
        assertFalse(store.purchaseInProgress);
        assertNull(PremiumUtils.getPurchaseTimeForSku(app, "pro"));
        assertFalse(PremiumUtils.isPremium(app));

        // the purchases query replaces the stored purchases with the verified ones: none
        PremiumUtils.savePurchase(app, wronglySigned);
        assertTrue(PremiumUtils.isPremium(app));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        store.onSubscriptionsQueried(List.of(wronglySigned), ok, List.of());
        assertFalse(PremiumUtils.isPremium(app));
        assertFalse(PremiumUtils.hasAirSyncAccess(app));
        assertFalse(PremiumUtils.hasLoudnessAccess(app));
        // a store answer with an error keeps what was stored
        PremiumUtils.savePurchase(app, wronglySigned);
        store.onSubscriptionsQueried(List.of(), BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE).build(), null);
        assertTrue(PremiumUtils.isPremium(app));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEuroAreaTheStoreReadsItsOfferFileAndNoTwistPassPromptShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PremiumUtils.shouldShowEuroOffer(app));
        assertFalse(PremiumUtils.shouldShowRegionalPrompt(app));
        StoreActivity store = openStore(app, new Intent(app, StoreActivity.class));
        FeaturesFragment features = (FeaturesFragment) store.getSupportFragmentManager().findFragmentByTag("FeaturesFragment");
        // the classic player lists the unbought TwistPass only where the regional prompt applies
        assertEquals(List.of("Pro"), shownNames(features.recyclerView));
        assertFalse(StoreActivity.Companion.shouldShowNews(app));
    }
}
