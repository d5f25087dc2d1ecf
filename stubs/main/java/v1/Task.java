// Stand-in for the Play services Tasks API (com.google.android.gms.tasks.Task), which no registry
// serves; the app imports it as v1.Task. Only the members the app calls.
package v1;

import android.os.Handler;
import android.os.Looper;

/** The result of an asynchronous operation, delivered to listeners on the main thread. */
public class Task<TResult> {

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final java.util.List<OnCompleteListener<TResult>> listeners = new java.util.ArrayList<>();

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            post(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    /** Completes the task with a result (exception null) or a failure. */
    public synchronized void complete(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners) {
            post(listener);
        }
        listeners.clear();
    }

    private void post(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
