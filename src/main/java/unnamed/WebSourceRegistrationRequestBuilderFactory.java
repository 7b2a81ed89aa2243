/*
 * Returns a WebSourceRegistrationRequest.Builder built from a raw list of source params and a
 * top-origin URI, both passed unchanged.
 */
package unnamed;

import android.adservices.measurement.WebSourceRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class WebSourceRegistrationRequestBuilderFactory {
    public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationRequestBuilder(List params, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(params, uri);
    }
}
