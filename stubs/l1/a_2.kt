// Stand-in for a shrunk library class (obfuscated name kept), written from its callers: the
// Android SDK level, read by reflection, null where there is none (a plain JVM).
package l1

object a_2 {
    @JvmField
    val a: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
    } catch (e: ReflectiveOperationException) {
        null
    }
}
