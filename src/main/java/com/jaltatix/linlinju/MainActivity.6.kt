package com.jaltatix.linlinju

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity(), EventChannel.StreamHandler
{
    // Single sink for every notify* event. While it is null, events are dropped and not queued, so
    // anything sent before a listener attaches is lost.
    private var eventSink: EventChannel.EventSink? = null

    // Pending method-call results keyed by message id. Each entry is answered once by a handle*
    // reply and then removed. In this class it is read and changed only inside runOnUiThread, so
    // all access stays on one thread.
    private val _resultManager = mutableMapOf<Short, MethodChannel.Result>()

    // mic is a signed Byte and travels as a Dart int, so a raw 0xFF arrives as -1.
    fun handleGetLooseMicUser(msgId:Short, code:Short,roomId:Long,userId:Long,mic:Byte)
    {
        // Channel replies must go out on the platform main thread, so the reply is posted there
        // from whichever thread produced it.
        runOnUiThread {
            val notifyMap = mapOf("code" to code,"roomId" to roomId,"userId" to userId,"mic" to mic)
            // An unknown or already answered msgId gives null here, so a late or duplicate reply
            // is silently dropped and the remove below does nothing.
            val client = _resultManager[msgId]
            client?.success(notifyMap)
            // Removing after success keeps a Result from being answered twice, which the channel
            // rejects, and stops the map from growing with finished calls.
            _resultManager.remove(msgId)
        }
    }

    fun handleGetRoomDrawPoints(msgId:Short, code: Short,roomId:Long, data:ByteArray,len:Int)
    {
        runOnUiThread {
            // The whole data array goes to Dart as a byte list with len beside it. Nothing here
            // trims data to len, so the receiver decides how much of it counts.
            val notifyMap = mapOf("code" to code,"roomId" to roomId,"data" to data,"len" to len)
            val client = _resultManager[msgId]
            client?.success(notifyMap)
            _resultManager.remove(msgId)
        }
    }

    private fun notifyGroupData(data: String) {
        runOnUiThread {
            val infoMap = mapOf("event" to "groupData", "data" to data)
            // "event" names the kind of notification, because every notify* call shares this one
            // stream and the receiver dispatches on that key.
            eventSink?.success(infoMap)
        }
    }

    // 申请添加好友
    fun notifyApplyAddContact(messageId: Long,  messageTime: Int, fromUserId: Long,
                              toUserId: Long, applyPhone: String, applyName: String, applyAvatar: String, applyReason: String, applyRemark: String)
    {
        // The event is built and sent on the main thread for the same reason as the method replies
        // above.
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "applyAddContact",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "toUserId" to toUserId,
                "applyPhone" to applyPhone,
                "applyName" to applyName,
                "applyAvatar" to applyAvatar,
                "applyReason" to applyReason,
                "applyRemark" to applyRemark
            )
            eventSink?.success(infoMap)
        }
    }

    //应答添加好友
    fun notifyReplyAddContact(messageId: Long,  messageTime: Int, fromUserId: Long,
                              applyId: Long, mode: Byte, replyPhone: String, replyName: String, replyAvatar: String,replyRemarkName: String, gender: Byte, area:String,signature:String)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "replyAddContact",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "applyId" to applyId,
                "mode" to mode,
                "replyPhone" to replyPhone,
                "replyName" to replyName,
                "replyAvatar" to replyAvatar,
                "replyRemarkName" to replyRemarkName,
                "gender" to gender,
                "area" to area,
                "signature" to signature
            )
            eventSink?.success(infoMap)
        }
    }

    //删除好友
    fun notifyRemoveContact(messageId: Long,  messageTime: Int, fromUserId: Long,
                            contactId: Long)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "removeContact",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "contactId" to contactId
            )
            eventSink?.success(infoMap)
        }
    }

    //解散群组
    fun notifyDisbandGroup(messageId: Long,  messageTime: Int, fromUserId: Long,
                           groupId: Long)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "disbandGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群组名称
    fun notifyModifyGroupName(messageId: Long,  messageTime: Int, fromUserId: Long,
                              groupId: Long, name: String)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupName",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "name" to name
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群组属性
    fun notifyModifyGroupProperty(messageId: Long,  messageTime: Int, fromUserId: Long,
                                  groupId: Long, property: Int)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupProperty",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "property" to property
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群最大成员数
    fun notifyModifyGroupMaxMembers(messageId: Long,  messageTime: Int, fromUserId: Long,
                                    groupId: Long, maxMembers: Short)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupMaxMembers",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "maxMembers" to maxMembers
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群主
    fun notifyModifyGroupMaster(messageId: Long,  messageTime: Int, fromUserId: Long,
                                groupId: Long, memberId: Long)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupMaster",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "memberId" to memberId
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群头像
    fun notifyModifyGroupAvatar(messageId: Long,  messageTime: Int, fromUserId: Long,
                                groupId: Long, avatar: String)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupAvatar",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "avatar" to avatar
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群公告
    fun notifyModifyGroupPlacard(messageId: Long,  messageTime: Int, fromUserId: Long,
                                 groupId: Long, placard: String)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupPlacard",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "placard" to placard
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群成员等级
    fun notifyModifyGroupMemberLevel(messageId: Long,  messageTime: Int, fromUserId: Long,
                                     groupId: Long, memberId: Long, level: Short)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupMemberLevel",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "memberId" to memberId,
                "level" to level
            )
            eventSink?.success(infoMap)
        }
    }

    //修改群备注名
    fun notifyModifyGroupMemberRemarkName(messageId: Long,  messageTime: Int, fromUserId: Long,
                                          groupId: Long, remarkName: String)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "modifyGroupMemberRemarkName",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "remarkName" to remarkName
            )
            eventSink?.success(infoMap)
        }
    }

    //设置群禁言
    fun notifySetGroupMute(messageId: Long,  messageTime: Int, fromUserId: Long,
                           groupId: Long, mode: Byte)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "setGroupMute",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "mode" to mode
            )
            eventSink?.success(infoMap)
        }
    }

    //设置群成员禁言
    fun notifySetGroupMemberMute(messageId: Long,  messageTime: Int, fromUserId: Long,
                                 groupId: Long, memberId: Long, mode: Byte)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "setGroupMemberMute",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "memberId" to memberId,
                "mode" to mode
            )
            eventSink?.success(infoMap)
        }
    }

    // 申请加入群组
    fun notifyApplyAddToGroup(messageId: Long,  messageTime: Int, fromUserId: Long,
                              groupId: Long, applyPhone: String, applyName: String, applyAvatar: String)
    {
        runOnUiThread {
            val infoMap = mapOf(
                "event" to "applyAddToGroup",
                "messageId" to messageId,
                "messageTime" to messageTime,
                "fromUserId" to fromUserId,
                "groupId" to groupId,
                "applyPhone" to applyPhone,
                "applyName" to applyName,
                "applyAvatar" to applyAvatar
            )
            eventSink?.success(infoMap)
        }
    }

}
