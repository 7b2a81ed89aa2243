/*
 * Gives static access to a new, empty AdData.Builder from Android ad services.
 */
package unnamed;

import android.adservices.common.AdData;

public abstract class AdDataBuilderFactory {
    public static AdData.Builder newAdDataBuilder() {
        return new AdData.Builder();
    }
}
