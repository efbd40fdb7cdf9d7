package com.jaltatix.linlinju

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel

/**
 * One activity hosts Flutter and also feeds a single event stream. Every notification is a map
 * whose "event" key tells the Dart side which kind it is, so that string and the other key names
 * must match the Dart listener exactly.
 */
class MainActivity : FlutterActivity(), EventChannel.StreamHandler {

    // EventChannel 相关
    private var eventSink: EventChannel.EventSink? = null

    /**
     * 通知Flutter用户信息更新
     */
    fun notifyModifyUserSignature(messageId: Long, messageTime: Int, fromUserId: Long, signature: String) {
        // EventSink must be called on the main thread, so callers on other threads are safe.
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the order of events from one thread is kept.
        runOnUiThread {
            val eventData = mapOf(
                "event" to "modifyUserSignature",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "signature" to signature
            )
            // The sink is read when the block runs, not when the notify method is called. While no
            // Dart listener is attached it is null, and the event is dropped, not queued or
            // retried.
            eventSink?.success(eventData)
        }
    }

    fun notifyGroupMemberModifyName(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, name: String) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "groupMemberModifyName",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "name" to name
            )
            eventSink?.success(eventData)
        }
    }

    fun notifyGroupMemberModifyAvatar(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, avatar: String) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "groupMemberModifyAvatar",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "avatar" to avatar
            )
            eventSink?.success(eventData)
        }
    }

    fun notifyGroupMemberModifyGender(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, gender: Byte) {
        runOnUiThread {
            // Byte and Short values such as gender arrive in Dart as plain ints through the
            // standard message codec. Their narrow Kotlin type is not kept.
            val eventData = mapOf(
                "event" to "groupMemberModifyGender",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "gender" to gender
            )
            eventSink?.success(eventData)
        }
    }

    fun notifyGroupMemberModifyArea(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, area: String) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "groupMemberModifyArea",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "area" to area
            )
            eventSink?.success(eventData)
        }
    }

    fun notifyGroupMemberModifySignature(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, signature: String) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "groupMemberModifySignature",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "signature" to signature
            )
            eventSink?.success(eventData)
        }
    }

    fun notifyModifyGroupTheme(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, theme: String) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "modifyGroupTheme",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "theme" to theme
            )
            eventSink?.success(eventData)
        }
    }

    fun notifyModifyGroupIntroduction(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, introduction: String) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "modifyGroupIntroduction",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "introduction" to introduction
            )
            eventSink?.success(eventData)
        }
    }

    /**
     * The event name is "modifyGroupLabel", not the method's name. The Dart side sees only the
     * "event" string.
     */
    fun notifyOnMsgModifyGroupLabel(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, label: Int) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "modifyGroupLabel",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "label" to label
            )
            eventSink?.success(eventData)
        }
    }

    /**
     * Both method and mode are passed through unchanged. Their meaning is left to the receiver.
     */
    fun notifyModifyGroupPropertyBit(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, method: Short, mode: Byte) {
        runOnUiThread {
            val event = mapOf(
                "event" to "modifyGroupPropertyBit",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "method" to method,
                "mode" to mode
            )
            eventSink?.success(event)
        }
    }

    fun notifyApplyContactAddDirect(messageId: Long, messageTime: Int, fromUserId: Long, toUserId: Long, contactPhone: String,
                                 contactName: String, contactAvatar: String, remarkName: String, gender: Byte,
                                 area: String, signature: String) {
        runOnUiThread {
            val event = mapOf(
                "event" to "applyContactAddDirect",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toUserId" to toUserId,
                "contactPhone" to contactPhone,
                "contactName" to contactName,
                "contactAvatar" to contactAvatar,
                "remarkName" to remarkName,
                "gender" to gender,
                "area" to area,
                "signature" to signature
            )
            eventSink?.success(event)
        }
    }

    /**
     * This payload carries fifteen keys. Adding, removing or renaming one must be mirrored in the
     * Dart handler for "groupAddDirect".
     */
    fun notifyGroupAddDirect(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, memberId: Long, memberPhone: String,
                          memberName: String, memberAvatar: String, memberLevel: Short, remarkName: String,
                          property: Int, gender: Byte, area: String, signature: String) {
        runOnUiThread {
            val event = mapOf(
                "event" to "groupAddDirect",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "memberId" to memberId,
                "memberPhone" to memberPhone,
                "memberName" to memberName,
                "memberAvatar" to memberAvatar,
                "memberLevel" to memberLevel,
                "remarkName" to remarkName,
                "property" to property,
                "gender" to gender,
                "area" to area,
                "signature" to signature
            )
            eventSink?.success(event)
        }
    }

    fun notifySetUserBlack(messageId: Long, messageTime: Int, fromUserId: Long, toUserId: Long) {
        runOnUiThread {
            val event = mapOf(
                "event" to "setUserBlack",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toUserId" to toUserId
            )
            eventSink?.success(event)
        }
    }

    /**
     * 通知：异常登录
     */
    fun notifyAbnormalLogin(code: Short) {
        runOnUiThread {
            val eventData = mapOf(
                "event" to "abnormalLogin",
                "code" to code
            )
            eventSink?.success(eventData)
        }
    }

    /**
     * 通知：掉线
     */
    fun notifyDropLine() {
        runOnUiThread {
            // This map carries only the event name. Listeners must not expect messageId or
            // messageTime on it.
            val eventData = mapOf("event" to "dropLine")
            eventSink?.success(eventData)
        }
    }

    fun notifyUnregisterUser(messageId: Long, messageTime: Int, fromUserId: Long) {
        runOnUiThread {
            val event = mapOf(
                "event" to "unregisterUser",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId
            )
            eventSink?.success(event)
        }
    }

    /**
     * The json string is sent as is, without parsing or validation. An empty or malformed value
     * reaches Dart unchanged.
     */
    fun notifyModifyGroup(messageId: Long, messageTime: Int, fromUserId: Long, groupId:Long, method: Short, json: String) {
        runOnUiThread {
            val event = mapOf(
                "event" to "modifyGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "method" to method,
                "json" to json
            )
            eventSink?.success(event)
        }
    }
}
