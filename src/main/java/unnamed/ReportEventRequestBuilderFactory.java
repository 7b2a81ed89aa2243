/*
 * Returns a ReportEventRequest.Builder seeded with the ad selection id, event key, event data and
 * reporting destinations flags.
 */
package unnamed;

import android.adservices.adselection.ReportEventRequest;

public abstract class ReportEventRequestBuilderFactory {
    public static ReportEventRequest.Builder newReportEventRequestBuilder(long adSelectionId, String eventKey, String eventData, int reportingDestinations) {
        return new ReportEventRequest.Builder(adSelectionId, eventKey, eventData, reportingDestinations);
    }
}
