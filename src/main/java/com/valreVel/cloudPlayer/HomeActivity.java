/*
 * Redirects the launcher entry to the library screen named by the default-screen setting, carrying
 * the launching intent's categories and data along. createHomeIntent turns the setting into an
 * Intent, and onCreate calls it with no fallback, so an unrecognised setting leaves this activity
 * running as the albums screen it inherits from. On a non-classic first launch the first-launch
 * flow opens instead and the redirect is skipped.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valreVel.util.PrefUtils;

import java.util.Set;

import startup.hook.activity.ActivityHook;

public class HomeActivity extends AlbumsActivity {

    /**
     * Returns an intent for the screen the setting names; any other value, including null, gives
     * the fallback class, or null when fallback is null. For example "radio" gives RadioActivity,
     * while "albums" with a null fallback gives null.
     */
    public static Intent createHomeIntent(Context context, Class fallback) {
        String defaultScreen = SettingsUtils.getDefaultScreen(context);
        if ("songs".equals(defaultScreen)) return new Intent(context, SongsActivity.class);
        if ("artists".equals(defaultScreen)) return new Intent(context, ArtistsActivity.class);
        if ("playlists".equals(defaultScreen)) return new Intent(context, PlaylistsActivity.class);
        if ("composers".equals(defaultScreen)) return new Intent(context, ComposersActivity.class);
        if ("genres".equals(defaultScreen)) return new Intent(context, GenresActivity.class);
        if ("folders".equals(defaultScreen)) return new Intent(context, FoldersActivity.class);
        if ("radio".equals(defaultScreen)) return new Intent(context, RadioActivity.class);
        if ("podcasts".equals(defaultScreen)) return new Intent(context, PodcastsActivity.class);
        if ("videos".equals(defaultScreen)) return new Intent(context, VideosActivity.class);
        // fallback to default
        if (fallback != null) {
            return new Intent(context, fallback);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hook runs before super.onCreate, so it sees the activity ahead of the inherited
        // setup.
        ActivityHook.onCreate(this);
        super.onCreate(savedInstanceState);
        Context applicationContext = getApplicationContext();
        if (!App.isClassicPlayer) {
            if (FirstLaunchActivity.Companion.isFirstLaunch(applicationContext)) {
                // mark cloud playlists as prompted
                PrefUtils.setBooleanPref(applicationContext, BasePlayerActivity.cloudPlaylistsPromptedKey, true);
                // launch first launch activities
                Intent intent = new Intent(applicationContext, FirstLaunchActivity.class);
                startActivity(intent);
                // Finishing and returning stops the home redirect below from also starting a
                // second screen.
                finish();
                return;
            }
        }
        // With a null fallback, an albums or unknown setting gets no intent, and this activity
        // stays open to show albums.
        Intent intent = createHomeIntent(applicationContext, null);
        if (intent != null) {
            Intent transferIntent = getIntent();
            if (transferIntent != null) {
                // add any categories to transfer intent
                Set<String> categories = transferIntent.getCategories();
                if (categories != null) {
                    for (String s : categories) {
                        intent.addCategory(s);
                    }
                }
                Uri data = transferIntent.getData();
                if (data != null) {
                    intent.setData(data);
                }
            }
            startActivity(intent);
            // Finishing removes this redirect activity, so Back from the target screen does not
            // land on it.
            finish();
        }
    }
}
