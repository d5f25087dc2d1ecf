// Stand-in for Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult),
// which no registry serves; app.client names it app.common.ConnectionResult. Only the constructors
// the files call.
package app.common;

import android.app.PendingIntent;

/** The outcome of a connection attempt: a status code and, where one exists, its resolution. */
public final class ConnectionResult {
    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode) {
        this(statusCode, null);
    }

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }
}
