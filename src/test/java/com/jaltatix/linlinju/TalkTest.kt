/*
 * Exercises messaging between signed-in users: messages to a user and to groups, revoking, chat
 * rooms with their drawing and mics, and push-to-talk from login through the floor and audio to
 * logout. Each step checks the caller's reply or ack and the event the other user receives. Later
 * steps rely on earlier ones, such as a room joined, a PTT login made or a floor held, so their
 * order matters. Values are compared as exact boxed types, so Short, Byte, Int and Long must match
 * what the replies carry.
 */
package com.jaltatix.linlinju

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Messages, chat rooms and PTT: each reply or ack, and the other side's events. */
class TalkTest : AppTest() {
    @Test
    fun messagesRepliesAcksAndTheReceiversEvents() {
        val a = signedIn()
        val b = signedIn()
        val g = a.groupWith(b)
        val toUser = a.ask("sendMessageToUser", "toUserId" to "${b.userId}", "contentType" to 1, "content" to "hi", "fromGroupId" to "0")
        assertOk(toUser)
        val message = b.event("userMessage")
        // The event's messageId must be the one the sender's reply gave.
        assertEquals(listOf(toUser["messageId"], a.userId, b.userId, 1.toByte(), "hi"),
            listOf(message["messageId"], message["fromUserId"], message["toUserId"], message["contentType"], message["content"]))
        // Both group methods take the same arguments and are told apart by the event b receives;
        // content carries the method's name.
        for ((method, event) in listOf("sendMessageToGroup" to "groupMessage", "sendMessageToDeviceGroup" to "deviceGroupMessage")) {
            val sent = a.ask(method, "toGroupId" to g, "contentType" to 2, "content" to method)
            assertOk(sent)
            assertEquals(listOf(sent["messageId"], g.toLong(), method), b.event(event).let { listOf(it["messageId"], it["toGroupId"], it["content"]) })
        }
        assertOk(a.ask("sendMessageToGroupMgr", "toGroupId" to g, "content" to "notice"))
        assertEquals("notice", b.event("managerGroupMessage")["content"])
        // The reply is only a code, and the toId 7 must reach b as roomId, a Long.
        assertEquals(mapOf("code" to 0.toShort()), a.call("sendMsgToAll", "toId" to "7", "content" to "all"))
        assertEquals(listOf(a.userId, 7L, "all"), b.event("toAll").let { listOf(it["fromUserId"], it["roomId"], it["data"]) })
        // The same arguments are used three times: by b, who did not send the message (code 8), by
        // a (accepted), and by a again once the message is gone (code 1).
        val revokeArgs = arrayOf("toType" to "1", "toId" to "${b.userId}", "messageId" to "${toUser["messageId"]}")
        assertEquals(8, code(b.ask("revokeMessage", *revokeArgs)))
        assertEquals(mapOf("code" to 0.toShort(), "messageId" to toUser["messageId"]), a.ask("revokeMessage", *revokeArgs))
        assertEquals(toUser["messageId"], b.event("revokeMessage")["revokeMessageId"])
        assertEquals(1, code(a.ask("revokeMessage", *revokeArgs)))
    }

    @Test
    fun chatRoomRepliesAndTheRoomsEvents() {
        val a = signedIn()
        val b = signedIn()
        // subCmd 1 makes a a member of room 77, the room that the later calls use.
        val joined = a.ask("updateChatRoom", "subCmd" to "1", "roomId" to "77", "userId" to "${a.userId}", "param" to "0", "data" to """{"title":"t"}""")
        assertEquals(listOf(0.toShort(), 1.toShort(), 77L, """{"title":"t"}"""), listOf(joined["code"], joined["subCmd"], joined["roomId"], joined["json"]))
        val points = byteArrayOf(1, 2, 3, 4)
        // Four bytes are sent with data_len 3, so the event reports len 3, and the drawing read
        // back below is 1, 2, 3.
        assertOk(b.ask("updateChatRoomEx", "subCmd" to "2", "roomId" to "77", "userId" to "${b.userId}", "param" to "5", "data" to points, "data_len" to "3"))
        assertEquals(listOf<Any>(b.userId, 3), a.event("updateChatRoomEx").let { listOf(it["fromUserId"], it["len"]) })
        assertEquals(mapOf("code" to 0.toShort()), a.call("sendChatRoomMsg", "roomId" to "77", "msg" to "hey", "len" to "3"))
        assertEquals("hey", b.event("chatRoomMsg")["data"])
        assertOk(a.ask("sendChatRoomVoiceMsg", "roomId" to "77", "micPos" to 2, "volume" to 9, "msg" to points, "len" to "4"))
        assertEquals(listOf(2.toByte(), 9.toByte(), 4.toShort()), b.event("chatRoomVoiceMsg").let { listOf(it["micPos"], it["volume"], it["len"]) })
        // startRoomHeart holds mic 2 for a; its reply code is an Int, unlike the Short codes
        // elsewhere.
        assertEquals(mapOf("code" to 0), a.call("startRoomHeart", "roomId" to 77, "micPos" to 2))
        val drawing = a.ask("getRoomDrawPoints", "roomId" to 77)
        assertArrayEquals(byteArrayOf(1, 2, 3), drawing["data"] as ByteArray)
        // While a is still online, no loose mic is reported: userId 0 and mic -1.
        assertEquals(mapOf("code" to 0.toShort(), "roomId" to 77L, "userId" to 0L, "mic" to (-1).toByte()), b.ask("getLooseMicUser", "roomId" to 77))
        // Destroying a's activity takes a offline, so a's held mic must now show as loose.
        a.controller.pause().stop().destroy()
        assertEquals(a.userId, b.ask("getLooseMicUser", "roomId" to 77)["userId"])
        val room = JSONObject(b.ask("getRoomData", "roomId" to "77")["data"] as String)
        // Both users joined room 77 through the updates above, so it lists two members.
        assertEquals(2, room.getJSONArray("members").length())
        // Room 78 was never made, so a message to it is refused with code 1.
        assertEquals(1, code(b.ask("sendChatRoomMsg", "roomId" to "78", "msg" to "x", "len" to "1")))
    }

