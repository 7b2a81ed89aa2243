package com.valreVel.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.start.Launcher;

import org.robolectric.Robolectric;

/** Starts a screen of the older version as the start does; its base activity binds the older playback service. */
final class OldStoreStart {

    private OldStoreStart() {}

    /** Robolectric answers bindService with no binder; Android creates the service and hands over its binder. */
    static FragmentActivity start(Application app, Intent intent) throws ClassNotFoundException {
        Intent bind = new Intent().setClass(app, MediaPlaybackService.class);
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MediaPlaybackService.class), service.onBind(bind));
        return Launcher.start(app, intent);
    }
}
