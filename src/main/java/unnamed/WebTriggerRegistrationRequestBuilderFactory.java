/*
 * Returns a WebTriggerRegistrationRequest.Builder built from a raw list of trigger params and the
 * ad tech origin URI, both passed unchanged to the builder.
 */
package unnamed;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class WebTriggerRegistrationRequestBuilderFactory {
    public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationRequestBuilder(
            List triggerParams, Uri adtechOrigin) {
        return new WebTriggerRegistrationRequest.Builder(triggerParams, adtechOrigin);
    }
}
