package com.valreVel.androidPlayer;

/**
 * The binder the service hands to clients in this process.
 */
class ServiceBinder extends MediaPlaybackService.LocalBinder {
    ServiceBinder(MediaPlaybackService service) {
        super(service);
    }
}
