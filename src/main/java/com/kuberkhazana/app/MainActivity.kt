package com.kuberkhazana.app

import upi.UpiChannelHandler

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's Flutter activity. It registers one channel per UpiChannelHandler mode: upi (0), share
 * (1) and app_update (2).
 */
class MainActivity : FlutterActivity() {
    // Package name to display name. The names are the ones UpiChannelHandler's preferredOrder
    // sorts by.
    val knownUpiApps = mapOf(
        "com.google.android.apps.nbu.paisa.user" to "Google Pay",
        "com.phonepe.app" to "PhonePe",
        "net.one97.paytm" to "Paytm",
        "in.org.npci.upiapp" to "BHIM",
        "com.whatsapp" to "WhatsApp Pay",
    )

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "$packageName/upi").setMethodCallHandler(UpiChannelHandler(this, 0))
        MethodChannel(messenger, "$packageName/share").setMethodCallHandler(UpiChannelHandler(this, 1))
        MethodChannel(messenger, "$packageName/app_update").setMethodCallHandler(UpiChannelHandler(this, 2))
    }

    // From O, installs need the user's per-app grant, given on this settings page.
    fun requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
        }
    }
}
