/*
 * Returns a WebTriggerParams.Builder seeded with the trigger URI of a web attribution trigger.
 */
package unnamed;

import android.adservices.measurement.WebTriggerParams;
import android.net.Uri;

public abstract class WebTriggerParamsBuilderFactory {
    public static WebTriggerParams.Builder newWebTriggerParamsBuilder(Uri triggerUri) {
        return new WebTriggerParams.Builder(triggerUri);
    }
}
