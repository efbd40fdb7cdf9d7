/*
 * Checks engine calls whose answers arrive as notify-channel events rather than in the method
 * reply, and server-side notifications that the activity's callbacks turn into events. The first
 * test runs a local JDK HTTP server and checks that the fetched body returns as an event. The
 * other tests call the activity's callback methods directly and compare the resulting events in
 * order.
 */
package com.jaltatix.linlinju

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

/** HTTP and generic engine calls, and the server events that no request of this app causes. */
class EngineCallsTest : AppTest() {
    @Test
    fun urlRequestAndRunNativeAnswerAsEvents() {
        // MainActivity reads the port as a Short, so the server takes a free port below 32768
        val server = (20000..32000).asSequence().mapNotNull { port ->
            try { HttpServer.create(InetSocketAddress("127.0.0.1", port), 0) } catch (e: java.io.IOException) { null }
        }.first()
        // Every path under /news is answered with 200 and a body naming the path, so the event's
        // message shows which URL was fetched.
        server.createContext("/news") { exchange ->
            val body = "page ${exchange.requestURI.path}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val app = signedIn()
            val port = server.address.port
            // The method name "urlResquest" is kept as the channel defines it. The URL carries no
            // port, because the port is passed separately, and the immediate reply holds only a
            // Short code 0.
            assertEquals(mapOf("code" to 0.toShort()), app.call("urlResquest", "cmd" to "5", "url" to "http://127.0.0.1/news",
                "port" to "$port", "param1" to "10", "param2" to "20"))
            waitUntil { app.events.isNotEmpty() }
            // param1 and param2 return as offset 10 and count 20, and cmd "5" returns as actName
            // "5" beside the HTTP status and body.
            assertEquals(mapOf("funName" to "UI_NOTIFY_HTTP_RET", "actName" to "5", "code" to 200, "offset" to 10, "count" to 20,
                "message" to "page /news"), app.events.single { it["funName"] == "UI_NOTIFY_HTTP_RET" })
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // bound.
            server.stop(0)
        }
    }

    @Test
    fun runNativeAndTheEnginesGenericCallbacksReachDart() {
        val app = signedIn()
        val message = """{"command":"ping"}"""
        // The reply to runNative is the message id, which the event later carries back as a
        // String.
        val msgId = app.call("runNative", "message" to message, "len" to "${message.length}")
        waitUntil { app.events.any { it["command"] == "ping" } }
        assertEquals(mapOf("command" to "ping", "messageId" to "$msgId", "code" to "0", "message" to message),
            app.events.single { it["command"] == "ping" })
        // Only the last three events are compared. The call with the name "Other" must produce no
        // event of its own, or it would fall between them and the list would differ.
        app.activity.onFromNative("UI_Notify_HTTP", "{}")
        app.activity.onFromNative("Other", "{}")
        // The newline in "a\nb" is removed, so the event's message is "ab".
        app.activity.UI_Notify_Function("cmd", "9", "0", "a\nb")
        app.activity.onCallback("fn", "msg")
        waitUntil { app.events.size >= 4 }
        assertEquals(listOf(mapOf("funName" to "UI_NOTIFY_HTTP_RET", "message" to "{}"),
            mapOf("command" to "cmd", "messageId" to "9", "code" to "0", "message" to "ab"),
            mapOf("funName" to "fn", "message" to "msg")), app.events.takeLast(3))
    }

    @Test
    fun serverEventsAreForwardedToDart() {
        val app = signedIn()
        val activity = app.activity
        // Seven callbacks are made, and the events must come out in the same order; the checks
        // below index back from the end of the list.
        activity.notifyForSystemNotify(100, 1L, 2, 3L, "notice")
        activity.notifySendFile("/tmp/f")
        activity.notifyModifyGroupMaxMembers(4L, 100, 1L, 7L, 300)
        activity.notifyOnMsgModifyGroupLabel(5L, 100, 1L, 7L, 9)
        activity.notifyPttUserData(0, byteArrayOf(1), 1)
        activity.notifyPttServStatusUpdate(1, 8L, 0)
        activity.notifyDropLine()
        waitUntil { app.events.size >= 7 }
        assertEquals(listOf("systemNotify", "sendFile", "modifyGroupMaxMembers", "modifyGroupLabel", "pttUserData",
            "pttServStatusUpdate", "dropLine"), app.events.takeLast(7).map { it["event"] })
        // toType keeps the Byte type and messageTime stays an Int, so the event map compares equal
        // only with these exact boxed types.
        assertEquals(mapOf("event" to "systemNotify", "messageTime" to 100, "fromUserId" to 1L, "toType" to 2.toByte(),
            "toId" to 3L, "data" to "notice"), app.events[app.events.size - 7])
        // maxMembers is read as a Short, although it was passed in as 300.
        assertEquals(300.toShort(), app.events[app.events.size - 5]["maxMembers"])
        assertEquals(9, app.events[app.events.size - 4]["label"])
        assertEquals(8L, app.events[app.events.size - 2]["user_id"])

        var labelReply: Any? = null
        // A pending result is placed in the private _resultManager map under id 42, so
        // handleModifyGroupLabel has a reply to complete.
        val results = MainActivity::class.java.getDeclaredField("_resultManager").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (results.get(activity) as MutableMap<Short, io.flutter.plugin.common.MethodChannel.Result>)[42] =
            io.flutter.plugin.common.MethodChannel.Result { labelReply = it }
        activity.handleModifyGroupLabel(42, 0, 7L, 9)
        waitUntil { labelReply != null }
        // The result for id 42 receives code, groupId and label as a map, with code as a Short.
        assertEquals(mapOf("code" to 0.toShort(), "groupId" to 7L, "label" to 9), labelReply)
    }
}
