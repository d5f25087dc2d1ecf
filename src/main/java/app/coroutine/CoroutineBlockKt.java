package app.coroutine;

import b4.e0_2;

import h3.m_2;
import h3.n_2;

import j3.d_2;

import l3.g_2;

import r3.p_2;

public abstract class CoroutineBlockKt {
   /**
    * Runs block once with receiver. Anything it throws goes to the completion as a failure instead
    * of propagating.
    */
   public static final void runBlockCoroutine(p_2 block, Object receiver, d_2 completion) {
      d_2 probeCompletion = g_2.a(completion);
      Object result;
      try {
         j3.g_2 context = completion.d();
         Object recState = e0_2.c(context, (Object)null);

         try {
            result = ((p_2)s3.p_2.a(block, 2)).g(receiver, probeCompletion);
         } finally {
            // Runs in finally so that recState is handed back even when block throws.
            e0_2.a(context, recState);
         }
      } catch (Throwable e) {
         m_2.a_2 companion = m_2.l;
         probeCompletion.k(m_2.a(n_2.a(e)));
         return;
      }

      // If the result equals k3.b_2.c(), completion is not resumed here. Any other result resumes
      // it at once.
      if (result != k3.b_2.c()) {
         probeCompletion.k(m_2.a(result));
      }
   }

}
