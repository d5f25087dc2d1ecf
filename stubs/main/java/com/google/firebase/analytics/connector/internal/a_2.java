// Stand-in for the checks of Firebase's analytics connector (in
// com.google.firebase.analytics.connector.internal), which no registry serves; AnalyticsConnectorImpl
// calls them under the minified names a to e. Only those members. Without the library's lists of
// origins and reserved names, a check passes for any non-empty origin and name.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class a_2 {
    private a_2() {
    }

    /** Prepares the event's params for logging; nothing to add here. */
    public static void a(String origin, String name, Bundle params) {
    }

    /** Whether the event name and its params may be logged. */
    public static boolean b(String name, Bundle params) {
        return isSet(name) && params != null;
    }

    /** Whether the origin may set the user property. */
    public static boolean c(String origin, String name) {
        return isSet(name);
    }

    /** Whether the origin may log the event. */
    public static boolean d(String origin, String name, Bundle params) {
        return isSet(name);
    }

    /** Whether the origin is one the connector accepts. */
    public static boolean e(String origin) {
        return isSet(origin);
    }

    private static boolean isSet(String s) {
        return s != null && !s.isEmpty();
    }
}
