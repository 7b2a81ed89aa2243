package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's commands, as broadcasts or start intents: the command is the action's last part
 * (".togglepause", ".next" ...) or, for the plain musicservicecommand action, the "command" extra.
 */
class CommandReceiver extends BroadcastReceiver {
    private static final String PREFIX = "musicservicecommand";
    private final MediaPlaybackService service;

    CommandReceiver(MediaPlaybackService service) {
        this.service = service;
    }

    static String commandOf(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return null;
        }
        int at = action.indexOf(PREFIX);
        if (at < 0) {
            return action;
        }
        String rest = action.substring(at + PREFIX.length());
        if (rest.length() == 0) {
            return intent.getStringExtra("command");
        }
        return rest.substring(1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String cmd = commandOf(intent);
        if (cmd == null) {
            return;
        }
        switch (cmd) {
            case "togglepause":
            case "togglepause.dontclearnotif":
                if (service.isPlaying()) {
                    service.pausePlayback(!cmd.endsWith("dontclearnotif"));
                } else {
                    service.play();
                }
                break;
            case "play":
                service.play();
                break;
            case "pause":
                service.pause();
                break;
            case "stop":
                service.stop();
                break;
            case "next":
                service.next();
                break;
            case "previous":
                service.previous();
                break;
            case "toggleshuffle":
                service.setShuffleMode(service.getShuffleMode() == 1 ? 0 : 1);
                break;
            case "togglerepeat":
                service.setRepeatMode((service.getRepeatMode() + 1) % 3);
                break;
            case "shuffle":
                service.setShuffleMode(intent.getIntExtra("shuffle", 1));
                break;
            case "repeat":
                service.setRepeatMode(intent.getIntExtra("repeat", 0));
                break;
            case "seek":
                service.seekTo(intent.getLongExtra("position", 0));
                break;
            case "fastforward":
                service.seekTo(service.getPlaybackPosition() + intent.getLongExtra("delta", 10000));
                break;
            case "rewind":
                service.seekTo(service.getPlaybackPosition() - intent.getLongExtra("delta", 10000));
                break;
            case "startplaylist":
                service.loadPlaylistById(intent.getLongExtra("playlist", -1));
                break;
            case "com.valreVel.androidPlayer.widgetupdate_request":
                service.notifyChange("com.valreVel.androidPlayer.metachanged");
                break;
            case "com.valreVel.upnp.STOPPED":
                service.useLocalRenderer();
                break;
            default:
                break;
        }
    }
}
