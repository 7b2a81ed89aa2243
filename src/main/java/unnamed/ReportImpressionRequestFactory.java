/*
 * Creates a ReportImpressionRequest that carries only the ad selection id, with no selection
 * config.
 */
package unnamed;

import android.adservices.adselection.ReportImpressionRequest;

public abstract class ReportImpressionRequestFactory {
    public static ReportImpressionRequest newReportImpressionRequest(long adSelectionId) {
        return new ReportImpressionRequest(adSelectionId);
    }
}
