/*
 * Returns a KeyedFrequencyCap.Builder seeded with the ad counter key, the maximum count and the
 * interval that count applies to.
 */
package unnamed;

import android.adservices.common.KeyedFrequencyCap;

import java.time.Duration;

public abstract class KeyedFrequencyCapBuilderFactory {
    public static KeyedFrequencyCap.Builder newKeyedFrequencyCapBuilder(int adCounterKey, int maxCount, Duration interval) {
        return new KeyedFrequencyCap.Builder(adCounterKey, maxCount, interval);
    }
}
