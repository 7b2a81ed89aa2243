package com.valreVel.share;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.valreVel.cloudPlayer.MediaLibraryService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

/** The other device of a tap-to-share, and the services the share screen starts, run as Android runs them. */
final class Tap {

    private Tap() {}

    /**
     * As the start does for the library service, which the media database binds when it opens
     * (Robolectric answers bindService with no binder).
     */
    static void runLibraryService(Application app) {
        Intent intent = new Intent(app, MediaLibraryService.class);
        Service service = Robolectric.buildService(MediaLibraryService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MediaLibraryService.class), service.onBind(intent));
    }

    /** The intent Android delivers when the peer's offer (NfcHelper's record) is read from NFC. */
    static Intent ndefDiscovered(JSONObject offer) {
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/valrevel-taptoshare".getBytes(StandardCharsets.UTF_8),
                new byte[0], offer.toString().getBytes(StandardCharsets.UTF_8));
        NdefMessage message = new NdefMessage(new NdefRecord[] {record});
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType("application/valrevel-taptoshare")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    /**
     * Starts the IntentService the manifest declares for the intent (onCreate, onStartCommand); its
     * worker thread handles the intent on its own.
     */
    @SuppressWarnings("unchecked")
    static <T extends IntentService> T startService(Application app, Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("the manifest declares no service for " + intent, info);
        Class<T> c = (Class<T>) Class.forName(info.serviceInfo.name);
        return Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
    }

    /** Returns once the service's worker thread has handled its intents. */
    static void awaitHandled(IntentService service) throws Exception {
        java.lang.reflect.Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(service)).idle();
    }

    /** The last service start the program asked for with the given action. */
    static Intent startedService(Application app, String action) {
        Intent found = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (action.equals(i.getAction())) found = i;
        }
        assertNotNull("no service started with " + action, found);
        return found;
    }

    /** Runs the main looper until the condition holds (a minute at most). */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
