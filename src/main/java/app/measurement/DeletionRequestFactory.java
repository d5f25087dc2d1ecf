/*
 * Returns a fresh, unconfigured builder for an ad-services measurement deletion request.
 */
package app.measurement;

import android.adservices.measurement.DeletionRequest;

public abstract class DeletionRequestFactory {
    public static DeletionRequest.Builder createDeletionRequestBuilder() {
        return new DeletionRequest.Builder();
    }
}
