/*
 * Supplies the coroutine main dispatcher for Android, backed by a Handler on the main Looper. The
 * coroutines library compares factories by load priority and shows hintOnError when creating a
 * dispatcher fails.
 */
package app.dispatch;

import android.os.Looper;

import kotlinx.coroutines.android.HandlerContext;
import kotlinx.coroutines.android.HandlerDispatcherKt;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import java.util.List;

import kotlinx.coroutines.MainCoroutineDispatcher;

public final class AndroidMainDispatcherFactory implements MainDispatcherFactory {
    @Override
    public MainCoroutineDispatcher createDispatcher(List list) {
        Looper mainLooper = Looper.getMainLooper();
        // With no main looper, as on a plain JVM, there is no dispatcher to build, so this throws.
        if (mainLooper != null) {
            // The true argument asks asHandler for an asynchronous handler.
            return new HandlerContext(HandlerDispatcherKt.asHandler(mainLooper, true), null);
        }
        throw new IllegalStateException("The main looper is not available".toString());
    }

    @Override
    public int getLoadPriority() {
        // This is half of Integer.MAX_VALUE.
        return 1073741823;
    }

    @Override
    public String hintOnError() {
        return "For tests Dispatchers.setMain from kotlinx-coroutines-test module can be used";
    }
}
