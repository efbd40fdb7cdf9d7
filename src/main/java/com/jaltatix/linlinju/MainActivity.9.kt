package com.jaltatix.linlinju

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel

class MainActivity : FlutterActivity(), EventChannel.StreamHandler {
    /**
     * Every notify method pushes through this sink, so it is the only channel to Dart. While it is
     * null, events are dropped, not queued.
     */
    private var eventSink: EventChannel.EventSink? = null

    fun notifyUpdateChatRoom(messageTime: Int, fromUserId: Long, subCmd: Short, roomId: Long, toUser: Long, param: Long, json: String) {
        // Flutter requires EventSink calls on the platform main thread. Posting here lets these
        // methods be called from any thread. The map is built inside the posted block, so the sink
        // is read when the block runs, not when the method is called.
        runOnUiThread {
            // All events share one stream. The "event" key is the discriminator Dart switches on,
            // so it must stay unique per method and match the Dart side exactly.
            val map =
                mapOf(
                    "event" to "updateChatRoom",

                    "messageTime" to messageTime,

                    "fromUserId" to fromUserId,

                    "subCmd" to subCmd,

                    "roomId" to roomId,

                    "toUser" to toUser,

                    "param" to param,

                    "json" to json
                )
            // `?.` makes this a silent no-op when no listener is attached.
            eventSink?.success(map)
        }
    }

    /**
     * The whole `data` array is sent and becomes a Uint8List in Dart. `len` is forwarded alongside
     * it but does not trim it, so Dart must apply `len` itself if the array can be larger than the
     * payload.
     */
    fun notifyUpdateChatRoomEx(messageTime: Int, fromUserId: Long, subCmd: Short, roomId: Long, toUser: Long, param: Long, data: ByteArray, len: Int) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "updateChatRoomEx",

                    "messageTime" to messageTime,

                    "fromUserId" to fromUserId,

                    "subCmd" to subCmd,

                    "roomId" to roomId,

                    "toUser" to toUser,

                    "param" to param,

                    "data" to data,

                    "len" to len
                )
            eventSink?.success(map)
        }
    }

    fun notifyChatRoomMsg(messageTime: Int, fromUserId: Long, roomId: Long, data: String) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "chatRoomMsg",

                    "messageTime" to messageTime,

                    "fromUserId" to fromUserId,

                    "roomId" to roomId,

                    "data" to data
                )
            eventSink?.success(map)
        }
    }

    /**
     * Short and Byte values go through the standard codec as 32-bit ints, so Dart gets plain ints
     * with the sign kept. A Byte of 0xFF arrives as -1, not 255.
     */
    fun notifyChatRoomVoiceMsg(
        messageTime: Int,
        fromUserId: Long,
        roomId: Long,
        len: Short,
        data: ByteArray,
        packSeq: Short,
        micPos: Byte,
        volume: Byte
    ) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "chatRoomVoiceMsg",

                    "messageTime" to messageTime,

                    "fromUserId" to fromUserId,

                    "roomId" to roomId,

                    "len" to len,

                    "data" to data,

                    "packSeq" to packSeq,

                    "micPos" to micPos,

                    "volume" to volume
                )
            eventSink?.success(map)
        }
    }

    fun notifyToAll(messageTime: Int, fromUserId: Long, roomId: Long, data: String) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "toAll",

                    "messageTime" to messageTime,

                    "fromUserId" to fromUserId,

                    "roomId" to roomId,

                    "data" to data
                )
            eventSink?.success(map)
        }
    }

    /**
     * `toType` is a Byte, so Dart sees it as a signed int in the range -128..127.
     */
    fun notifyForSystemNotify(messageTime: Int, fromUserId: Long, toType: Byte, toId: Long, data: String) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "systemNotify",

                    "messageTime" to messageTime,

                    "fromUserId" to fromUserId,

                    "toType" to toType,

                    "toId" to toId,

                    "data" to data
                )
            eventSink?.success(map)
        }
    }

    fun notifySendFile(filePath: String) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "sendFile",

                    "filePath" to filePath
                )
            eventSink?.success(map)
        }
    }

    fun notifyOnPttDisconnect(type: Int) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttDisconnect",

                    "type" to type
                )
            eventSink?.success(map)
        }
    }

    // ============ 语音对讲推送事件 ============
    
    fun notifyPttResponse(session_id: Byte, cmd: Byte, reply_cmd: Byte, result: Byte) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttResponse",

                    "cmd" to cmd,

                    "reply_cmd" to reply_cmd,

                    "result" to result
                )
            eventSink?.success(map)
        }
    }
    
    fun notifyPttServLoginSuccess(session_id: Byte, group_id: Long, privilege: Int, priority: Int, name: String, url: String) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttServLoginSuccess",

                    "group_id" to group_id,

                    "privilege" to privilege,

                    "priority" to priority,

                    "name" to name,

                    "url" to url
                )
            eventSink?.success(map)
        }
    }
    
    fun notifyPttServStatusUpdate(session_id: Byte, user_id: Long, status: Byte) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttServStatusUpdate",

                    "user_id" to user_id,

                    "status" to status
                )
            eventSink?.success(map)
        }
    }
    
    fun notifyPttServEntryGroup(session_id: Byte, user_id: Long, group_id: Long) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttServEntryGroup",

                    "user_id" to user_id,

                    "group_id" to group_id
                )
            eventSink?.success(map)
        }
    }
    
    fun notifyPttServPttStart(session_id: Byte, user_id: Long, priority: Byte, net_quality: Short, name: String) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttServPttStart",

                    "user_id" to user_id,

                    "priority" to priority,

                    "net_quality" to net_quality,

                    "name" to name
                )
            eventSink?.success(map)
        }
    }
    
    fun notifyPttServPttEnd(session_id: Byte, user_id: Long) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttServPttEnd",

                    "user_id" to user_id
                )
            eventSink?.success(map)
        }
    }
    
    /**
     * This is the only PTT event whose map also carries `session_id`. The other PTT events take
     * `session_id` but leave it out of their maps, so they cannot be told apart by session on the
     * Dart side.
     */
    fun notifyPttServPttAudio(session_id: Byte, pack_seq: Short, user_id: Long, data: ByteArray, len: Int, codec: Short) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttServPttAudio",

                    "session_id" to session_id,

                    "pack_seq" to pack_seq,

                    "user_id" to user_id,

                    "data" to data,

                    "len" to len,

                    "codec" to codec
                )
            eventSink?.success(map)
        }
    }

    // ============ 语音对讲连接回调 ============
    
    fun notifyPttQuestLoginAddr(code: Int, addr: String, port: Short) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttQuestLoginAddr",

                    "code" to code,

                    "addr" to addr,

                    "port" to port
                )
            eventSink?.success(map)
        }
    }

    /**
     * As with the other ByteArray events, `len` travels next to the full array and is not applied
     * to it.
     */
    fun notifyPttUserData(code: Int, data: ByteArray, len: Int) {
        runOnUiThread {
            val map =
                mapOf(
                    "event" to "pttUserData",

                    "code" to code,

                    "data" to data,

                    "len" to len
                )
            eventSink?.success(map)
        }
    }

    companion object

    /**
     * Nothing is cleared here, so `eventSink` keeps whatever value it last had after the stream is
     * cancelled.
     */
    override fun onCancel(arguments: Any?) {}

}
