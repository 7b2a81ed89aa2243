package com.valreVel.playback;

import android.content.Intent;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

/**
 * Stands in for the system's media session service, which Robolectric leaves out: what a
 * MediaController sends (transport controls, commands) reaches the player's session the way
 * system_server hands it on, through the session's own dispatch methods.
 */
final class SessionRouting {

    private SessionRouting() {}

    /** The player's session (the program has one). */
    static MediaSession session;

    static void dispatch(String method, Class<?>[] types, Object... args) {
        if (session == null) return;
        try {
            Class<?>[] all = new Class<?>[types.length + 1];
            all[0] = MediaSessionManager.RemoteUserInfo.class;
            System.arraycopy(types, 0, all, 1, types.length);
            Object[] values = new Object[args.length + 1];
            values[0] = new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
            System.arraycopy(args, 0, values, 1, args.length);
            Method m = MediaSession.class.getDeclaredMethod(method, all);
            m.setAccessible(true);
            m.invoke(session, values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final Class<?>[] NONE = new Class<?>[0];

    /** A controller's commands. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            dispatch("dispatchCommand", new Class<?>[] {String.class, Bundle.class, ResultReceiver.class}, command, args, cb);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event);
            dispatch("dispatchMediaButton", new Class<?>[] {Intent.class}, intent);
            return true;
        }
    }

    /** A controller's transport controls. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation protected void play() { dispatch("dispatchPlay", NONE); }
        @Implementation protected void pause() { dispatch("dispatchPause", NONE); }
        @Implementation protected void stop() { dispatch("dispatchStop", NONE); }
        @Implementation protected void skipToNext() { dispatch("dispatchNext", NONE); }
        @Implementation protected void skipToPrevious() { dispatch("dispatchPrevious", NONE); }
        @Implementation protected void seekTo(long pos) { dispatch("dispatchSeekTo", new Class<?>[] {long.class}, pos); }
        @Implementation protected void setRating(Rating rating) { dispatch("dispatchRate", new Class<?>[] {Rating.class}, rating); }
        @Implementation protected void playFromMediaId(String id, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", new Class<?>[] {String.class, Bundle.class}, id, extras);
        }
        @Implementation protected void playFromSearch(String query, Bundle extras) {
            dispatch("dispatchPlayFromSearch", new Class<?>[] {String.class, Bundle.class}, query, extras);
        }
        @Implementation protected void sendCustomAction(String action, Bundle args) {
            dispatch("dispatchCustomAction", new Class<?>[] {String.class, Bundle.class}, action, args);
        }
    }
}
