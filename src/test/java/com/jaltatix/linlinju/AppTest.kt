/*
 * Base class and helpers for the Robolectric tests. start builds MainActivity through its full
 * lifecycle and records it, so the teardown destroys every activity a test left running. App sends
 * method calls into the Flutter engine's dartExecutor the way Dart would, collects the replies,
 * and records events arriving on the notify channel. Because replies come back through the main
 * looper, every wait idles that looper until a condition holds or five seconds pass.
 */
package com.jaltatix.linlinju

import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.atomic.AtomicLong

/** Starts MainActivity as Android does and plays the Dart side through the Flutter stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every app that start created, including several per test, so none outlives its test.
     */
    private val apps = mutableListOf<App>()

    /**
     * setup() runs create, start, postCreate, resume and visible, so MainActivity is fully running
     * before any call.
     */
    fun start(intent: Intent? = null): App =
        App(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also { apps.add(it) }

    /** A started app that listens on the notify channel and has signed in as a new user. */
    fun signedIn(): App = start().apply { listen(); assertOk(signIn()) }

    @After
    fun closeApps() {
        // Activities a test already destroyed are skipped, because driving them through pause
        // again would fail.
        for (app in apps) if (!app.activity.isDestroyed) app.controller.pause().stop().destroy()
    }
}

class App(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val events = mutableListOf<Map<*, *>>()
    /**
     * Each App gets a fresh phone number from the shared counter, so accounts never collide across
     * apps or tests in one run.
     */
    val phone = "1380000" + phones.incrementAndGet()
    var userId = 0L
    /**
     * A getter rather than a stored field, so it always reads the engine of the controller's
     * current activity.
     */
    private val dart get() = activity.flutterEngine.dartExecutor

    /**
     * Every message on the notify channel is stored as a map in arrival order; tests read events
     * by name or by position from the end.
     */
    fun listen() = dart.listen(NOTIFY) { events.add(it as Map<*, *>) }

    /** Calls a method as Dart does and waits for its reply. */
    fun call(method: String, vararg args: Pair<String, Any?>, channel: String = CHANNEL): Any? {
        // The reply list fills only when the main looper runs the engine's callback, so the wait
        // has to idle the looper.
        val replies = replies(method, args, channel)
        waitUntil { replies.isNotEmpty() }
        // single also fails the test if the engine answers one call more than once.
        return replies.single()
    }

    fun ask(method: String, vararg args: Pair<String, Any?>): Map<*, *> = call(method, *args) as Map<*, *>

    /** Calls a method, lets the engine and the main looper run, and says whether no reply came. */
    fun noReply(method: String, vararg args: Pair<String, Any?>): Boolean {
        val replies = replies(method, args, CHANNEL)
        // Gives about 100 ms of looper idling, which is 20 rounds of 5 ms, for a reply to appear
        // before concluding that none came.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return replies.isEmpty()
    }

    private fun replies(method: String, args: Array<out Pair<String, Any?>>, channel: String): List<Any?> {
        val replies = mutableListOf<Any?>()
        // Arguments become a map keyed by the pair names, the shape Dart sends; the callback
        // records the raw reply.
        dart.invokeMethod(channel, method, mapOf(*args)) { replies.add(it) }
        return replies
    }

    /** Creates a group of this user's with the others added; its id as the methods take it. */
    fun groupWith(vararg others: App): String {
        // The id is turned into a String because the methods take numbers as text; each other app
        // is then added directly and must succeed.
        val groupId = "${ask("createGroup", "name" to "club", "label" to "1", "extra" to "{}")["groupId"]}"
        for (other in others) assertOk(ask("groupAddDirect", "groupId" to groupId, "userId" to "${other.userId}"))
        return groupId
    }

    /** Waits for the first event of that name. */
    fun event(name: String): Map<*, *> {
        waitUntil { events.any { it["event"] == name } }
        return events.first { it["event"] == name }
    }

    fun signIn(pwd: String = "secret"): Map<*, *> {
        call("setServiceAddr", "ip" to "localhost", "port" to "9000")
        call("setAccountAndPwd", "account" to phone, "pwd" to pwd)
        val reply = ask("login")
        // userId is read only after a successful login, from the JSON string in getUserData's
        // "data"; otherwise it stays 0.
        if (code(reply) == 0) userId = JSONObject(ask("getUserData")["data"] as String).getLong("userId")
        return reply
    }

    companion object {
        /**
         * The seed comes from the clock modulo 100000, times 1000, so separate runs start from
         * different numbers and up to 999 phones per run never overlap.
         */
        private val phones = AtomicLong(System.nanoTime() % 100000 * 1000)
    }
}

const val CHANNEL = "com.jaltatix.chat"
const val NOTIFY = "com.jaltatix.chat/notify"

/**
 * Every reply whose code is read this way must be a map with a numeric "code"; any other shape
 * fails with a cast error.
 */
fun code(reply: Any?): Int = ((reply as Map<*, *>)["code"] as Number).toInt()

/**
 * The whole reply is the assertion message, so a failure shows what the engine returned.
 */
fun assertOk(reply: Any?) = org.junit.Assert.assertEquals(reply.toString(), 0, code(reply))

/** Runs the main looper until cond holds: the engine answers on its own thread through runOnUiThread. */
fun waitUntil(cond: () -> Boolean) {
    // A five-second limit; past it, check throws "timed out" rather than hanging the test.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}
