/*
 * Runs MainActivity under Robolectric and plays the Dart side by hand: it prints every event on
 * the notify channel, then calls a fixed sequence of methods on the method channel, one after
 * another, printing each reply.
 */
package com.jaltatix.linlinju

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: MainActivity under Robolectric, with this class doing the Dart side's part
 * (README: "Start the app"). Not a test: Surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        dart.listen("com.jaltatix.chat/notify") { println("event: $it") }

        fun call(method: String, vararg args: Pair<String, Any?>): Any? {
            var reply: Any? = null
            var replied = false
            // The reply callback sets replied, and the next call starts only after that.
            dart.invokeMethod("com.jaltatix.chat", method, mapOf(*args)) { reply = it; replied = true }
            waitUntil { replied }
            println("$method -> $reply")
            return reply
        }

        call("setServiceAddr", "ip" to "localhost", "port" to "9000")
        call("setAccountAndPwd", "account" to "13800000001", "pwd" to "secret")
        call("login")
        call("getUserData")
        // The createGroup reply is read as a map so that its groupId can be passed on to
        // getGroupData.
        val group = call("createGroup", "name" to "Neighbours", "label" to "1", "extra" to "{}") as Map<*, *>
        call("getGroupData", "groupId" to "${group["groupId"]}")
    }
}
