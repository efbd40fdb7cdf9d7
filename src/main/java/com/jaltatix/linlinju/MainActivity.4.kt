package com.jaltatix.linlinju

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

// These handlers complete pending Flutter method results on the UI thread, keyed by message id.
class MainActivity : FlutterActivity(), EventChannel.StreamHandler {
    /**
     * Pending method-channel results keyed by message id. Every shown read, reply and removal runs
     * on the UI thread, so the plain map is only touched from that one thread. Each id holds at
     * most one result, which gets at most one reply.
     */
    private var _resultManager: MutableMap<Short, MethodChannel.Result> = mutableMapOf<Short, MethodChannel.Result>()

    // Runs on the UI thread for handleReplyInviteToGroup.
    private fun completeReplyInviteToGroup(code: Short, groupId: Long, inviteId: Long, mode: Byte, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, memberRemarkName: String, gender: Byte, area: String, signature: String, msgId: Short) {
        // The map is typed Any, not Any?, so no value can be null. The Short and Byte values cross
        // the standard codec as Dart ints.
        val map = mapOf<String, Any>(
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
            "signature" to signature)
        // An id with no pending result is skipped silently. This covers a reply that arrives twice
        // or a call that was never registered, and the later remove is then a no-op.
        val result = _resultManager[msgId]
        if(result!=null) {
            result.success(map)
        }
        // Removal follows the reply so a repeated message id cannot answer the same Flutter call
        // twice. The entry is removed even when nothing was sent.
        _resultManager.remove(msgId)
    }

    /**
     * Same reply pattern as completeReplyInviteToGroup. Look up by msgId, send the map, then drop
     * the entry.
     */
    fun handleRemoveSelfFromGroup(msgId: Short, code: Short, groupId: Long) {
        // MethodChannel.Result must be answered on the platform main thread. These handlers can be
        // called from another thread, so the whole lookup, reply and removal is posted there.
        runOnUiThread {
            // "code" is the first entry in every reply map. The remaining keys echo the ids and
            // fields of the operation so Dart can match the result to its request.
            val map = mapOf<String, Any>(
                "code" to code,
                "groupId" to groupId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleRemoveMemberFromGroup(msgId: Short, code: Short, groupId: Long, memberId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "groupId" to groupId,
                "memberId" to memberId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleRemoveContact(msgId: Short, code: Short, contactId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "contactId" to contactId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    /**
     * The fields describe the contact as returned with the reply. "mode" and "gender" are passed
     * through as bytes without interpretation here.
     */
    fun handleReplyAddContact(msgId: Short, code: Short, contactId: Long, mode: Byte, contactPhone: String, contactName: String, contactAvatar: String, remarkName: String, gender: Byte, area: String, signature: String) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "contactId" to contactId,
                "mode" to mode,
                "contactPhone" to contactPhone,
                "contactName" to contactName,
                "contactAvatar" to contactAvatar,
                "remarkName" to remarkName,
                "gender" to gender,
                "area" to area,
                "signature" to signature)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyContactRemarkName(msgId: Short, code: Short, contactId: Long, remarkName: String) {
        runOnUiThread {
            // mapOf keeps the last value for a repeated key, so this map holds three entries:
            // code, contactId and remarkName.
            val map = mapOf<String, Any>(
                "code" to code,
                "contactId" to contactId,
                "contactId" to contactId,
                "remarkName" to remarkName)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyUserName(msgId: Short, code: Short, name: String) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "name" to name)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyUserPwd(msgId: Short, code: Short, newPwd: String) {
        runOnUiThread {
            // The new password goes back under the key "pwd", not "newPwd". The Dart side must
            // read "pwd".
            val map = mapOf<String, Any>(
                "code" to code,
                "pwd" to newPwd)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyUserAvatar(msgId: Short, code: Short, avatar: String) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "avatar" to avatar)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyUserGender(msgId: Short, code: Short, gender: Byte) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "gender" to gender)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyUserArea(msgId: Short, code: Short, area: String) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "area" to area)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleModifyUserSignature(msgId: Short, code: Short, signature: String) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "signature" to signature)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleApplyAddContact(msgId: Short, code: Short, messageId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "messageId" to messageId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    /**
     * The reply echoes the subscribed user's id, phone, name and avatar next to the result code.
     */
    fun handleSubscribe(msgId: Short, code: Short, subId: Long, subPhone: String, subName: String, subAvatar: String) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "subId" to subId,
                "subPhone" to subPhone,
                "subName" to subName,
                "subAvatar" to subAvatar)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleRemoveSubscribe(msgId: Short, code: Short, subId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "subId" to subId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleAddBlack(msgId: Short, code: Short, blackId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "blackId" to blackId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleRemoveBlack(msgId: Short, code: Short, blackId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "blackId" to blackId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleUserMessage(msgId: Short, code: Short, messageId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "messageId" to messageId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleGroupMessage(msgId: Short, code: Short, messageId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "messageId" to messageId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleDeviceGroupMessage(msgId: Short, code: Short, messageId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "messageId" to messageId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    fun handleSendGroupMgrMsg(msgId: Short, code: Short, messageId: Long) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "messageId" to messageId)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    /**
     * "mode" is passed through unchanged. This method gives it no meaning beyond echoing it with
     * the group id.
     */
    fun handleSetGroupMute(msgId: Short, code: Short, groupId: Long, mode: Byte) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "groupId" to groupId,
                "mode" to mode)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

    /**
     * Same as handleSetGroupMute, plus the member id the mode applies to.
     */
    fun handleSetGroupMemberMute(msgId: Short, code: Short, groupId: Long, memberId: Long, mode: Byte) {
        runOnUiThread {
            val map = mapOf<String, Any>(
                "code" to code,
                "groupId" to groupId,
                "memberId" to memberId,
                "mode" to mode)
            val result = _resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            _resultManager.remove(msgId)
        }
    }

}
