// Stand-in for a shrunk library class (obfuscated name kept), written from its callers:
// Throwable's addSuppressed(Throwable), found by reflection, null where it is absent.
package k1

import java.lang.reflect.Method

object a_2 {
    @JvmField
    val a: Method? = try {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    } catch (e: NoSuchMethodException) {
        null
    }
}
