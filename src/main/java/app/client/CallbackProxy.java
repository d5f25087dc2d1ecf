/*
 * Holds one callback object on behalf of a ServiceClient and hands it to the subclass's dispatch,
 * then removes itself from the client's proxy collection. The callback and delivered fields are
 * guarded by the proxy's own monitor. Detach clears the callback, so a later delivery skips
 * dispatch but still unregisters.
 */
package app.client;

import android.util.Log;

public abstract class CallbackProxy {
  final ServiceClient client;
  private Object callback;
  private boolean delivered;

  public CallbackProxy(ServiceClient client, Object callback) { this.client = client; this.callback = callback; delivered = false; }

  protected abstract void dispatch(Object obj);

  protected abstract void onUnavailable();

  public final void deliverCallback() {
    Object obj;
    synchronized (this) {
      // The callback is read under the lock, but dispatch runs outside it, so the subclass code
      // never holds this proxy's monitor. If detach ran first, obj is null and dispatch is
      // skipped.
      obj = callback;
      // A second delivery only logs a warning and still dispatches again.
      if (delivered) {
        Log.w("GmsClient", "Callback proxy " + toString() + " being reused. This is not safe.");
      }
    }

    if (obj != null) {
      dispatch(obj);
    }

    synchronized (this) {
      delivered = true;
    }
      unregister();
  }

  public final void detach() {
    synchronized (this) {
      callback = null;
    }
  }

  public final void unregister() {
    detach();
    // The proxy collection itself is locked, so removals from different proxies on the same client
    // are serialized.
    synchronized (ServiceClient.getCallbackProxies(client)) {
      ServiceClient.getCallbackProxies(client).remove(this);
    }
  }
}
