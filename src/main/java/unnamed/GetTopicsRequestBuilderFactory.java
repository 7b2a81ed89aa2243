/*
 * Returns a new, empty GetTopicsRequest.Builder from the Android ad services topics API.
 */
package unnamed;

import android.adservices.topics.GetTopicsRequest;

public abstract class GetTopicsRequestBuilderFactory {
    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }
}
