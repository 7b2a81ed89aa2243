package com.valreVel.media.routing;

import android.content.ComponentName;
import android.content.Context;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

/**
 * Base of the app's own media route providers.
 */
public abstract class BaseRouteProvider extends MediaRouteProvider {

    /**
     * The component name the media router reports for this provider's routes.
     */
    public final ComponentName providerId;

    public BaseRouteProvider(Context context) {
        super(context);
        providerId = getMetadata().getComponentName();
    }

    /**
     * Creates the provider through its (Context) constructor and adds it to the media router,
     * unless the router already holds a provider of that class.
     */
    public static void addProvider(Context context, Class<? extends BaseRouteProvider> providerClass) {
        MediaRouter router = MediaRouter.getInstance(context);
        for (MediaRouter.ProviderInfo info : router.getProviders()) {
            if (info.getProviderInstance().getClass() == providerClass) {
                return;
            }
        }
        try {
            router.addProvider(providerClass.getConstructor(Context.class).newInstance(context));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
