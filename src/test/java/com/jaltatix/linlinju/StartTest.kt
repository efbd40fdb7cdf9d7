package com.jaltatix.linlinju

import android.graphics.Color
import android.net.ConnectivityManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class StartTest : AppTest() {
    @Test
    fun startCopiesAssetsStartsTheEngineAndRegistersChannels() {
        val app = start()
        val activity = app.activity
        assertTrue(File(activity.getExternalFilesDir(null), "README.txt").isFile)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        app.listen()
        assertOk(app.signIn())
    }

    @Test
    fun engineThatFailsToStartPushesCode101() {
        val app = start()
        app.listen()
        val folder = app.activity.getExternalFilesDir(null)!!
        folder.deleteRecursively()
        folder.writeText("not a folder")
        assertEquals(mapOf("code" to 0), app.call("stop"))
        val error = app.events.single { it["funName"] == "PLUGIN_ERROR_CALLBACK" }
        assertEquals(101, JSONObject(error["message"] as String).getInt("code"))
    }
}
