/*
 * Checks the activity's lifecycle around the engine. Start is expected to copy files, make the
 * status bar transparent, register one network callback and allow a sign-in. A start failure must
 * surface as an error event with code 101, and a deep link must be held until login and then
 * delivered once. Resume, pause and destroy are checked for how they drive text-to-speech, the
 * tracked network state and a broadcast. Robolectric shadows stand in for the system services, so
 * the tests read the state those shadows recorded.
 */
package com.jaltatix.linlinju

import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

class StartTest : AppTest() {
    @Test
    fun startCopiesAssetsStartsTheEngineAndRegistersChannels() {
        val app = start()
        val activity = app.activity
        // The app's assets are expected in its external files folder, with README.txt among them.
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
        // Replacing the external folder with a plain file leaves no folder, so stop must still
        // reply code 0 and also push one PLUGIN_ERROR_CALLBACK event whose JSON message carries
        // code 101.
        val folder = app.activity.getExternalFilesDir(null)!!
        folder.deleteRecursively()
        folder.writeText("not a folder")
        assertEquals(mapOf("code" to 0), app.call("stop"))
        val error = app.events.single { it["funName"] == "PLUGIN_ERROR_CALLBACK" }
        assertEquals(101, JSONObject(error["message"] as String).getInt("code"))
    }

    @Test
    fun deepLinkReachesDartOnceAndIsHeldUntilLogin() {
        val app = start(Intent(Intent.ACTION_VIEW, Uri.parse("linlinju://x/page?id=1")))
        app.listen()
        // A pause and resume before login must not send the link yet.
        app.controller.pause().resume()
        assertTrue(app.events.isEmpty())
        assertOk(app.signIn())
        assertEquals(listOf(mapOf("event" to "toPage", "path" to "/page", "query" to "id=1")), app.events)
        // A second link arrives through newIntent and must reach Dart after the next resume; a URI
        // with no query gives a null query.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("linlinju://x/chat")))
        app.controller.pause().resume()
        assertEquals(listOf(mapOf("event" to "toPage", "path" to "/chat", "query" to null)), app.events.drop(1))
    }

    @Test
    fun resumeReadiesTheDevicePauseBroadcastsTheMicAndDestroyReleases() {
        val application = RuntimeEnvironment.getApplication()
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        // Wi-Fi capabilities are set before start, so the first network state read must be WIFI.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        val app = start()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertTrue(tts != null && !shadowOf(tts).isShutdown)
        assertEquals(CYUtils.WIFI, CYUtils.netWorkState)
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The captured callback is fed cellular capabilities and then a lost network, moving the
        // state to MOBILE and then NONE.
        callback.onCapabilitiesChanged(connectivity.activeNetwork!!, cellular)
        assertEquals(CYUtils.MOBILE, CYUtils.netWorkState)
        callback.onLost(connectivity.activeNetwork!!)
        assertEquals(CYUtils.NONE, CYUtils.netWorkState)

        app.controller.pause()
        // Pausing must broadcast the remote view state with mic position -1.
        val state = shadowOf(application).broadcastIntents.single { it.action == CyStateCenter.ACTION_REMOTE_VIEW_STATE }
        assertEquals(-1, state.getIntExtra("voice_call_btn_mic_pos", 0))
        app.controller.stop().destroy()
        assertTrue(shadowOf(tts).isShutdown)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }
}
