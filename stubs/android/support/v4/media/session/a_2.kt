// Stand-in for a shrunk library class (obfuscated name kept), written from its callers: the temp
// file helpers that createFromResourceFile uses.
package android.support.v4.media.session

import android.content.Context
import android.content.res.Resources

import java.io.File
import java.io.IOException

object a_2 {
    /** A new, empty, uniquely named file in the context's cache dir, or null when none can be made. */
    @JvmStatic
    fun m(context: Context?): File? {
        val dir = context?.cacheDir ?: return null
        return try {
            File.createTempFile(".font", null, dir)
        } catch (e: IOException) {
            null
        }
    }

    /** Copies the resource's raw bytes into file: true on success, false when it can't write. */
    @JvmStatic
    fun d(file: File, resources: Resources?, resId: Int): Boolean {
        val input = resources?.openRawResource(resId) ?: return false
        return try {
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            true
        } catch (e: IOException) {
            false
        }
    }
}
