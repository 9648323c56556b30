/*
 * Sends calls on MainActivity's three channels through send and checks UpiChannelHandler's replies
 * and the activities it starts. Robolectric's package-manager shadow provides the installed apps,
 * the install grant and the queue of started intents. launch builds a fresh activity for each test
 * after clearing FileProvider's path cache and revoking the install grant, because both outlive a
 * test. The APK tests read target/tiny.apk, whose package, version and code one test asserts.
 */
package upi

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import com.kuberkhazana.app.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.io.File

/**
 * Sends method on "<packageName>/<channel>" through the messenger that MainActivity registered its
 * channels on, as the Dart side would. The reply is the success value, "error:<code>" or
 * "notImplemented".
 */
fun send(activity: MainActivity, channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
    // send returns right after messenger.send. Only an answer given synchronously is seen, and a
    // later one is lost.
    var reply: Any? = null
    // flutterEngine is set in onCreate. The activity must therefore be created before any send, or
    // !! throws.
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    messenger.send(
        "${activity.packageName}/$channel",
        MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            // Only the code is kept. The message and the details are dropped.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error:$errorCode"
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        },
    )
    return reply
}

@RunWith(RobolectricTestRunner::class)
class UpiChannelHandlerTest {
    /**
     * Set in launch before each test.
     */
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // FileProvider caches its paths per authority, and each test has another cache dir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // setup() runs onCreate, which makes the engine and registers the three channels through
        // configureFlutterEngine.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The grant outlives a test in Robolectric.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
    }

    /**
     * The "path" key is always sent. It maps to null when no path is given.
     */
    private fun update(method: String, path: String? = null) = send(activity, "app_update", method, mapOf("path" to path))

    /**
     * Each call takes the oldest started intent that has not been taken yet, so calls return the
     * intents in the order they started.
     */
    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    /**
     * The file is written into the handler's download dir, which is cacheDir/app_updates.
     */
    private fun downloadFile(name: String, bytes: ByteArray): File =
        File(update("getDownloadDir") as String, name).apply { writeBytes(bytes) }

    @Test
    fun installedUpiAppsPutKnownAppsFirstUnderTheirNames() {
        // Three packages each get an activity that answers ACTION_VIEW for the upi scheme: one
        // known package and two others.
        val pm = shadowOf(activity.packageManager)
        for (pkg in listOf("com.example.wallet", "com.phonepe.app", "com.example.bank")) {
            val component = ComponentName(pkg, "$pkg.Pay")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi") })
        }
        // Installed, but answers no upi:// intent.
        pm.installPackage(PackageInfo().apply { packageName = "com.google.android.apps.nbu.paisa.user" })

        // The package manager's own order for the two unknown packages. The expected list uses
        // this order rather than assuming one.
        val found = activity.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), 0)
            .map { it.activityInfo.packageName }.filter { it.startsWith("com.example") }

        @Suppress("UNCHECKED_CAST")
        val apps = send(activity, "upi", "getInstalledUpiApps") as List<Map<String, String>>
        // Known apps come first, Google Pay then PhonePe, with Google Pay listed even though it
        // answers no upi intent. The unknown packages follow in the query's order.
        assertEquals(
            listOf("com.google.android.apps.nbu.paisa.user", "com.phonepe.app") + found,
            apps.map { it["packageName"] },
        )
        // Confirms that both unknown packages were matched, so the list comparison above covers
        // them.
        assertEquals(2, found.size)
        // Known apps are named from knownUpiApps.
        assertEquals(listOf("Google Pay", "PhonePe"), apps.take(2).map { it["name"] })
    }

    @Test
    fun shareStartsAChooserAroundThePlainText() {
        // share replies true and starts a chooser around a SEND intent.
        assertEquals(true, send(activity, "share", "share", mapOf("text" to "hello")))
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT))

        // With no arguments, the text sent is the empty string rather than absent.
        send(activity, "share", "share")
        @Suppress("DEPRECATION")
        assertEquals("", nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun appVersionIsTheManifestsWithALongCode() {
        // versionCode comes back as a Long. An Int 1 would make the maps unequal.
        assertEquals(mapOf("versionName" to "1.0", "versionCode" to 1L), update("getAppVersion"))
    }

    @Test
    fun apkVersionReadsTheArchive() {
        // A relative path, resolved against the working directory.
        val apk = File("target/tiny.apk")
        assertEquals(
            mapOf("ok" to true, "packageName" to "com.example.tiny", "versionName" to "2.3.4", "versionCode" to 7L, "sizeBytes" to apk.length()),
            update("getApkVersion", apk.absolutePath),
        )
    }

    @Test
    fun apkVersionErrors() {
        // A null path is answered with an error reply, not a result map.
        assertEquals("error:INVALID_PATH", update("getApkVersion"))
        val notFound = mapOf("ok" to false, "error" to "File not found")
        // A missing file and an empty file both give a success map with ok false.
        assertEquals(notFound, update("getApkVersion", File(activity.cacheDir, "missing.apk").path))
        assertEquals(notFound, update("getApkVersion", downloadFile("empty.apk", ByteArray(0)).path))
        // Content that is not a zip archive gives a different message.
        assertEquals(
            mapOf("ok" to false, "error" to "Not a valid APK"),
            update("getApkVersion", downloadFile("text.apk", "not a zip".toByteArray()).path),
        )
    }

    @Test
    fun installApkSharesTheFileWithTheInstallerOnceGranted() {
        // The APK is copied into the download dir, the directory its content URI maps to in the
        // assertion below.
        val apk = downloadFile("update.apk", File("target/tiny.apk").readBytes())
        // Without the grant, installApk replies false and opens the grant's settings page.
        assertEquals(false, update("installApk", apk.path))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, update("installApk", apk.path))
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The authority is the package name plus ".fileprovider", and the path keeps the
        // app_updates directory.
        assertEquals("content://com.kuberkhazana.app.fileprovider/app_updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The read grant lets the installer open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installApkErrors() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("error:INVALID_PATH", update("installApk"))
        // Unlike getApkVersion, installApk reports a missing file as an error code.
        assertEquals("error:FILE_NOT_FOUND", update("installApk", File(activity.cacheDir, "missing.apk").path))
        val outside = File(activity.filesDir, "other.apk").apply { writeBytes(ByteArray(1)) }
        // A file outside the download dir gives INSTALL_FAILED.
        assertEquals("error:INSTALL_FAILED", update("installApk", outside.path))
    }

    @Test
    fun installPermissionFollowsTheGrantAndOpensSettings() {
        // canInstallPackages reports the grant as it currently stands.
        assertEquals(false, update("canInstallPackages"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, update("canInstallPackages"))
        // openInstallPermissionSettings replies true and starts settings with a package URI naming
        // this app.
        assertEquals(true, update("openInstallPermissionSettings"))
        val settings = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.kuberkhazana.app", settings.dataString)
    }

    @Test
    fun downloadDirIsCreatedInTheCache() {
        // getDownloadDir replies with the absolute path and creates the directory.
        val dir = File(update("getDownloadDir") as String)
        assertEquals(File(activity.cacheDir, "app_updates").absolutePath, dir.path)
        assertTrue(dir.isDirectory)
    }

    @Test
    fun eachModeAnswersOnlyItsOwnMethods() {
        // Each handler answers only its own mode's methods. Any other method gets the same
        // notImplemented reply as a channel with no handler.
        assertEquals("notImplemented", send(activity, "upi", "share"))
        assertEquals("notImplemented", send(activity, "share", "getAppVersion"))
        assertEquals("notImplemented", update("getInstalledUpiApps"))
    }
}
