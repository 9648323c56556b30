/*
 * Answers Flutter method-channel calls, and the mode fixed at construction decides which methods
 * exist. Mode 0 reports installed UPI payment apps, mode 1 opens a text share sheet, and any other
 * mode serves app and APK version queries, APK installation, install-permission checks and a
 * download directory. Each answer goes through the given MethodChannel.Result, and names a branch
 * does not handle get notImplemented. The activity supplies the package manager, the known-app
 * table, activity starts and the install-permission request.
 */
package upi

import compat.PackageFlags

import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.kuberkhazana.app.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * One instance serves one mode, so each channel needs its own handler even when they share the
 * activity.
 */
class UpiChannelHandler(
    val activity: MainActivity,
    val mode: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> if (call.method == "getInstalledUpiApps") {
                val knownApps = activity.knownUpiApps
                val packageManager = activity.packageManager
                val apps = ArrayList<Map<String, String>>()
                val seen = LinkedHashSet<String>()
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("upi://pay")
                }
                // From TIRAMISU the query uses the flags from PackageFlags.resolveInfoFlags().
                // Earlier versions pass 0.
                val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.queryIntentActivities(intent, PackageFlags.resolveInfoFlags())
                } else {
                    packageManager.queryIntentActivities(intent, 0)
                }
                for (info in resolved) {
                    val packageName = info.activityInfo.packageName
                    if (seen.add(packageName)) {
                        val name = knownApps[packageName] ?: info.loadLabel(packageManager).toString()
                        apps.add(mapOf("name" to name, "packageName" to packageName))
                    }
                }
                // Known apps that did not answer the upi:// intent still count when installed.
                for ((packageName, name) in knownApps) {
                    // The package is marked seen before the lookup, so a failed lookup is not
                    // tried again. Any exception, including the not-found case, just leaves the
                    // app out.
                    if (seen.add(packageName)) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                PackageFlags.getPackageInfo(packageManager, packageName, PackageFlags.packageInfoFlags())
                            } else {
                                packageManager.getPackageInfo(packageName, 0)
                            }
                            apps.add(mapOf("name" to name, "packageName" to packageName))
                        } catch (e: Exception) {
                            // Not installed.
                        }
                    }
                }
                // Names in this list sort by their index, and every other name gets the list's
                // size, so it goes last. sortWith is stable, so unlisted apps keep their discovery
                // order. Example: an unlisted app, then the second listed name, then the first
                // listed name, sort to first, second, unlisted.
                val preferredOrder = listOf("Google Pay", "PhonePe", "Paytm", "BHIM", "WhatsApp Pay")
                apps.sortWith(
                    compareBy<Map<String, String>> { app ->
                        val index = preferredOrder.indexOf(app["name"])
                        if (index >= 0) index else preferredOrder.size
                    },
                )
                result.success(apps)
            } else {
                result.notImplemented()
            }

            1 -> if (call.method == "share") {
                // A missing text argument shares an empty string. Success is reported once the
                // chooser starts, whatever the user then picks.
                val text = call.argument<String>("text") ?: ""
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(Intent.createChooser(intent, "Share via"))
                result.success(true)
            } else {
                result.notImplemented()
            }

            else -> when (call.method) {
                "getAppVersion" -> {
                    val pkg = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    // longVersionCode is read from P. Earlier versions widen the int versionCode,
                    // so Flutter always gets a long, and a null versionName becomes "1.0.0".
                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pkg.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        pkg.versionCode.toLong()
                    }
                    result.success(
                        mapOf(
                            "versionName" to (pkg.versionName ?: "1.0.0"),
                            "versionCode" to versionCode,
                        ),
                    )
                }

                "getApkVersion" -> {
                    // Only a missing path is a channel error. A missing or empty file, an
                    // unparseable archive or a thrown exception all succeed with ok false and an
                    // error text, so callers must check ok.
                    val path = call.argument<String>("path")
                    if (path.isNullOrEmpty()) {
                        result.error("INVALID_PATH", "APK path missing", null)
                        return
                    }
                    val file = File(path)
                    if (!file.exists() || file.length() <= 0) {
                        result.success(mapOf("ok" to false, "error" to "File not found"))
                        return
                    }
                    val info = try {
                        val pm = activity.packageManager
                        val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            pm.getPackageArchiveInfo(path, PackageFlags.packageInfoFlags())
                        } else {
                            pm.getPackageArchiveInfo(path, 0)
                        }
                        if (pkg == null) {
                            mapOf("ok" to false, "error" to "Not a valid APK")
                        } else {
                            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                pkg.longVersionCode
                            } else {
                                @Suppress("DEPRECATION")
                                pkg.versionCode.toLong()
                            }
                            mapOf(
                                "ok" to true,
                                "packageName" to pkg.packageName,
                                "versionName" to (pkg.versionName ?: ""),
                                "versionCode" to versionCode,
                                "sizeBytes" to file.length(),
                            )
                        }
                    } catch (e: Exception) {
                        mapOf("ok" to false, "error" to (e.message ?: "Failed to read APK"))
                    }
                    result.success(info)
                }

                "installApk" -> {
                    // On O and later, without install permission the permission request opens and
                    // false is returned, so the caller has to call again once permission is
                    // granted.
                    val path = call.argument<String>("path")
                    if (path.isNullOrEmpty()) {
                        result.error("INVALID_PATH", "APK path missing", null)
                        return
                    }
                    val file = File(path)
                    if (!file.exists()) {
                        result.error("FILE_NOT_FOUND", "APK file not found: $path", null)
                        return
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !activity.packageManager.canRequestPackageInstalls()
                    ) {
                        activity.requestInstallPermission()
                        result.success(false)
                        return
                    }
                    try {
                        // The authority must match a FileProvider declared for the package, and
                        // the file must lie under its configured paths. Otherwise the call throws,
                        // which is reported as INSTALL_FAILED.
                        val uri = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            file,
                        )
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // The read grant lets the installer open the content URI. A true
                            // result means only that the installer activity started.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_FAILED", e.message, null)
                    }
                }

                "canInstallPackages" -> {
                    // Below O the answer is always true, since no per-app install check is made on
                    // those versions.
                    val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.packageManager.canRequestPackageInstalls()
                    } else {
                        true
                    }
                    result.success(ok)
                }

                "openInstallPermissionSettings" -> {
                    // Reports true as soon as the request is made, whether or not the user grants
                    // it.
                    activity.requestInstallPermission()
                    result.success(true)
                }

                "getDownloadDir" -> {
                    // Creates the app_updates folder under the cache directory on first use and
                    // returns its absolute path, and later calls get the same folder.
                    val dir = File(activity.cacheDir, "app_updates")
                    if (!dir.exists()) dir.mkdirs()
                    result.success(dir.absolutePath)
                }

                else -> result.notImplemented()
            }
        }
    }
}
