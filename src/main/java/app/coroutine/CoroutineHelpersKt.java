package app.coroutine;

import b4.i_2;

import h3.m_2;
import h3.n_2;
import h3.s_2;

import j3.d_2;

import r3.l_2;
import r3.p_2;

public abstract class CoroutineHelpersKt {

  // Resumes the continuation with the failure and then rethrows it.
  private static final void resumeWithException(d_2 continuation, Throwable exception) {
    m_2.a_2 companion = m_2.l;
    continuation.k(m_2.a(n_2.a(exception)));
    // sneakyThrow never returns. The throw in front of it only lets the statement type-check.
    throw sneakyThrow(exception);
  }

  /**
   * Any Throwable raised while resuming is first passed to origContinuation as a failure and then
   * rethrown to the caller.
   */
  public static final void resumeWithUnit(d_2 continuation, d_2 origContinuation) {
    try {
      d_2 intercepted = k3.b_2.b(continuation);
      m_2.a_2 companion = m_2.l;
      i_2.c(intercepted, m_2.a(s_2.a), null, 2, null);
    } catch (Throwable e) {
      resumeWithException(origContinuation, e);
    }
  }

  /**
   * Failures are handled the same way as in resumeWithUnit. The handler is passed through
   * unchanged and may be null.
   */
  public static final void startCoroutineSafely(p_2 block, Object receiver, d_2 origContinuation, l_2 handler) {
    try {
      d_2 intercepted = k3.b_2.b(k3.b_2.a(block, receiver, origContinuation));
      m_2.a_2 companion = m_2.l;
      i_2.b(intercepted, m_2.a(s_2.a), handler);
    } catch (Throwable e) {
      resumeWithException(origContinuation, e);
    }
  }

  public static void startCoroutineSafely(p_2 block, Object receiver, d_2 origContinuation, l_2 handler, int mask, Object marker) {
    l_2 actualHandler = handler;
    // If bit 4 of mask is set, the handler is dropped, so mask 5 passes null and mask 2 passes the
    // handler.
    if((mask & 4) != 0) {
      actualHandler = (l_2)null;
    }

    startCoroutineSafely(block, receiver, origContinuation, (l_2)actualHandler);
  }

  // Throws a checked Throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original Throwable is thrown as it is, whether checked or
    // not.
    throw (T) thrown;
  }

}
