package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

/**
 * Static utility methods pertaining to the {@link Future} interface.
 */
public abstract class Futures {

    /**
     * Registers a listener on {@code future} that passes its result to {@code callback}
     * once the computation is {@linkplain Future#isDone() complete}.
     *
     * <p>The callback is run on {@code executor}.
     *
     * @param future The future attaching the callback to.
     * @param callback The callback to invoke when {@code future} is completed.
     * @param executor The executor to run {@code callback} when the future completes.
     */
    public static void addCallback(
            final ListenableFuture future,
            final FutureCallback callback,
            Executor executor) {
        // Only the callback is checked here; the future is used right away by addListener.
        Preconditions.checkNotNull(callback);
        Runnable callbackListener =
                new CallbackRunnable(future, callback);
                future.addListener(callbackListener, executor);

    }

    /**
     * Returns the result of a {@link Future} that is expected to be already done; the state
     * check fails if it is not.
     */
    public static Object getDone(Future future) throws ExecutionException {
        // The state check runs before the result is read, so a future that is still pending is
        // rejected instead of being read.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    /**
     * Listener that reads the finished future and hands the outcome to exactly one of onSuccess or
     * onFailure.
     */
    private static final class CallbackRunnable implements Runnable {

        final Future future;
        final FutureCallback callback;

        CallbackRunnable(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object value;
            try {
                value = getDone(future);
            } catch (ExecutionException e) {
                // ExecutionException only wraps the computation's own failure, so the callback
                // gets the cause rather than the wrapper.
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            // onSuccess runs outside the try, so an exception it throws is never turned into an
            // onFailure call.
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
