package com.jaltatix.linlinju

import android.content.Context
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges native events to Dart. One method channel carries calls from Dart, and one event channel
 * has this activity as its only stream handler. Each notify method pushes one map onto that event
 * stream.
 */
class MainActivity : FlutterActivity(), EventChannel.StreamHandler {
    /**
     * Both channel names must match the names used on the Dart side, or calls and events reach no
     * handler.
     */
    private val methodChannelName = "linlinju_app" //定义方法通道名字
    private val eventChannelName = "linlinju_app_event" //定义事件通道名字
    private var context: Context? = null
    /**
     * Null until Dart starts listening. Events sent before onListen are dropped, not queued.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Set only here, so it stays null until the engine has been configured.
        context = this

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName).setMethodCallHandler { call, result -> onMethodCall(call, result) }

        // The activity is its own stream handler, so only one sink is kept. A later onListen
        // replaces the earlier sink.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName).setStreamHandler(this)
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // From here on, every notify call reaches this sink.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
    }

    fun notifyApplyAddToGroup(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, applyPhone: String, applyName: String, applyAvatar: String) {
        // EventSink must be used on the platform main thread, and notify methods may be called
        // from other threads, so the send is posted to the UI thread. Because it is posted, the
        // event goes out after this method returns, though still in call order.
        runOnUiThread {
            // Every map carries an "event" key with a fixed name. It is the only field that tells
            // event kinds apart on the shared stream, so these names and keys form the contract
            // with the Dart side.
            val map = mapOf(
                "event" to "applyAddToGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "applyPhone" to applyPhone,
                "applyName" to applyName,
                "applyAvatar" to applyAvatar
            )
            // Skipped silently when no listener is attached; the event is lost.
            eventSink?.success(map)
        }
    }

    /**
     * The Byte and Short fields (mode, gender, memberLevel) are encoded by StandardMessageCodec as
     * plain ints, so Dart receives an int with no byte or short width.
     */
    fun notifyReplyAddToGroup(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long,
                              memberId: Long, mode: Byte,
                              memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, memberRemarkName: String,
                              gender: Byte, area: String, signature: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "replyAddToGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "memberId" to memberId,
                "mode" to mode,
                "memberPhone" to memberPhone,
                "memberName" to memberName,
                "memberAvatar" to memberAvatar,
                "memberLevel" to memberLevel,
                "memberRemarkName" to memberRemarkName,
                "gender" to gender,
                "area" to area,
                "signature" to signature
            )
            eventSink?.success(map)
        }
    }

    fun notifyInviteToGroup(messageId: Long, messageTime: Int, fromUserId: Long, inviteId: Long, groupId: Long, invitePhone: String, inviteName: String, inviteAvatar: String, groupName: String, groupAvatar: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "inviteToGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "inviteId" to inviteId,
                "groupId" to groupId,
                "invitePhone" to invitePhone,
                "inviteName" to inviteName,
                "inviteAvatar" to inviteAvatar,
                "groupName" to groupName,
                "groupAvatar" to groupAvatar
            )
            eventSink?.success(map)
        }
    }

    fun notifyReplyInviteToGroup(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long,
                                 inviteId: Long, mode: Byte, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, memberRemarkName: String,
                                 gender: Byte, area: String, signature: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "replyInviteToGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "inviteId" to inviteId,
                "mode" to mode,
                "memberPhone" to memberPhone,
                "memberName" to memberName,
                "memberAvatar" to memberAvatar,
                "memberLevel" to memberLevel,
                "memberRemarkName" to memberRemarkName,
                "gender" to gender,
                "area" to area,
                "signature" to signature
            )
            eventSink?.success(map)
        }
    }

    fun notifyRemoveSelfFromGroup(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long) {
        runOnUiThread {
            val map = mapOf(
                "event" to "removeSelfFromGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId
            )
            eventSink?.success(map)
        }
    }

    fun notifyRemoveMemberFromGroup(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, memberId: Long) {
        runOnUiThread {
            val map = mapOf(
                "event" to "removeMemberFromGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "memberId" to memberId
            )
            eventSink?.success(map)
        }
    }

    /**
     * Unlike notifyGroupMessage, this map also carries fromGroupId alongside the target user.
     */
    fun notifyUserMessage(messageId: Long, messageTime: Int, fromUserId: Long, toUserId: Long, contentType: Byte, content: String, fromGroupId: Long) {
        runOnUiThread {
            val map = mapOf(
                "event" to "userMessage",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toUserId" to toUserId,
                "contentType" to contentType,
                "content" to content,
                "fromGroupId" to fromGroupId
            )
            eventSink?.success(map)
        }
    }

    fun notifyGroupMessage(messageId: Long, messageTime: Int, fromUserId: Long, toGroupId: Long, contentType: Byte, content: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "groupMessage",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toGroupId" to toGroupId,
                "contentType" to contentType,
                "content" to content
            )
            eventSink?.success(map)
        }
    }

    fun notifyDeviceGroupMessage(messageId: Long, messageTime: Int, fromUserId: Long, toGroupId: Long, contentType: Byte, content: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "deviceGroupMessage",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toGroupId" to toGroupId,
                "contentType" to contentType,
                "content" to content
            )
            eventSink?.success(map)
        }
    }

    /**
     * No contentType is sent for this event kind, unlike the other group message events.
     */
    fun notifyManagerGroupMessage(messageId: Long, messageTime: Int, fromUserId: Long, toGroupId: Long, content: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "managerGroupMessage",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toGroupId" to toGroupId,
                "content" to content
            )
            eventSink?.success(map)
        }
    }

    /**
     * toType and toId are sent as a pair. revokeMessageId names the earlier message, while
     * messageId names this revoke event itself.
     */
    fun notifyRevokeMessage(messageId: Long, messageTime: Int, fromUserId: Long, toType: Byte, toId: Long, revokeMessageId: Long) {
        runOnUiThread {
            val map = mapOf(
                "event" to "revokeMessage",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toType" to toType,
                "toId" to toId,
                "revokeMessageId" to revokeMessageId
            )
            eventSink?.success(map)
        }
    }

    fun notifyModifyUserName(messageId: Long, messageTime: Int, fromUserId: Long, name: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "modifyUserName",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "name" to name
            )
            eventSink?.success(map)
        }
    }

    fun notifyModifyUserAvatar(messageId: Long, messageTime: Int, fromUserId: Long, avatar: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "modifyUserAvatar",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "avatar" to avatar
            )
            eventSink?.success(map)
        }
    }

    fun notifyModifyUserGender(messageId: Long, messageTime: Int, fromUserId: Long, gender: Byte) {
        runOnUiThread {
            val map = mapOf(
                "event" to "modifyUserGender",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "gender" to gender
            )
            eventSink?.success(map)
        }
    }

    fun notifyModifyUserArea(messageId: Long, messageTime: Int, fromUserId: Long, area: String) {
        runOnUiThread {
            val map = mapOf(
                "event" to "modifyUserArea",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "area" to area
            )
            eventSink?.success(map)
        }
    }

}
