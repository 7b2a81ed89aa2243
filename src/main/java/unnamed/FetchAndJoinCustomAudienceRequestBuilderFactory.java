/*
 * Returns a FetchAndJoinCustomAudienceRequest.Builder seeded with the URI the custom audience will
 * be fetched from.
 */
package unnamed;

import android.adservices.customaudience.FetchAndJoinCustomAudienceRequest;
import android.net.Uri;

public abstract class FetchAndJoinCustomAudienceRequestBuilderFactory {
    public static FetchAndJoinCustomAudienceRequest.Builder newFetchAndJoinCustomAudienceRequestBuilder(Uri fetchUri) {
        return new FetchAndJoinCustomAudienceRequest.Builder(fetchUri);
    }
}
