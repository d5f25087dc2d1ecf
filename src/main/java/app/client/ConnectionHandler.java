/*
 * Processes messages posted to a ServiceClient's looper. Each message carries, in arg1, the
 * client's disconnect count at the time it was posted. A stale message, whose count no longer
 * matches, is dropped; if it is a callback-carrying kind (what 1, 2 or 7), its proxy gets
 * onUnavailable and is unregistered. Current messages follow these paths: 3, 4 and 5 report
 * connection failures; 6 suspends the connection and returns the client to state 1; 1 and 7 while
 * connecting, and 2 while connected, deliver their CallbackProxy. Any other code is logged with
 * Log.wtf.
 */
package app.client;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.common.ConnectionResult;
import app.internal.BaseHandler;

final class ConnectionHandler extends BaseHandler {
  final ServiceClient client;

  public ConnectionHandler(ServiceClient client, Looper looper) { super(looper); this.client = client; }

  /**
   * Precondition: message.obj must be a CallbackProxy, otherwise the cast throws.
   */
  private static final void failMessage(Message message) {
    CallbackProxy target = (CallbackProxy) message.obj;
    target.onUnavailable();
    target.unregister();
  }

  /**
   * These three codes are the ones whose obj is a CallbackProxy awaiting delivery.
   */
  private static final boolean isErrorMessage(Message msg) {
    int what = msg.what;
    return what == 2 || what == 1 || what == 7;
  }

  @Override
  public final void handleMessage(Message message) {
    // Example: a message posted while the count was 3 and handled after a disconnect raised it to
    // 4 takes this branch.
    if (client.disconnectCount.get() != message.arg1) {
      if (isErrorMessage(message)) { failMessage(message); }
      return;
    }

    // these messages are dropped unless a connection attempt is running
    if ((message.what == 1 ||
        message.what == 7 ||
        (message.what == 4 && !client.enableLocalFallback()) ||
        message.what == 5) && !client.isConnecting()) {
      failMessage(message);
      return;
    }

    if (message.what == 4) {
      // The failure code comes from arg2. If the client allows a retry and has not yet retried, it
      // moves to state 3 and reports nothing.
      ServiceClient.setLocalConnectionResult(client, new ConnectionResult(message.arg2));
      if (ServiceClient.canRetryConnection(client) && !ServiceClient.hasRetriedConnection(client)) {
        ServiceClient.changeState(client, 3, null);
        return;
      }

      // When no local result is stored, this falls back to ConnectionResult(8).
      ConnectionResult result = ServiceClient.getLocalConnectionResult(client) != null ? ServiceClient.getLocalConnectionResult(client) : new ConnectionResult(8);
      client.progressCallbacks.onServiceBinding(result);
      client.onConnectionFailed(result);
      return;
    } else if (message.what == 5) {
      ConnectionResult result =
        ServiceClient.getLocalConnectionResult(client) != null ? ServiceClient.getLocalConnectionResult(client) : new ConnectionResult(8);
      client.progressCallbacks.onServiceBinding(result);
      client.onConnectionFailed(result);
      return;
    } else if (message.what == 3) {
      Object obj = message.obj;
      ConnectionResult result =
        new ConnectionResult(message.arg2, obj instanceof PendingIntent ? (PendingIntent) obj : null);
      client.progressCallbacks.onServiceBinding(result);
      client.onConnectionFailed(result);
      return;
    } else if (message.what == 6) {
      // State 5 holds while the callbacks run. The later compare-and-change to state 1 only
      // applies if the state is still 5, so a state change made inside the callbacks is kept.
      ServiceClient.changeState(client, 5, null);
      if (ServiceClient.getConnectionCallbacks(client) != null) {
        ServiceClient.getConnectionCallbacks(client).onConnectionSuspended(message.arg2);
      }

      client.onConnectionSuspended(message.arg2);
      ServiceClient.compareAndChangeState(client, 5, 1, null);
      return;
    } else if (message.what == 2 && !client.isConnected()) {
      failMessage(message);
      return;
    }

    // Only 1 or 7 while connecting, or 2 while connected, reach this point.
    if (isErrorMessage(message)) {
      ((CallbackProxy) message.obj).deliverCallback();
      return;
    }

    int what = message.what;
    Log.wtf("GmsClient", "Don't know how to handle message: " + what, new Exception());
  }
}
