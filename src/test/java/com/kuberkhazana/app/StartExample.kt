package com.kuberkhazana.app

import upi.send

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command, kept out of the test run: launches MainActivity and prints a reply from each channel. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("upi getInstalledUpiApps -> " + send(activity, "upi", "getInstalledUpiApps"))
        println("share share -> " + send(activity, "share", "share", mapOf("text" to "Hello")))
        println("app_update getAppVersion -> " + send(activity, "app_update", "getAppVersion"))
        println("app_update getDownloadDir -> " + send(activity, "app_update", "getDownloadDir"))
    }
}
