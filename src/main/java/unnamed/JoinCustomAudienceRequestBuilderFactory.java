/*
 * Returns a new, empty JoinCustomAudienceRequest.Builder for joining a custom audience through ad
 * services.
 */
package unnamed;

import android.adservices.customaudience.JoinCustomAudienceRequest;

public abstract class JoinCustomAudienceRequestBuilderFactory {
    public static JoinCustomAudienceRequest.Builder newJoinCustomAudienceRequestBuilder() {
        return new JoinCustomAudienceRequest.Builder();
    }
}
