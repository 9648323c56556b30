package compat

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/** PackageManager's flag objects, which from Tiramisu replace the plain int flags. */
object PackageFlags {
    @JvmStatic
    fun resolveInfoFlags(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(0)

    @JvmStatic
    fun packageInfoFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)

    // Throws NameNotFoundException when the package is not installed.
    @JvmStatic
    fun getPackageInfo(pm: PackageManager, packageName: String, flags: PackageManager.PackageInfoFlags): PackageInfo =
        pm.getPackageInfo(packageName, flags)
}
