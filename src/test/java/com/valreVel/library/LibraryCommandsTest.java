package com.valreVel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.NextGenFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Commands on the library's lists: multi-select, then add to a new playlist or delete. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void selectedSongsGoToANewPlaylist() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        FragmentActivity songs = Library.open(home, R.id.nav_songs);
        select(songs, "River Road", "Blue Hour");
        command(songs, R.id.menu_add_to_playlist);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("Mix");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.awaitImport();
        Thread.sleep(500);
        FragmentActivity playlists = Library.open(home, R.id.nav_playlists);
        FragmentActivity mix = Library.click(playlists, "Mix");
        List<String> text = Library.text(mix);
        assertTrue(text.toString(), text.containsAll(Arrays.asList("Mix (2)", "River Road", "Blue Hour")));
        assertFalse(text.contains("First Light"));
    }

    @Test
    public void deletingASelectedSongRemovesItAndTellsThePlayQueue() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        final long[][] deleted = new long[1][];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted[0] = intent.getLongArrayExtra("MediaIds");
            }
        }, new IntentFilter("com.valreVel.action.MEDIA_DELETED"));
        FragmentActivity songs = Library.open(home, R.id.nav_songs);
        select(songs, "Last Train");
        command(songs, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.awaitImport();
        Thread.sleep(500);
        List<String> text = Library.text(Library.open(home, R.id.nav_songs));
        assertTrue(text.toString(), text.contains("Songs (3)"));
        assertFalse(text.contains("Last Train"));
        assertFalse(new java.io.File(Library.music(), "Northern Songs/03 Last Train.mp3").exists());
        // The play queue listens for this broadcast to drop the deleted items.
        assertEquals(1, deleted[0].length);
    }

    private static EditText editText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = editText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Long-presses the first row (multi-select starts), then taps the others. */
    private static void select(FragmentActivity list, String first, String... more) throws Exception {
        Library.row(list, first).performLongClick();
        for (String row : more) Library.row(list, row).performClick();
        Library.awaitImport();
    }

    private static void command(FragmentActivity list, int itemId) throws Exception {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof NextGenFragment) {
                ((NextGenFragment<?, ?, ?>) f).getActionMode().getMenu().performIdentifierAction(itemId, 0);
            }
        }
        Library.awaitImport();
        Thread.sleep(300);
        Library.awaitImport();
    }
}
