// Stand-in for a shrunk library class (obfuscated name kept), written from its callers: the
// continuation that callSuspendBlock hands a block whose completion has a context.
package h1

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class c_2(completion: Continuation<Any?>, context: CoroutineContext) : i1.c_2(completion, context)
