package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayAlbumTest {

    static RecyclerView findList(View v) {
        if (v instanceof RecyclerView && v.isShown()) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static void dump(View v, String ind) {
        System.out.println("V " + ind + v.getClass().getSimpleName() + " shown=" + v.isShown() + " h=" + v.getHeight() + (v instanceof RecyclerView ? " items=" + ((RecyclerView) v).getAdapter().getItemCount() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void pickingAnAlbumPlaysItsFirstTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        Device.addNorthernSongs(app);
        BasePlayerActivity home = Device.start(app, Device.launcherIntent(app));
        System.out.println("TITLE " + home.getTitle());
        android.database.Cursor c = app.getContentResolver().query(com.valreVel.providers.NGMediaStore.Media.CONTENT_URI, null, null, null, null);
        System.out.println("ROWS " + (c == null ? -1 : c.getCount()));
        for (int i = 0; i < 300; i++) org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        dump(home.getWindow().getDecorView(), "");
        Device.waitFor("album row", () -> { RecyclerView r = findList(home.findViewById(android.R.id.content)); return r != null && r.getChildCount() > 0; });
        RecyclerView list = findList(home.findViewById(android.R.id.content));
        list.getChildAt(0).performClick();
        AudioPlayerService service = Device.player.get();
        Device.waitFor("album screen", () -> home.getSupportFragmentManager().findFragmentByTag("AlbumFragment") != null
                && home.getSupportFragmentManager().findFragmentByTag("AlbumFragment").getView() != null);
        androidx.fragment.app.Fragment album = home.getSupportFragmentManager().findFragmentByTag("AlbumFragment");
        Device.waitFor("song rows", () -> { RecyclerView r = findList(album.getView()); return r != null && r.getChildCount() > 0; });
        dump(album.getView(), "");
        findList(album.getView()).getChildAt(0).performClick();
        Device.waitFor("playing", () -> service.mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        System.out.println("POS " + service.getCurrentPosition());
        Device.waitFor("position", () -> service.getCurrentPosition() > 300);
        System.out.println("POS " + service.getCurrentPosition());
    }
}
