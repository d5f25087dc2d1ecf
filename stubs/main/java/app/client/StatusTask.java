// Stand-in for the callback base of Play services' BaseGmsClient that is built with a status code and
// a resolution bundle (no registry serves Play services); app.client.RemoteServiceTask names it
// StatusTask. Only the members that file calls and overrides.
package app.client;

import android.os.Bundle;

import app.common.ConnectionResult;

public abstract class StatusTask {
    protected StatusTask(ServiceClient client, int statusCode, Bundle resolution) {
    }

    /** Reports a failed connection step. */
    protected abstract void handleFailure(ConnectionResult result);

    /** Finishes a successful step; false when it could not be completed. */
    protected abstract boolean handleSuccess();
}
