/*
 * Finishes a bind. It first checks that the binder's interface descriptor matches the one the
 * client expects. It then builds the service interface and moves the client from state 2 or 3 into
 * state 4, storing the interface. On success it clears the stored local connection result and
 * calls onConnected with the client's connection hint; every other path returns false.
 * handleFailure notifies the client's failed listener, if one is set, and then the client itself.
 */
package app.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import app.common.ConnectionResult;

public final class RemoteServiceTask extends StatusTask {
  final ServiceClient client;
  public final IBinder binder;

  public RemoteServiceTask(ServiceClient client, int id, IBinder binder, Bundle bundle) {
    super(client, id, bundle);
    this.client = client;
    this.binder = binder;
  }

  @Override
  protected final void handleFailure(ConnectionResult result) {
    if (ServiceClient.getFailedListener(client) != null) {
      ServiceClient.getFailedListener(client).onConnectionFailed(result);
    }
    client.onConnectionFailed(result);
  }

  @Override
  protected final boolean handleSuccess() {
    try {
      IBinder binder = this.binder;
      Preconditions.i(binder);
      String interfaceDescriptor = binder.getInterfaceDescriptor();
      // equals is called on the client's descriptor, so a null descriptor from the binder counts
      // as a mismatch rather than throwing.
      if (!this.client.getServiceDescriptor().equals(interfaceDescriptor)) {
        String e = client.getServiceDescriptor();
        // The extra 34 is the length of the fixed text "service descriptor mismatch: " (29) plus "
        // vs. " (5).
        StringBuilder sb = new StringBuilder(String.valueOf(e).length() + 34 + String.valueOf(interfaceDescriptor).length());
        sb.append("service descriptor mismatch: ");
        sb.append(e);
        sb.append(" vs. ");
        sb.append(interfaceDescriptor);
        Log.w("GmsClient", sb.toString());
        return false;
      } else {
        IInterface inter = client.createServiceInterface(this.binder);
        if (inter == null) {
          return false;
        } else if (ServiceClient.compareAndChangeState(client, 2, 4, inter) || ServiceClient.compareAndChangeState(client, 3, 4, inter)) {
          // The stored local result is cleared so that a later failure message does not report
          // this attempt's old failure.
          ServiceClient.setLocalConnectionResult(client, null);
          Bundle bundle = client.getConnectionHint();
          if (ServiceClient.getConnectionCallbacks(client) != null) {
            ServiceClient.getConnectionCallbacks(client).onConnected(bundle);
          }
          return true;
        }
        return false;
      }
    } catch (RemoteException e2) {
      Log.w("GmsClient", "service probably died");
      return false;
    }
  }
}
