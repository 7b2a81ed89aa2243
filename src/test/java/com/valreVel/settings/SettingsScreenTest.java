package com.valreVel.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BaseActivity;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.HomeActivity;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayer.SongsActivity;
import com.valreVel.cloudPlayer.StoreActivity;

import com.valreVel.start.Launcher;

import android.database.Cursor;
import android.os.Environment;

import androidx.preference.MultiSelectListPreference;

import com.valreVel.providers.NGMediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The settings screen, opened from the program's start: what each setting changes and who reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private static SettingsActivity openSettings(Application app) throws Exception {
        return (SettingsActivity) Launcher.start(app, new Intent(app, SettingsActivity.class));
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** A pick in a list preference's dialog: the change goes to the listener, and is kept if it accepts it. */
    private static boolean pick(ListPreference preference, String value) {
        if (!preference.callChangeListener(value)) return false;
        preference.setValue(value);
        return true;
    }

    private static FragmentActivity launch(Application app) throws Exception {
        return Launcher.start(app, Launcher.launcherIntent(app));
    }

    @Test
    public void eachSettingChangesWhatTheScreensRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity home = launch(app);
        assertEquals(R.style.Theme_CloudPlayer_Dark, ((BaseActivity) home).currentTheme);
        RecyclerView albums = home.findViewById(R.id.recycler_view);
        assertTrue(albums.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(SettingsUtils.getGridColumns(app), ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());

        SettingsActivity settings = openSettings(app);
        PreferenceFragmentCompat f = fragment(settings);

        // start screen: the launcher then opens the songs
        assertTrue(pick(f.findPreference("default_screen"), "songs"));
        assertEquals("songs", SettingsUtils.getDefaultScreen(app));
        assertTrue(String.valueOf(f.findPreference("default_screen").getTitle()).endsWith(app.getString(R.string.songs)));
        FragmentActivity next = launch(app);
        assertEquals(SongsActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pick(f.findPreference("default_screen"), "albums"));

        // the drawer's screens: only those chosen, in their order, then the settings
        MultiSelectListPreference nav = f.findPreference("configure_nav");
        assertTrue(nav.callChangeListener(new HashSet<>(Arrays.asList("songs", "albums", "playlists"))));
        BasePlayerActivity withDrawer = (BasePlayerActivity) launch(app);
        Menu drawer = withDrawer.navigationView.getMenu();
        assertEquals(4, drawer.size());
        assertEquals(R.id.nav_settings, drawer.getItem(3).getItemId());
        assertEquals(R.id.nav_albums, drawer.getItem(0).getItemId());
        assertEquals(R.id.nav_playlists, drawer.getItem(1).getItemId());
        assertEquals(R.id.nav_songs, drawer.getItem(2).getItemId());

        // lists instead of grids: the albums screen lays its items out in a list
        TwoStatePreference listView = f.findPreference("listview");
        assertFalse(listView.isChecked());
        listView.performClick();
        assertTrue(SettingsUtils.isDefaultToListView(app));

        // a free theme: the settings screen is built again, the next screen takes the theme
        assertTrue(pick(f.findPreference("app_theme"), "light"));
        assertEquals("light", SettingsUtils.getAppTheme(app));
        FragmentActivity light = launch(app);
        assertEquals(R.style.Theme_CloudPlayer, ((BaseActivity) light).currentTheme);
        assertFalse(((RecyclerView) light.findViewById(R.id.recycler_view)).getLayoutManager() instanceof GridLayoutManager);

        // portrait lock: every screen locks its orientation on resume
        SettingsActivity again = openSettings(app);
        f = fragment(again);
        f.<TwoStatePreference>findPreference("portrait_lock").performClick();
        assertTrue(SettingsUtils.isPortraitLock(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch(app).getRequestedOrientation());

        // mobile data: only after the warning is accepted
        TwoStatePreference cellular = f.findPreference("cellular_data");
        cellular.performClick();
        assertFalse(cellular.isChecked());
        assertFalse(SettingsUtils.isDownloadArtwork(app));
        Ui.pressPositive(again, "CellularDataDialog");
        assertTrue(cellular.isChecked());
        assertTrue(SettingsUtils.isDownloadArtwork(app));

        // the streaming cache's size in MB, which the player's cache is opened with
        Preference cache = f.findPreference("streaming_cache");
        assertTrue(cache.callChangeListener(250));
        assertEquals(250, SettingsUtils.getStreamingCacheSize(app));
        assertEquals(app.getString(R.string.streaming_cache_title, 250), String.valueOf(cache.getTitle()));

        // the player's switches are stored where AudioPlayerService reads them
        f.<TwoStatePreference>findPreference("respect_audiofocus").performClick();
        f.<TwoStatePreference>findPreference("remember_shuffle").performClick();
        f.<TwoStatePreference>findPreference("lock_player").performClick();
        assertEquals(f.<TwoStatePreference>findPreference("respect_audiofocus").isChecked(), SettingsUtils.isRespectAudioFocus(app));
        assertEquals(f.<TwoStatePreference>findPreference("remember_shuffle").isChecked(), SettingsUtils.isRememberShuffle(app));
        assertTrue(SettingsUtils.isLockPlayer(app));
        // and a new settings screen shows what is stored
        PreferenceFragmentCompat shown = fragment(openSettings(app));
        assertEquals(SettingsUtils.isRespectAudioFocus(app), shown.<TwoStatePreference>findPreference("respect_audiofocus").isChecked());
        assertTrue(shown.<TwoStatePreference>findPreference("listview").isChecked());
        assertTrue(String.valueOf(shown.findPreference("app_theme").getTitle()).endsWith(app.getResources().getStringArray(R.array.Athemes)[0]));
    }

    @Test
    public void sendLogsSendsTheLogFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(app);
        SettingsActivity settings = openSettings(app);
        fragment(settings).findPreference("send_logs").performClick();
        Ui.pressPositive(settings, "SendLogsDialog");
        AlertDialog prompt = Ui.dialog(settings, "SendLogsPromptDialog");
        EditText text = prompt.findViewById(R.id.edittext);
        // the prompt takes a description of at least 16 characters
        text.setText("too short");
        assertFalse(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("The player stops after the second song.");
        Ui.press(prompt, DialogInterface.BUTTON_POSITIVE);

        Intent send = shadowOf(settings).getNextStartedActivity();
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("The player stops after the second song.", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(files.isEmpty());
        boolean log = false;
        for (Uri uri : files) {
            // each file is served by the app's FileProvider
            assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
            log |= uri.getPath().endsWith(".log");
        }
        assertTrue("the program's own log file", log);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aboutCommunityAndRatingOpenWhatTheyName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(app);
        SettingsActivity settings = openSettings(app);
        PreferenceFragmentCompat f = fragment(settings);

        f.findPreference("about").performClick();
        AlertDialog about = Ui.dialog(settings, "AboutDialog");
        String message = ((android.widget.TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(app.getString(R.string.build_id)));
        Ui.press(about, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://www.player.example/legal/"), shadowOf(settings).getNextStartedActivity().getData());

        f.findPreference("community").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).peekNextStartedActivity().getAction());
        assertEquals("https", shadowOf(settings).getNextStartedActivity().getData().getScheme());

        f.findPreference("rating").performClick();
        Uri market = shadowOf(settings).getNextStartedActivity().getData();
        assertEquals("market://details?id=" + app.getPackageName(), market.toString());
    }

    @Test
    public void unpaidGatesLeaveTheSettingAsItWas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(app);
        SettingsActivity settings = openSettings(app);
        PreferenceFragmentCompat f = fragment(settings);

        // premium themes open the store; the free ones do not
        assertFalse(pick(f.findPreference("app_theme"), "black"));
        assertEquals(StoreActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("dark", SettingsUtils.getAppTheme(app));

        // gapless playback and the flat grid: the store, and the switch stays off
        for (String key : new String[] {"gapless_playback", "flat_grid"}) {
            TwoStatePreference p = f.findPreference(key);
            p.performClick();
            assertFalse(key, p.isChecked());
            assertEquals(StoreActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(SettingsUtils.isGaplessPlayback(app));
        assertFalse(SettingsUtils.isFlatGrid(app));

        // loudness normalisation asks the billing client for its product, which finds no store: still off
        TwoStatePreference loudness = f.findPreference("loudness_norm");
        loudness.performClick();
        Ui.idle();
        assertFalse(loudness.isChecked());
        assertFalse(SettingsUtils.isLoudnessNorm(app));

        // grid columns: the pickers show the stored values but can't be moved, and the button opens the store
        int columns = SettingsUtils.getGridColumnsPortrait(app);
        f.findPreference("grid_columns").performClick();
        AlertDialog dialog = Ui.dialog(settings, "GridColumnsDialog");
        NumberPicker portrait = dialog.findViewById(R.id.number_picker_p);
        assertEquals(columns, portrait.getValue());
        assertFalse(portrait.isEnabled());
        assertEquals(app.getString(R.string.open_store), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Ui.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(StoreActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(columns, SettingsUtils.getGridColumnsPortrait(app));
    }

    /** A song of the user's: a copy of a test file with its own title, so the library takes it as a new song. */
    private static File newSong(String from, File to, String title) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/media/Music", from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        AudioFile audio = AudioFileIO.read(to);
        audio.getTag().setField(FieldKey.TITLE, title);
        audio.commit();
        return to;
    }

    private static List<String> titles(Application app) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.mediaUri, new String[] {"Title"}, null, null, null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    @Test
    public void aBannedFolderIsLeftOutOfTheNextScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        newSong("Northern Songs/02 River Road.mp3", new File(music, "Northern Songs/02 River Road.mp3"), "River Road");
        newSong("City Lights/Blue Hour.flac", new File(music, "City Lights/Blue Hour.flac"), "Blue Hour");
        launch(app);
        Launcher.awaitLibrary();
        assertTrue(titles(app).containsAll(Arrays.asList("River Road", "Blue Hour")));

        // the setting lists the folders that hold songs, as the library names them
        SettingsActivity settings = openSettings(app);
        MultiSelectListPreference banned = fragment(settings).findPreference("banned_folders");
        assertEquals(Arrays.asList("Music/City Lights", "Music/Northern Songs"), Arrays.asList(banned.getEntryValues()));

        // new songs in both folders; banning one starts the scan, which takes only the other's
        newSong("Northern Songs/02 River Road.mp3", new File(music, "Northern Songs/04 Night Ride.mp3"), "Night Ride");
        newSong("Northern Songs/02 River Road.mp3", new File(music, "City Lights/Night Bus.mp3"), "Night Bus");
        assertTrue(banned.callChangeListener(new HashSet<>(Arrays.asList("Music/City Lights"))));
        Launcher.awaitLibrary();
        assertTrue(titles(app).contains("Night Ride"));
        assertFalse(titles(app).contains("Night Bus"));
    }
}
