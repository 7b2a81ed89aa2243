/*
 * Final step of the route-selection chain: it takes the result of authenticateRoute and either
 * applies the selection, re-runs applyRouteChange with false, or logs the failure and reports it
 * through notifyRouteError.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.media.RTSPClient;
import com.valreVel.util.Log;
import com.google.common.util.concurrent.FutureCallback;

class BasePlayerActivity$23$1$1 implements FutureCallback<Void> {
    public final BasePlayerActivity$23$1 this$2;

    public BasePlayerActivity$23$1$1(BasePlayerActivity$23$1 callback) {
        this.this$2 = callback;
    }

    @Override
    public void onSuccess(Void result) {
        BasePlayerActivity.applyRouteSelection(this.this$2.this$1.this$0, this.this$2.val$info);
    }

    @Override
    public void onFailure(Throwable t) {
        // An AuthRequiredException is not reported as an error; it takes the same applyRouteChange
        // path with false that an unpaired route takes.
        if (t instanceof RTSPClient.AuthRequiredException) {
            BasePlayerActivity.applyRouteChange(this.this$2.this$1.this$0, this.this$2.val$info, false);
        } else {
            Log.e("BasePlayerActivity", "t2 error", t);
            BasePlayerActivity.notifyRouteError(this.this$2.this$1.this$0, this.this$2.val$info, t);
        }
    }
}
