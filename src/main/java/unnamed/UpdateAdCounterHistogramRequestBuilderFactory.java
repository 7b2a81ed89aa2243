/*
 * Returns an UpdateAdCounterHistogramRequest.Builder seeded with the ad selection id, ad event
 * type and calling ad tech identifier, all of which it takes at construction.
 */
package unnamed;

import android.adservices.adselection.UpdateAdCounterHistogramRequest;
import android.adservices.common.AdTechIdentifier;

public abstract class UpdateAdCounterHistogramRequestBuilderFactory {
    public static UpdateAdCounterHistogramRequest.Builder newUpdateAdCounterHistogramRequestBuilder(long adSelectionId, int adEventType, AdTechIdentifier callerAdTech) {
        return new UpdateAdCounterHistogramRequest.Builder(adSelectionId, adEventType, callerAdTech);
    }
}
