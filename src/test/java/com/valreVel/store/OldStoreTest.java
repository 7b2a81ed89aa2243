package com.valreVel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.valreVel.androidPlayer.AudioFocusHelper;
import com.valreVel.androidPlayer.PurchaseManager;
import com.valreVel.androidPlayer.R;
import com.valreVel.start.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The older store: a push message about the Fortumo price list has the price list fetched from the server (here on
 * this machine, pointed at by fortumo.url); the store screen then prices the SMS product for the SIM's country and
 * operator. Unpaid, nothing is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class OldStoreTest {

    private HttpServer server;
    private final AtomicInteger priceListRequests = new AtomicInteger();

    @Before
    public void serveThePriceList() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/fortumo/pro.xml", exchange -> {
            byte[] body;
            try (InputStream in = OldStoreTest.class.getResourceAsStream("/fortumo/pro.xml")) {
                body = in.readAllBytes();
            }
            priceListRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("fortumo.url", "http://localhost:" + server.getAddress().getPort() + "/fortumo/pro.xml");
        setPaymentInfo(null);
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("fortumo.url");
    }

    private static Field paymentInfoField() throws Exception {
        Field f = com.valreVel.androidPlayer.StoreActivity.class.getDeclaredField("fortumoPaymentInfo");
        f.setAccessible(true);
        return f;
    }

    private static void setPaymentInfo(Object value) throws Exception {
        paymentInfoField().set(null, value);
    }

    private static void setSim(Application app, String country, String operator) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(country);
        shadowOf(tm).setSimOperator(operator);
    }

    /** The store's push message: the Fortumo price list changed. */
    private void fortumoUpdate(Application app) throws Exception {
        int before = priceListRequests.get();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("action", "FORTUMO_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The price list loads on a thread of its own: wait until it was fetched and read.
        for (int i = 0; i < 200 && (priceListRequests.get() == before || app.getFileStreamPath("fortumo-pro.xml.tmp").exists()
                || !app.getFileStreamPath("fortumo-pro.xml").exists()); i++) {
            Thread.sleep(50);
        }
        assertTrue("the price list was not fetched", priceListRequests.get() > before);
        Thread.sleep(500);
    }

    private static FeatureListFragment featureList(FragmentActivity store) {
        shadowOf(Looper.getMainLooper()).idle();
        return (FeatureListFragment) store.getSupportFragmentManager().findFragmentByTag("FeatureList");
    }

    private static Feature shown(FeatureListFragment list, String productId) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            Feature f = list.adapter.getItem(i);
            if (productId.equals(f.mProductId)) return f;
        }
        return null;
    }

    @Test
    public void fortumoPriceListPricesTheSmsProductForTheSimsCountry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setSim(app, "pl", "26001");
        fortumoUpdate(app);

        FragmentActivity store = OldStoreStart.start(app, new Intent().setClassName(app, "com.valreVel.androidPlayer.StoreActivity"));
        FeatureListFragment list = featureList(store);
        assertNotNull(list);
        // Poland's price, in its currency's symbol, for the Plus operator (MCC 260, MNC 1 -> SIM 26001).
        Feature sms = shown(list, PurchaseManager.SKU_PRO_SMS);
        assertNotNull(sms);
        assertEquals("z\u01424.92", sms.mPriceReadable);
        List<String> text = Launcher.shownText(store.getWindow().getDecorView());
        assertTrue(text.toString(), text.contains("Pro (pay by SMS)"));
        assertEquals("$4.99", shown(list, PurchaseManager.SKU_PRO).mPriceReadable);

        // Buying it by SMS shows the country's own promotional text first (the device has an account).
        shadowOf(AccountManager.get(app)).addAccount(new Account("listener@example.com", "com.google"));
        list.onFeatureClicked(sms);
        shadowOf(Looper.getMainLooper()).idle();
        FeatureFragment detail = (FeatureFragment) store.getSupportFragmentManager().findFragmentByTag("Feature");
        assertTrue(Launcher.shownText(detail.getView()).contains("z\u01424.92"));
        ((com.valreVel.store.FeatureListCallbacks) store).onPurchaseRequested(sms);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag("FortumoDialog");
        assertNotNull(dialog);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertTrue(String.valueOf(message.getText()), message.getText().toString().startsWith("Pro za 4,92 z\u0142 z VAT."));
        // Nothing is unlocked until the payment is confirmed.
        assertFalse(AudioFocusHelper.isProUnlocked(app));
    }

    private static Object paymentInfo() throws Exception {
        return paymentInfoField().get(null);
    }

    private static String displayPrice() throws Exception {
        Object info = paymentInfo();
        if (info == null) return null;
        Field f = info.getClass().getDeclaredField("displayPrice");
        f.setAccessible(true);
        return (String) f.get(info);
    }

    @Test
    public void priceListRulesCountryApprovalOperatorCodesAndCurrencies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Latvia is a Fortumo country, but not approved in the list: no SMS price.
        setSim(app, "lv", "24701");
        fortumoUpdate(app);
        assertNull(paymentInfo());
        // Poland, but an operator the list does not name: no SMS price.
        setSim(app, "pl", "26099");
        fortumoUpdate(app);
        assertNull(paymentInfo());
        // Orange: MCC 260 with MNC 3 matches the SIM's 26003 (the MNC's leading zero restored).
        setSim(app, "pl", "26003");
        fortumoUpdate(app);
        assertEquals("z\u01424.92", displayPrice());
        // Ukraine's operators all match; a currency without a known symbol follows the amount.
        setPaymentInfo(null);
        setSim(app, "ua", "25501");
        fortumoUpdate(app);
        assertEquals("30 XYZ", displayPrice());
        // Outside the Fortumo countries the price list is not even fetched.
        setPaymentInfo(null);
        setSim(app, "de", "26201");
        int before = priceListRequests.get();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("action", "FORTUMO_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(before, priceListRequests.get());
        assertNull(paymentInfo());
    }

    @Test
    public void oldStoreRefusesUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Pro gate's intent opens the store on Pro's detail.
        FragmentActivity store = OldStoreStart.start(app, new Intent("com.valreVel.androidPlayer.store.feature").addCategory("pro"));
        shadowOf(Looper.getMainLooper()).idle();
        FeatureFragment detail = (FeatureFragment) store.getSupportFragmentManager().findFragmentByTag("Feature");
        assertNotNull(detail);
        List<String> text = Launcher.shownText(detail.getView());
        assertTrue(text.toString(), text.contains("Pro") && text.contains("$4.99"));

        // Buy: without an account on the device the store asks for one.
        Button buy = findButton(detail.getView(), app.getString(R.string.upgrade));
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment homebrew = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag("MadDroidDialog");
        if (homebrew != null) {
            // A build not signed with release keys is asked about first; going on skips that question.
            ((androidx.appcompat.app.AlertDialog) homebrew.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(store.getSupportFragmentManager().findFragmentByTag("MissingAccountDialog"));

        // With an account, billing finds no store: the store's error, nothing bought.
        shadowOf(AccountManager.get(app)).addAccount(new Account("listener@example.com", "com.google"));
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        homebrew = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag("MadDroidDialog");
        if (homebrew != null && homebrew.getDialog() != null && homebrew.getDialog().isShowing()) {
            ((androidx.appcompat.app.AlertDialog) homebrew.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(store.getSupportFragmentManager().findFragmentByTag("PlayStoreVersionDialog"));
        assertFalse(AudioFocusHelper.isProUnlocked(app));
        assertFalse(PurchaseManager.isPurchased(app, PurchaseManager.SKU_PRO));
    }

    private static Button findButton(android.view.View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = findButton(g.getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
