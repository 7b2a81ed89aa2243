package com.valreVel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.start.Launcher;
import com.valreVel.util.ContentUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The library's upkeep from the settings screen: scan a chosen folder, clean up, reset. */
@RunWith(RobolectricTestRunner.class)
public class LibraryMaintenanceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scanningAChosenFolderImportsItsMedia() throws Exception {
        // A folder copied to the device after the start's import comes in when the user picks it.
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app, "Music/City Lights");
        assertEquals("Albums (1)", String.valueOf(home.getTitle()));
        Launcher.copyMedia();
        SettingsActivity settings = settings();
        settings.settingsFragment.onPreferenceTreeClick(settings.settingsFragment.findPreference("scan_folder"));
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The system folder picker answers with the tree of Music/City Lights on the primary volume.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode("primary:Music/City Lights"));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        Library.awaitImport();
        List<String> songs = Library.text(Library.open(home, R.id.nav_songs));
        assertTrue(songs.toString(), songs.containsAll(Arrays.asList("Songs (4)", "Blue Hour", "First Light")));
    }

    @Test
    public void cleanupRemovesSongsWhoseFilesAreGone() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        assertTrue(new File(Library.music(), "City Lights/Blue Hour.flac").delete());
        SettingsActivity settings = settings();
        settings.settingsFragment.onPreferenceTreeClick(settings.settingsFragment.findPreference("cleanup"));
        Library.awaitImport();
        DTAlertDialogFragment dialog = (DTAlertDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("CleanupDialog");
        dialog.onPositiveClicked();
        Library.awaitImport();
        List<String> songs = Library.text(Library.open(home, R.id.nav_songs));
        assertTrue(songs.toString(), songs.containsAll(Arrays.asList("Songs (3)", "First Light")));
        assertFalse(songs.contains("Blue Hour"));
    }

    @Test
    public void resetRebuildsTheLibraryFromTheDevice() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        assertTrue(ContentUtils.queryValuesByColumn(app, NGMediaStore.Collection.COLLECTION_URI, "Name", null, null, null).containsKey("Road Trip"));
        // The device's playlist is gone before the reset: the rebuilt library holds only what the device still has.
        assertTrue(new File(Library.music(), "Road Trip.m3u").delete());
        SettingsActivity settings = settings();
        settings.settingsFragment.onPreferenceTreeClick(settings.settingsFragment.findPreference("reset"));
        Library.awaitImport();
        ((DTAlertDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ResetDialog")).onPositiveClicked();
        Library.awaitImport();
        assertFalse(Library.text(Library.open(home, R.id.nav_playlists)).contains("Road Trip"));
        assertTrue(Library.text(Library.open(home, R.id.nav_songs)).contains("Songs (4)"));
    }

    @Test
    public void scanningAFolderFirstAsksForTheMediaPermission() throws Exception {
        SettingsActivity settings = settings();
        // The user has not been asked for the media permission yet.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_VIDEO);
        settings.settingsFragment.onPreferenceTreeClick(settings.settingsFragment.findPreference("scan_folder"));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertNotNull("the system permission request", request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_MEDIA_AUDIO));
        // The user allows it: the folder picker opens.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, android.content.pm.PackageManager.PERMISSION_GRANTED);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    }

    private SettingsActivity settings() throws Exception {
        return (SettingsActivity) Launcher.start(app, new Intent(app, SettingsActivity.class));
    }
}
