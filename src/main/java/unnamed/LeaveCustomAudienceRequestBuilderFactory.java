/*
 * Returns a new, empty LeaveCustomAudienceRequest.Builder for leaving a custom audience through ad
 * services.
 */
package unnamed;

import android.adservices.customaudience.LeaveCustomAudienceRequest;

public abstract class LeaveCustomAudienceRequestBuilderFactory {
    public static LeaveCustomAudienceRequest.Builder newLeaveCustomAudienceRequestBuilder() {
        return new LeaveCustomAudienceRequest.Builder();
    }
}
