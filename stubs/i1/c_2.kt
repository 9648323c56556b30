// Stand-in for a shrunk library class (obfuscated name kept), written from its callers: a
// continuation with a context, which hands its outcome on to completion and gives its
// intercepted form.
package i1

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

open class c_2(
    private val completion: Continuation<Any?>,
    override val context: CoroutineContext,
) : Continuation<Any?> {
    private var intercepted: Continuation<Any?>? = null

    // The context's interceptor is asked once; without one this continuation is its own.
    fun intercepted(): Continuation<Any?> =
        intercepted ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this).also { intercepted = it }

    override fun resumeWith(result: Result<Any?>) {
        completion.resumeWith(result)
    }
}
