package com.valreVel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.valreVel.cloudPlayer.GoogleSignInActivity;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

/** Links to other machines from the settings (cloud storage, AirSync) and Google sign-in, unpaid and with no sign-in service here. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    static void press(DialogFragment dialog, int which) {
        Dialog d = dialog.getDialog();
        Button button = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        Program.idle();
    }

    @Test
    public void cloudLinksAskForDataUseThenMeetTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Program.start(app, new Intent(app, SettingsActivity.class));
        // this build is the classic player: its settings offer no cloud storage entries
        assertNull(settings.settingsFragment.findPreference("cloud_storage"));
        // the links behind those entries
        Runnable[] links = {settings::startDropboxAuth, settings::startOneDriveAuth};
        for (Runnable link : links) {
            link.run();
            Program.idle();
            DialogFragment dataUse = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DataUseDialog");
            assertNotNull("a cloud link asks for data use first", dataUse);
            assertNull(shadowOf(settings).getNextStartedActivity());
            press(dataUse, DialogInterface.BUTTON_POSITIVE);
        }

        // data use allowed through its setting and its warning
        settings.settingsFragment.findPreference("cellular_data").performClick();
        Program.idle();
        press((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("CellularDataDialog"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SettingsUtils.canUseData(app));

        for (Runnable link : links) {
            link.run();
            Program.idle();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertNotNull("a cloud link meets the premium gate", next);
            assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
            StoreActivity store = Program.start(app, next);
            assertEquals(app.getString(store.getTitleResId()), store.getTitle().toString());
        }
        assertFalse(SettingsUtils.isAirSyncEnabled(app));
    }

    @Test
    public void airSyncTurnedOnShowsItsGate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Program.start(app, new Intent(app, SettingsActivity.class));
        TwoStatePreference airSync = settings.settingsFragment.findPreference("airsync_enabled");
        assertNotNull(airSync);
        airSync.performClick();
        Program.idle();
        assertFalse(airSync.isChecked());
        assertFalse(SettingsUtils.isAirSyncEnabled(app));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals("no sync starts", SyncService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void googleSignInEndsWithTheSignInErrorWhenNoCredentialProviderAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No credential service answers on this machine (Robolectric's framework binder never calls back): the device has none,
        // and the served Credential Manager looks for another provider
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.CREDENTIAL_SERVICE);
        GoogleSignInActivity signIn = Program.start(app, new Intent(app, GoogleSignInActivity.class));
        Program.idle();
        DialogFragment error = (DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("SignInErrorDialog");
        assertNotNull("the screen shows its sign-in error", error);
        assertTrue(ShadowLog.getLogsForTag("GoogleSignInActivity").stream().anyMatch(l -> l.msg.equals("credential error")));
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(signIn.isFinishing());
        assertEquals(2, shadowOf(signIn).getResultCode());
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
    }
}
