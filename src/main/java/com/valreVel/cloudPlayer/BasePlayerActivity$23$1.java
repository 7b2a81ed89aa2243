/*
 * Handles the result of connectRoute for a route served by AirTunesProvider. After a successful
 * connect, a route that isPairableAppleTv accepts is authenticated if it is already paired, or
 * passed to applyRouteChange with false if not. Any other route is selected at once. A connect
 * failure is logged and reported through notifyRouteError.
 */
package com.valreVel.cloudPlayer;

import androidx.mediarouter.media.MediaRouter;

import com.valreVel.media.routing.AirTunesProvider;
import com.valreVel.util.Log;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

class BasePlayerActivity$23$1 implements FutureCallback<Void> {
    public final MediaRouter.RouteInfo val$info;
    public final BasePlayerActivity$23 this$1;
    public final AirTunesProvider val$provider;

    public BasePlayerActivity$23$1(final BasePlayerActivity$23 callback, final AirTunesProvider val$provider, final MediaRouter.RouteInfo val$info) {
        this.this$1 = callback;
        this.val$provider = val$provider;
        this.val$info = val$info;
    }

    @Override
    public void onSuccess(Void result) {
        if (this.val$provider.isPairableAppleTv(this.val$info)) {
            if (this.val$provider.isPaired(this.val$info)) {
                // Authentication is chained as a second future. Its callback keeps a reference to
                // this object to reach val$info and the activity, and it runs on the main thread
                // like this callback.
                Futures.addCallback(this.val$provider.authenticateRoute(this.val$info), new BasePlayerActivity$23$1$1(this), TaskExecutors.MAIN_THREAD);
            } else {
                BasePlayerActivity.applyRouteChange(this.this$1.this$0, this.val$info, false);
            }
        } else {
            BasePlayerActivity.applyRouteSelection(this.this$1.this$0, this.val$info);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e("BasePlayerActivity", "t1 error", t);
        BasePlayerActivity.notifyRouteError(this.this$1.this$0, this.val$info, t);
    }
}
