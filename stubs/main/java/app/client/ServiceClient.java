// Stand-in for Play services' BaseGmsClient (com.google.android.gms.common.internal.BaseGmsClient),
// which no registry serves; app.client names it ServiceClient. Only the members that CallbackProxy,
// ConnectionHandler and RemoteServiceTask call. States as they use them: 1 disconnected, 2 connecting,
// 3 connecting on the one retry, 4 connected, 5 suspended.
package app.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import app.common.ConnectionResult;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ServiceClient {

    /** Told how binding the service ended when it did not connect. */
    public interface ProgressCallbacks {
        void onServiceBinding(ConnectionResult result);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Counts disconnects; a message sent before the latest one is stale. */
    final AtomicInteger disconnectCount = new AtomicInteger();
    /** Set by whoever starts the connection. */
    ProgressCallbacks progressCallbacks;

    private final ArrayList<CallbackProxy> callbackProxies = new ArrayList<>();
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener failedListener;
    private final Object lock = new Object();
    private int state = 1;
    private IInterface service;
    private ConnectionResult localConnectionResult;
    private boolean retriedConnection;

    protected ServiceClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
    }

    /** The interface descriptor the service's binder must carry. */
    protected abstract String getServiceDescriptor();

    /** Wraps the service's binder in its interface. */
    protected abstract IInterface createServiceInterface(IBinder binder);

    public Bundle getConnectionHint() {
        return null;
    }

    /** Whether the service may also be bound locally; none here unless a subclass says so. */
    protected boolean enableLocalFallback() {
        return false;
    }

    public boolean isConnecting() {
        synchronized (lock) {
            return state == 2 || state == 3;
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            return state == 4;
        }
    }

    protected void onConnectionFailed(ConnectionResult result) {
    }

    protected void onConnectionSuspended(int cause) {
    }

    static ArrayList<CallbackProxy> getCallbackProxies(ServiceClient client) {
        return client.callbackProxies;
    }

    static ConnectionCallbacks getConnectionCallbacks(ServiceClient client) {
        return client.connectionCallbacks;
    }

    static OnConnectionFailedListener getFailedListener(ServiceClient client) {
        return client.failedListener;
    }

    static ConnectionResult getLocalConnectionResult(ServiceClient client) {
        return client.localConnectionResult;
    }

    static void setLocalConnectionResult(ServiceClient client, ConnectionResult result) {
        client.localConnectionResult = result;
    }

    /** One retry exists where the service can also be bound locally. */
    static boolean canRetryConnection(ServiceClient client) {
        return client.enableLocalFallback();
    }

    static boolean hasRetriedConnection(ServiceClient client) {
        synchronized (client.lock) {
            return client.retriedConnection;
        }
    }

    /** Moves to the state; the service interface is kept only while connected. State 3 uses up the retry. */
    static void changeState(ServiceClient client, int state, IInterface service) {
        synchronized (client.lock) {
            client.state = state;
            client.service = state == 4 ? service : null;
            if (state == 3) {
                client.retriedConnection = true;
            }
        }
    }

    /** changeState only while the state is still the expected one. */
    static boolean compareAndChangeState(ServiceClient client, int expected, int state, IInterface service) {
        synchronized (client.lock) {
            if (client.state != expected) {
                return false;
            }
            changeState(client, state, service);
            return true;
        }
    }
}