    @Test
    fun pttRepliesAndThePttEvents() {
        val a = signedIn()
        val b = signedIn()
        val g = a.groupWith(b)
        // Before the PTT address and account are set, pttLogin is refused with code 11.
        assertEquals(11, code(a.ask("pttLogin")))
        for (app in listOf(a, b)) {
            assertEquals(mapOf("code" to 0), app.call("setPttRemoteAddr", "ip" to "localhost", "port" to "7000"))
            assertEquals(mapOf("code" to 0), app.call("setPttAccount", "account" to app.phone, "password" to "p"))
            assertOk(app.ask("pttLogin"))
            // The port comes back as a Short, although it was set from the string "7000".
            assertEquals(mapOf("event" to "pttQuestLoginAddr", "code" to 0, "addr" to "localhost", "port" to 7000.toShort()), app.event("pttQuestLoginAddr"))
            assertEquals(app.phone, app.event("pttServLoginSuccess")["name"])
            assertOk(app.ask("entryGroup", "group_id" to g))
            assertEquals(g.toLong(), app.event("pttServEntryGroup")["group_id"])
        }
        // b's PTT login, made after a's, reaches a as a status update that names b.
        assertEquals(b.userId, a.event("pttServStatusUpdate")["user_id"])
        assertOk(a.ask("pttStart", "priority" to "1", "net_quality" to "3", "name" to "Ann"))
        assertEquals(0.toByte(), a.event("pttResponse")["result"])
        assertEquals(listOf(a.userId, "Ann"), b.event("pttServPttStart").let { listOf(it["user_id"], it["name"]) })
        a.controller.pause()
        // Pausing a while it holds the floor is expected to broadcast no remote view state.
        assertTrue(shadowBroadcasts().isEmpty())
        a.controller.resume()
        // a still holds the floor, so b's request is refused with code 12, its pttResponse result
        // is 1, and b's audio is refused the same way.
        assertEquals(12, code(b.ask("pttStart", "priority" to "1", "net_quality" to "3", "name" to "Bob")))
        assertEquals(1.toByte(), b.event("pttResponse")["result"])
        assertEquals(12, code(b.ask("sendPttAudio", "data" to byteArrayOf(9), "data_len" to "1")))
        assertOk(a.ask("sendPttAudio", "data" to byteArrayOf(5, 6), "data_len" to "2"))
        assertArrayEquals(byteArrayOf(5, 6), b.event("pttServPttAudio")["data"] as ByteArray)
        assertOk(a.ask("pttEnd"))
        assertEquals(a.userId, b.event("pttServPttEnd")["user_id"])
        assertOk(a.ask("pttDisconnect"))
        assertEquals(mapOf("event" to "pttDisconnect", "type" to 0), a.event("pttDisconnect"))
        assertOk(b.ask("pttLoginOut"))
        // After pttLoginOut, b's pttEnd is refused with code 11, the same code as before any PTT
        // login.
        assertEquals(11, code(b.ask("pttEnd")))
    }

    /**
     * Only broadcasts of the remote view state action are kept, so other broadcasts sent during
     * the test don't affect the check.
     */
    private fun shadowBroadcasts() = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        .broadcastIntents.filter { it.action == CyStateCenter.ACTION_REMOTE_VIEW_STATE }
}
