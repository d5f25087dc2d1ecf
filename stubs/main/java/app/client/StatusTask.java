// Stand-in for the callback base of Play services' BaseGmsClient that carries a status code and a
// resolution bundle (no registry serves Play services); app.client.RemoteServiceTask names it
// StatusTask. Only the members that file calls and overrides.
package app.client;

import android.os.Bundle;

import app.common.ConnectionResult;

public abstract class StatusTask {
    final ServiceClient client;
    public final int statusCode;
    public final Bundle resolution;

    protected StatusTask(ServiceClient client, int statusCode, Bundle resolution) {
        this.client = client;
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /** Reports a failed connection step. */
    protected abstract void handleFailure(ConnectionResult result);

    /** Finishes a successful step; false when it could not be completed. */
    protected abstract boolean handleSuccess();
}
