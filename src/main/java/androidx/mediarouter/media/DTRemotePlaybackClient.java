package androidx.mediarouter.media;

import android.content.Context;

/**
 * Remote playback client of a media route: sends the remote playback intents (play, pause, resume, seek,
 * stop, session start/end) to the route and reports their results and status through the callbacks of
 * {@link RemotePlaybackClient}.
 */
public class DTRemotePlaybackClient extends RemotePlaybackClient {
    public DTRemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
        super(context, route);
    }
}
