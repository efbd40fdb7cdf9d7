/*
 * Exercises the device-facing methods on the main channel. Each test sets brand, location, package
 * or power state through Robolectric shadows, calls the method the way Dart does, and then checks
 * the reply together with the intent the activity started, read back with nextStartedActivity. The
 * white-list test starts one app per brand because the brand is read from Build at call time and
 * is set with ShadowBuild before each start.
 */
package com.jaltatix.linlinju

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

/** The device methods on com.jaltatix.chat, and backDesktop on android/back/desktop. */
class DeviceTest : AppTest() {
    /**
     * Each read removes the intent from the shadow's queue, so each check sees only the activity
     * started since the last read.
     */
    private fun nextStarted(app: App): Intent = shadowOf(app.activity).nextStartedActivity

    @Test
    fun deviceMethodsAnswerFromTheDeviceAndOpenTheirScreens() {
        // The brand is given in mixed case, so the expected "xiaomi" shows that the lower-casing
        // took place.
        ShadowBuild.setBrand("Xiaomi")
        val app = start()
        val activity = app.activity
        assertEquals("xiaomi", app.call("getDeviceBrand"))
        // updateBadge sends no reply at all; its only visible effect is the one notification
        // checked next.
        assertTrue(app.noReply("updateBadge", "num" to "3"))
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.size)

        val location = shadowOf(activity.getSystemService(LocationManager::class.java))
        // Both providers are turned off first, because isGPSOpen is true when either one is on.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(false, app.call("isGPSOpen"))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(true, app.call("isGPSOpen"))

        // playRing answers 0 without waiting for the sound to finish.
        assertEquals(0, app.call("playRing"))
        // mapType "0", "1" and "2" each open a URI whose scheme belongs to a different map app,
        // and each call replies 0.
        for ((mapType, scheme) in listOf("0" to "baidumap", "1" to "androidamap", "2" to "qqmap")) {
            assertEquals(0, app.call("planRoute", "lat" to "1.5", "lng" to "2.5", "name" to "Home", "mapType" to mapType))
            assertEquals(scheme, nextStarted(app).data!!.scheme)
        }

        val file = File(activity.cacheDir, "doc.pdf").apply { writeText("pdf!") }
        // openFile replies null, unlike the other methods here, which reply 0.
        assertNull(app.call("openFile", "filePath" to file.path))
        val view = nextStarted(app)
        // The file is shared through a content URI from the "fileprovider" authority, with its
        // type taken from the .pdf extension.
        assertEquals(listOf(Intent.ACTION_VIEW, "content", "fileprovider", "application/pdf"),
            listOf(view.action, view.data!!.scheme, view.data!!.authority, view.type))
        // Reading the content back through the resolver proves the URI points at the file that was
        // written.
        assertEquals("pdf!", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        assertEquals(0, app.call("openAppDetailSetting"))
        // The app's own package appears in a package: URI for the details screen, and as an extra
        // for the notification settings screen.
        assertEquals("package:com.jaltatix.linlinju", nextStarted(app).dataString)
        assertEquals(0, app.call("openNotificationSettings"))
        assertEquals("com.jaltatix.linlinju", nextStarted(app).getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // No map app is installed yet, so every flag is false; installing only com.tencent.map
        // then makes only "tmap" true.
        assertEquals(mapOf("bmap" to false, "amap" to false, "tmap" to false), app.call("getMapAvailable"))
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.map" })
        assertEquals(mapOf("bmap" to false, "amap" to false, "tmap" to true), app.call("getMapAvailable"))

        // While the app is not exempt, the reply is false and the settings request is opened.
        assertEquals(false, app.call("requestIgnoringBatteryOptimizations"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted(app).action)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals(true, app.call("requestIgnoringBatteryOptimizations"))
        // Once the app is exempt, the reply is true and no screen is opened.
        assertNull(shadowOf(activity).nextStartedActivity)

        // This call uses the separate "android/back/desktop" channel and moves the task to the
        // back instead of finishing it.
        assertEquals(true, app.call("backDesktop", channel = "android/back/desktop"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun openGpsIsAnsweredWhenTheSettingsScreenReturns() {
        val app = start()
        var reply: Any? = "none"
        // The reply is collected directly rather than through call, so the test can check that
        // nothing arrives before the settings screen returns.
        app.activity.flutterEngine.dartExecutor.invokeMethod(CHANNEL, "openGPS", null) { reply = it }
        val settings = nextStarted(app)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        // No reply is sent while the location settings screen is open.
        assertEquals("none", reply)
        // Any result from that screen, including a cancel, triggers the reply 0.
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(0, reply)
    }

    @Test
    fun whiteListSettingsTryEachBrandsScreensInTurn() {
        // With checkActivities on, starting an activity that the package manager does not know
        // throws, so only the screens added below can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val huawei = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity")
        // The Huawei screen is registered by component only, and both "HUAWEI" and "honor" are
        // expected to open it.
        packages.addActivityIfNotPresent(huawei)
        val oppo = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.Main")
        packages.addActivityIfNotPresent(oppo)
        // OPPO's screen is given a launcher intent filter in addition to being registered.
        packages.addIntentFilterForActivity(oppo, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // A new app is started for each brand because the brand is set globally through
        // ShadowBuild before the activity runs.
        for ((brand, screen) in listOf("HUAWEI" to huawei, "honor" to huawei, "OPPO" to oppo)) {
            ShadowBuild.setBrand(brand)
            val app = start()
            assertEquals(0, app.call("openWhiteListSettings"))
            assertEquals(screen, nextStarted(app).component)
        }
        ShadowBuild.setBrand("vivo")
        val app = start()
        // For "vivo" no matching screen is registered, and the call fails with an exception
        // instead of replying.
        assertThrows(Exception::class.java) { app.call("openWhiteListSettings") }
        ShadowBuild.setBrand("nokia")
        // An unknown brand like "nokia" still replies 0; the same app is reused because only the
        // brand changed.
        assertEquals(0, app.call("openWhiteListSettings"))
    }
}
