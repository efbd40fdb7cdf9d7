package com.jaltatix.linlinju

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.jaltatix.NewChatEngine
import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedList

/**
 * Bridges native engine callbacks to Flutter. Each Flutter request waits in _resultManager under
 * its Short message id. The matching handle* callback answers it once and then removes the entry,
 * so a repeated reply for the same id finds nothing and is dropped.
 */
class MainActivity : FlutterActivity(), EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var newChatEngine: NewChatEngine
    private lateinit var _resultManager: MutableMap<Short, MethodChannel.Result?>
    /**
     * Holds toPage events raised before Flutter subscribes. They are drained only after a
     * successful login, never in onListen.
     */
    private lateinit var eventQueue: LinkedList<Map<String, String?>>
    private val MESSAGE_LOCATION_SERVER: Int
    private var loginMsgId: Short = 0

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Storing the sink does not flush eventQueue; handleLogin does that once the login
        // succeeds.
        eventSink = events
    }

    private fun toFlutterPage(data: Uri?) {
        // A null link or a link with no path sends nothing. The query may be null and is passed to
        // Flutter as null.
        val path = data?.path ?: return
        val query = data.query
        Log.d("toFlutterPage", ">>>>>>>>>>>>>>>$path;$query")
        val map = mapOf(
            "event" to "toPage",
            "path" to path,
            "query" to query
        )
        // Hold the event until Flutter starts listening
        if (eventSink == null) {
            eventQueue.offer(map)
            return
        }
        eventSink!!.success(map)
    }

    private fun showActivity(packageName: String) {
        startActivity(packageManager.getLaunchIntentForPackage(packageName))
    }

    private fun showActivity(packageName: String, activityDir: String) {
        val intent = Intent()
        intent.component = ComponentName(packageName, activityDir)
        // The target activity belongs to another package, so it is started in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("onActivityResult", "requestCode:$requestCode")
        if (requestCode == MESSAGE_LOCATION_SERVER) {
            // The pending result is looked up by the request code narrowed to Short, so it must be
            // stored under that same Short key. It is answered with 0 whatever resultCode is.
            val result = _resultManager[MESSAGE_LOCATION_SERVER.toShort()]
            result?.success(0)
            _resultManager.remove(MESSAGE_LOCATION_SERVER.toShort())
        }
        // Other request codes only reach the default handling.
        super.onActivityResult(requestCode, resultCode, data)
    }


    fun handleLogin(code: Short, pwd: String, token: String) {
        // Engine callbacks may arrive off the main thread, while Flutter channel results and event
        // sinks must be used on the platform thread. That is why every handler posts through
        // runOnUiThread.
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "pwd" to pwd,
                "token" to token
            )

            // The login reply carries no message id, so the pending login request is found through
            // loginMsgId.
            val result = _resultManager[loginMsgId]
            result?.success(map)
            _resultManager.remove(loginMsgId)

            // Only code 0 counts as success. Otherwise neither the device token upload nor the
            // event flush happens.
            if (code.toInt() == 0) {
                MobPush.getRegistrationId { registrationId ->
                    Log.d("MainActivity", "设备token:$registrationId")
                    // When no registration id is available yet, the policy grant is submitted to
                    // MobSDK instead of uploading a token.
                    if (registrationId != null) {
                        newChatEngine.UpdateDeviceToken(0, registrationId)
                    } else {
                        MobSDK.submitPolicyGrantResult(true, null);
                    }
                }
                // Deliver the events queued before Flutter started listening
                while (!eventQueue.isEmpty()) {
                    // If the sink is still null, the loop stops and the remaining events stay
                    // queued in their original order.
                    if (eventSink != null) {
                        eventSink!!.success(eventQueue.poll())
                    } else {
                        break
                    }
                }
            }
        }
    }


    fun handleGetUserData(msgId: Short, code: Short, data: String) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "data" to data
            )
            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleGetGroupData(msgId: Short, code: Short, data: String) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "data" to data
            )

            // A reply with no pending request for msgId is treated as unsolicited group data and
            // forwarded through notifyGroupData.
            if (_resultManager.containsKey(msgId)) {
                val result = _resultManager[msgId]
                result?.success(map)
                _resultManager.remove(msgId)
            } else {
                notifyGroupData(data)
            }
        }
    }

    fun handleCreateGroup(
        msgId: Short, code: Short, groupId: Long, groupName: String,
        masterId: Long, property: Int, maxNum: Short, avatar: String,
        placard: String, label: Short
    ) {
        runOnUiThread {
            // Flutter reads the master id under the key "masterUserId", which differs from the
            // parameter name.
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "groupName" to groupName,
                "masterUserId" to masterId,
                "property" to property,
                "maxNum" to maxNum,
                "avatar" to avatar,
                "placard" to placard,
                "label" to label
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleDisbandGroup(msgId: Short, code: Short, groupId: Long) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyGroupName(msgId: Short, code: Short, groupId: Long, name: String) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "name" to name
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyGroupMaster(msgId: Short, code: Short, groupId: Long, memberId: Long) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "memberId" to memberId
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyGroupAvatar(msgId: Short, code: Short, groupId: Long, avatar: String) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "avatar" to avatar
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyGroupPlacard(msgId: Short, code: Short, groupId: Long, placard: String) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "placard" to placard
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyGroupMemberLevel(msgId: Short, code: Short, groupId: Long, level: Short) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "level" to level
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyGroupRemarkName(msgId: Short, code: Short, groupId: Long, remarkName: String) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "remarkName" to remarkName
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyGroupProperty(msgId: Short, code: Short, groupId: Long, property: Int) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "property" to property
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleApplyAddToGroup(msgId: Short, code: Short, messageId: Long) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "messageId" to messageId
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleReplyAddGroup(
        msgId: Short, code: Short, groupId: Long, askId: Long, mode: Byte,
        memberPhone: String, memberName: String, memberAvatar: String,
        memberLevel: Short, memberRemarkName: String, gender: Byte, area: String,
        signature: String
    ) {
        runOnUiThread {
            // This payload matches handleReplyInviteToGroup key for key, except that askId takes
            // the place of inviteId.
            val map = mapOf(
                "code" to code,
                "groupId" to groupId,
                "askId" to askId,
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

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleInviteToGroup(msgId: Short, code: Short, messageId: Long) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
                "messageId" to messageId
            )

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }

    fun handleReplyInviteToGroup(
        msgId: Short, code: Short, groupId: Long, inviteId: Long, mode: Byte,
        memberPhone: String, memberName: String, memberAvatar: String,
        memberLevel: Short, memberRemarkName: String, gender: Byte, area: String,
        signature: String
    ) {
        runOnUiThread {
            val map = mapOf(
                "code" to code,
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

            val result = _resultManager[msgId]
            result?.success(map)
            _resultManager.remove(msgId)
        }
    }
}
