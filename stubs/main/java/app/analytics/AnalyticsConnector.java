// Stand-in for Firebase's AnalyticsConnector (com.google.firebase.analytics.connector), which no
// registry serves; AnalyticsConnectorImpl implements it under the names a (setUserProperty) and b
// (logEvent). Only those two members.
package app.analytics;

import android.os.Bundle;

public interface AnalyticsConnector {
    /** setUserProperty(origin, name, value). */
    void a(String origin, String name, Object value);

    /** logEvent(origin, name, params). */
    void b(String origin, String name, Bundle params);
}
