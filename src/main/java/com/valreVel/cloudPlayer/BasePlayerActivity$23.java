/*
 * Handles route selection for BasePlayerActivity. It classifies the route by its provider
 * component and sends a radio play queue back to the default route when the target cannot take
 * live audio. It then applies purchase checks, and after those either starts the asynchronous
 * AirTunesProvider connect chain or applies the selection directly. It also removes newly added
 * providers from one package.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouter;

import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.routing.AirTunesProvider;
import com.valreVel.media.routing.FireProvider;
import com.valreVel.media.routing.PlatinumProvider;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.Futures;

class BasePlayerActivity$23 extends MediaRouter.Callback {
    public final BasePlayerActivity this$0;

    public BasePlayerActivity$23(BasePlayerActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
        Context appContext = this$0.getApplicationContext();
        final ComponentName component = info.getProvider().getComponentName();
        // ComponentName equality compares both package and class, so only this app's own provider
        // services can set these three flags.
        final boolean isAirPlay = component.equals(new ComponentName(appContext, AirTunesProvider.class));
        final boolean isUPnP = component.equals(new ComponentName(appContext, PlatinumProvider.class));
        final boolean isFireTV = component.equals(new ComponentName(appContext, FireProvider.class));
        final String name = component.getClassName();
        // Cast routes are matched by class-name suffix alone, whatever their package; either
        // suffix sets isChromecast.
        final boolean isChromecast = name.endsWith(".CastMediaRouteProviderService") || name.endsWith(".CastMediaRoute2ProviderService_Persistent");
        Object playQueue = null;
        // If getPlayerService returns null, playQueue stays null, the instanceof test fails, and
        // the radio check is skipped.
        if (BasePlayerActivity.getPlayerService(this$0) != null) {
            playQueue = BasePlayerActivity.getPlayerService(this$0).getPlayQueue();
        }
        // Radio can only go to routes that accept live audio; fall back to the default route otherwise
        if (playQueue instanceof RadioTimeHelper.RadioPlayQueue && !isAirPlay && !isChromecast && !info.supportsControlCategory("android.media.intent.category.LIVE_AUDIO")) {
            router.selectRoute(router.getDefaultRoute());
            final Toast toast = Toast.makeText(appContext, com.valreVel.androidPlayer.R.string.casting_radio, Toast.LENGTH_LONG);
            toast.setGravity(17, 0, 0);
            toast.show();
            return;
        }
        // && binds tighter than ||, so this means: (isAirPlay, isChromecast or isUPnP, and not
        // isAdsRestricted) or (isFireTV without hasFireTvAccess). For example, an isUPnP route
        // gives false when isAdsRestricted is true.
        boolean showStore = (isAirPlay || isChromecast || isUPnP) && !PremiumUtils.isAdsRestricted(appContext) || (isFireTV && !PremiumUtils.hasFireTvAccess(appContext));
        // Classic player mode overrides the result: for isChromecast only hasProAccess decides,
        // and hasAirPlayAccess clears the flag for isAirPlay or isUPnP; isFireTV keeps the earlier
        // value.
        if (App.isClassicPlayer) {
            if (isChromecast) {
                showStore = !PremiumUtils.hasProAccess(appContext);
            } else if ((isAirPlay || isUPnP) && PremiumUtils.hasAirPlayAccess(appContext)) {
                showStore = false;
            }
        }
        if (showStore) {
            // Casting is not unlocked: drop back to the default route and offer the purchase
            router.selectRoute(router.getDefaultRoute());
            // isFireTV and isChromecast routes each query their own product id, while isAirPlay
            // and isUPnP routes open StoreActivity instead.
            if (isFireTV) {
                this$0.queryInAppProduct("firetv");
            } else if (isChromecast) {
                this$0.queryInAppProduct("chromecast");
            } else {
                final Intent intent = new Intent(appContext, StoreActivity.class);
                this$0.startActivity(intent);
            }
        } else if (isAirPlay) {
            final AirTunesProvider provider = (AirTunesProvider)info.getProvider().getProviderInstance();
            // BasePlayerActivity$23$1 handles the connect result on the main thread and may chain
            // authentication before the route is selected.
            Futures.addCallback(provider.connectRoute(info), new BasePlayerActivity$23$1(this, provider, info), TaskExecutors.MAIN_THREAD);
        }
        else {
            BasePlayerActivity.applyRouteSelection(this$0, info);
        }
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
    }

    @Override
    public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo info) {
        // Providers from the airplay.android package are removed from the router as soon as they
        // are added.
        if ("airplay.android".equals(info.getPackageName())) {
            router.removeProvider(info.getProviderInstance());
        }
    }
}
