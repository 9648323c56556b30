// Stand-in for a shrunk library class (obfuscated name kept), written from its callers: the
// continuation that callSuspendBlock hands a block whose completion has EmptyCoroutineContext.
package h1

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class b_2(private val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        completion.resumeWith(result)
    }
}
