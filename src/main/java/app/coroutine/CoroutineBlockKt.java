package app.coroutine;

import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;

public abstract class CoroutineBlockKt {
   /**
    * Runs block once with receiver. Anything it throws goes to the completion as a failure instead
    * of propagating.
    */
   public static final void runBlockCoroutine(Function2 block, Object receiver, Continuation completion) {
      Continuation probeCompletion = DebugProbesKt.probeCoroutineCreated(completion);
      Object result;
      try {
         CoroutineContext context = completion.getContext();
         Object recState = ThreadContextKt.updateThreadContext(context, (Object)null);

         try {
            result = ((Function2)TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probeCompletion);
         } finally {
            // Runs in finally so that recState is handed back even when block throws.
            ThreadContextKt.restoreThreadContext(context, recState);
         }
      } catch (Throwable e) {
         Result.Companion companion = Result.Companion;
         // Result's constructor is the identity on the JVM (and not callable from Java by its name).
         probeCompletion.resumeWith(ResultKt.createFailure(e));
         return;
      }

      // If the result equals COROUTINE_SUSPENDED, completion is not resumed here. Any other result
      // resumes it at once.
      if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         probeCompletion.resumeWith(result);
      }
   }

}
