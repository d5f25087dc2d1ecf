/*
 * Starts or resumes coroutines through their context's interceptor with a cancellable resume
 * carrying Unit. If any Throwable escapes while doing so, the original continuation is resumed
 * with that failure, and the Throwable is then rethrown unchanged. sneakyThrow lets checked
 * Throwables leave without being declared.
 */
package app.coroutine;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineHelpersKt {

  // Resumes the continuation with the failure and then rethrows it.
  private static final void resumeWithException(Continuation continuation, Throwable exception) {
    Result.Companion companion = Result.Companion;
    // Result's constructor is the identity on the JVM (and not callable from Java by its name).
    continuation.resumeWith(ResultKt.createFailure(exception));
    // sneakyThrow always throws, so the outer throw never runs and only tells the compiler this
    // path ends.
    throw sneakyThrow(exception);
  }

  /**
   * Failures are reported to origContinuation, not to the continuation being resumed.
   */
  public static final void resumeWithUnit(Continuation continuation, Continuation origContinuation) {
    try {
      Continuation intercepted = IntrinsicsKt.intercepted(continuation);
      Result.Companion companion = Result.Companion;
      DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
    } catch (Throwable e) {
      resumeWithException(origContinuation, e);
    }
  }

  public static final void startCoroutineSafely(Function2 block, Object receiver, Continuation origContinuation, Function1 handler) {
    try {
      // Builds the coroutine from block with receiver, completing into origContinuation, then
      // dispatches it through its interceptor.
      Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, origContinuation));
      Result.Companion companion = Result.Companion;
      DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, handler);
    } catch (Throwable e) {
      resumeWithException(origContinuation, e);
    }
  }

  public static void startCoroutineSafely(Function2 block, Object receiver, Continuation origContinuation, Function1 handler, int mask, Object marker) {
    Function1 actualHandler = handler;
    // Bit value 4 in mask means the handler was not supplied, so mask 4 passes null and mask 0
    // keeps handler.
    if((mask & 4) != 0) {
      actualHandler = (Function1)null;
    }

    startCoroutineSafely(block, receiver, origContinuation, (Function1)actualHandler);
  }

  // Throws a checked Throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so thrown leaves as is, with no wrapping.
    throw (T) thrown;
  }

}
