package com.valreVel.routing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.dns.BonjourManager;
import com.valreVel.media.routing.FireProvider;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test plumbing for the output routes: the device's Wi-Fi address, the route button and its chooser. */
final class Routes {

    private Routes() {}

    /**
     * The device joins the network of the stand-in devices: its Wi-Fi address is this machine's
     * loopback address. Set on every context that the program's singletons (media router providers,
     * the Bonjour manager) may hold from an earlier start in this JVM.
     */
    static void joinLoopbackWifi(Context context) {
        List<Context> contexts = new ArrayList<>();
        contexts.add(context.getApplicationContext());
        for (MediaRouter.ProviderInfo info : MediaRouter.getInstance(context).getProviders()) {
            contexts.add(info.getProviderInstance().getContext().getApplicationContext());
        }
        if (BonjourManager.instance != null) {
            contexts.add(BonjourManager.instance.context);
        }
        for (Context c : contexts) {
            android.net.wifi.WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        }
    }

    /**
     * Lets the next start find a fresh media router. The library's router is a JVM-wide singleton,
     * while Robolectric gives every test a new Application and platform router: the screen stops
     * (its route callback goes, and with it discovery), the providers withdraw their routes and
     * leave the Bonjour manager while this test's platform router still runs, and the singleton
     * is dropped.
     */
    static void leaveRouter(Context context) throws Exception {
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        if (global.get(null) != null && context != null) {
            if (StartHelper.controller != null) {
                StartHelper.controller.pause().stop().destroy();
                StartHelper.controller = null;
            }
            // the services stop as Android stops them once nothing is bound: the queue they play lets go
            for (ServiceController<? extends Service> service : StartHelper.services) {
                service.destroy();
            }
            StartHelper.services.clear();
            MediaRouter router = MediaRouter.getInstance(context);
            waitFor("the routes withdrawn", () -> {
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    // the Fire TV provider keeps the players it found until they are lost, discovery or not
                    if (!route.isDefaultOrBluetooth() && !(route.getProvider().getProviderInstance() instanceof FireProvider)) return false;
                }
                return BonjourManager.instance == null || BonjourManager.instance.listenerEntries.isEmpty();
            });
        }
        global.set(null, null);
    }

    /** Runs the main looper until the condition holds (the devices answer on real threads). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Clicks the route button of the toolbar and returns the chooser dialog it shows. */
    static Dialog openChooser(FragmentActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull("no options menu", menu);
        MediaRouteButton button = null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View view = MenuItemCompat.getActionView(item);
            if (view instanceof MediaRouteButton) {
                button = (MediaRouteButton) view;
            }
        }
        assertNotNull("no route button in the toolbar", button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MediaRouteChooserDialogFragment) {
                return ((MediaRouteChooserDialogFragment) fragment).getDialog();
            }
        }
        fail("the route button showed no chooser");
        return null;
    }

    /** The route names the chooser lists. */
    static List<String> listed(Dialog chooser) {
        List<String> names = new ArrayList<>();
        ListView list = chooser.findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(((MediaRouter.RouteInfo) item).getName());
        }
        return names;
    }

    /** Clicks the chooser's row of the named route. */
    static void choose(Dialog chooser, String name) {
        ListView list = chooser.findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName())) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("the chooser does not list " + name);
    }
}
