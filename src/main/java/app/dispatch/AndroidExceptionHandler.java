/*
 * Forwards coroutine exceptions to the platform's uncaught-exception pre-handler, but only on API
 * levels 26 and 27; on any other level handleException does nothing. findPreHandler looks up
 * Thread.getUncaughtExceptionPreHandler by reflection and caches the result in _preHandler, so
 * later calls skip the reflection. handleException calls that static method, and if it returns an
 * UncaughtExceptionHandler, passes it the exception along with the current thread.
 */
package app.dispatch;

import android.os.Build;

import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class AndroidExceptionHandler extends kotlin.coroutines.AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds this object until the lookup has run, then the found method or null.
    private volatile Object _preHandler;

    public AndroidExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
        // Storing the object itself marks the lookup as not yet done, because a finished lookup
        // can store null.
        this._preHandler = this;
    }

    private Method findPreHandler() {
        Method method;
        Object obj = this._preHandler;
        // Once a lookup has run, this returns the cached value, which may be null if the method
        // was missing or unusable.
        if (obj != this) {
            return (Method) obj;
        }
        try {
            method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            boolean isPublicStatic = false;
            // The method must be public and static, because it is later invoked with a null
            // receiver.
            if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
                isPublicStatic = true;
            }
            if (!isPublicStatic) {
                method = null;
            }
        } catch (Throwable unused) {
            // Any lookup failure, such as a missing method, caches null, so the lookup is not
            // retried.
            method = null;
        }
        this._preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        Method preHandler;
        Object invoke;
        // The interface method declares no checked exceptions: a failed invoke leaves as unchecked.
        try {
            // The conditions short-circuit: the SDK range is checked first, so the reflection
            // lookup only runs on 26 and 27, and the instanceof test guards the cast.
            if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28 && (preHandler = findPreHandler()) != null && (invoke = preHandler.invoke((Object) null, new Object[0])) != null && (invoke instanceof Thread.UncaughtExceptionHandler)) {
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) invoke;
                Thread currentThread = Thread.currentThread();
                uncaughtExceptionHandler.uncaughtException(currentThread, exception);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
