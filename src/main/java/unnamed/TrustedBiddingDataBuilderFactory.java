/*
 * Returns a new, empty TrustedBiddingData.Builder for a custom audience's trusted bidding
 * settings.
 */
package unnamed;

import android.adservices.customaudience.TrustedBiddingData;

public abstract class TrustedBiddingDataBuilderFactory {
    public static TrustedBiddingData.Builder newTrustedBiddingDataBuilder() {
        return new TrustedBiddingData.Builder();
    }
}
