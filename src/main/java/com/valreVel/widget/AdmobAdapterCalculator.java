/*
 * Maps positions in a combined list where ad rows are mixed in among data rows. The first ad sits
 * at the offset, clamped to zero, and after it ad slots repeat every interval + 1 positions, so
 * each ad is followed by interval data rows. The ads actually shown are capped by maxAds, by the
 * number of ads the caller has ready, and by how many slots the data count can fill. The three
 * setters must run before the other methods are used; an interval of zero or less yields no ads.
 */
package com.valreVel.widget;

public class AdmobAdapterCalculator {
    public int interval;
    public int offset = 0;
    public int maxAds;

    public boolean isAdPosition(int position, int visibleAdCount) {
        return isAdSlot(position) && isAdInRange(position, visibleAdCount);
    }

    public int getAdIndex(int position) {
        // Example with offset 2 and interval 4: the ad slots are 2, 7 and 12, and position 7 gives
        // (7 - 2) / 5 = index 1. Positions before the first slot give -1.
        return position >= getFirstAdPosition() ? (position - getFirstAdPosition()) / (getInterval() + 1) : -1;
    }

    public int getAdCount(int visibleAdCount, int wrappedAdapterItemCount) {
        if (visibleAdCount <= 0 || getInterval() <= 0) return 0;
        // One ad fits at the first slot, then one more for every interval data rows after it. With
        // 10 items, first slot 2 and interval 4 that is (10 - 2) / 4 + 1 = 3, before the visible
        // and maxAds caps apply.
        int maxAdsCount = wrappedAdapterItemCount > 0 &&
                wrappedAdapterItemCount >= getFirstAdPosition() + 1 ?
                (wrappedAdapterItemCount - getFirstAdPosition()) / getInterval() + 1 : 0;
        return Math.min(Math.min(visibleAdCount, Math.max(0,maxAdsCount)), getMaxAds());
    }

    public int getOffset() {
        return offset;
    }

    public int getMaxAds() {
        return maxAds;
    }

    public int getInterval() {
        return interval;
    }

    public int getFirstAdPosition() {
        return getOffset() > 0 ?  getOffset() : 0;
    }

    public int toDataPosition(int position, int visibleAdCount, int wrappedAdapterItemCount) {
        int adCount = getAdCount(visibleAdCount, wrappedAdapterItemCount);
        int adIndex = getAdIndex(position) + 1;

        // Subtracts the ads at or before this position. With slots 2 and 7, position 8 has adIndex
        // 1 + 1 = 2 and maps to data row 6. Positions before the first slot subtract 0.
        return position - Math.min(adIndex, adCount);
    }

    public boolean isAdInRange(int position, int visibleAdCount) {
        if (visibleAdCount == 0) return false;
        int adIndex = getAdIndex(position);
        return position >= getFirstAdPosition() &&
                adIndex >= 0 &&
                adIndex < getMaxAds() &&
                adIndex < visibleAdCount;
    }

    public boolean isAdSlot(int position) {
        return (position - getFirstAdPosition()) % (getInterval() + 1 ) == 0;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setMaxAds(int maxAds) {
        this.maxAds = maxAds;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
