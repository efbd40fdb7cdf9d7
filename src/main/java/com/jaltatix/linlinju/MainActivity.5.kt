package com.jaltatix.linlinju

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

// Handlers that pass native results back to Flutter through the pending result map.
class MainActivity : FlutterActivity(), EventChannel.StreamHandler {

    /**
     * Pending MethodChannel results keyed by msgId. It is lateinit, so any handler that runs
     * before it is assigned throws. It is only read or changed inside runOnUiThread blocks, so
     * every access happens on the main thread.
     */
    private lateinit var _resultManager : MutableMap<Short, MethodChannel.Result>;

    /**
     * Starts at 0. handleOneClickLogin answers the result stored under this key, not under its own
     * msgId argument.
     */
    private var loginMsgId: Short = 0;

    /**
     * Every handler follows the same steps: hop to the UI thread, build the reply map, answer the
     * pending result for the id, then drop it.
     */
    fun handleNotifyOnAckMessageIdEx(msgId: Short, code: Short, messageId: Long, cmd:Int){
        // Flutter requires MethodChannel.Result replies on the platform main thread, so the hop
        // lets these handlers be called from any thread.
        runOnUiThread {
            // The standard codec sends Short and Byte values to Dart as int.
            val map : Map<String, Any?> = mapOf("code" to code);
            // If no result is pending under msgId, the safe call skips the reply and the remove
            // does nothing.
            _resultManager[msgId]?.success(map);
            // Removing after the reply means a second callback with the same id finds nothing, so
            // each result is answered at most once.
            _resultManager.remove(msgId);
        }
    }

    /**
     * A timeout and an ack share the msgId. Whichever runs first on the UI thread answers, and the
     * other finds the entry gone.
     */
    fun handleAckMessageTimeOut(msgId: Short, code: Short){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleRevokeMessage(msgId: Short, code: Short, messageId:Long){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "messageId" to messageId);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleModifyGroupTheme(msgId: Short, code: Short, groupId: Long, theme: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "groupId" to groupId, "theme" to theme);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleModifyGroupIntroduction(msgId: Short, code: Short, groupId: Long, introduction: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "groupId" to groupId, "introduction" to introduction);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleModifyGroupLabel(msgId: Short, code: Short, groupId: Long, label: Int){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "groupId" to groupId, "label" to label);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleModifyUserPropertyBit(msgId: Short, code: Short, method: Short, mode: Byte){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "method" to method, "mode" to mode);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleModifyGroupPropertyBit(msgId: Short, code: Short, groupId: Long, method: Short, mode: Byte){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "groupId" to groupId, "method" to method, "mode" to mode);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleApplyContactAddDirect(msgId: Short, code: Short, contactId: Long, contactPhone: String, contactName: String, contactAvatar: String, remarkName: String, gender: Byte, area: String, signature: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf(
                "code" to code,
                "contactId" to contactId,
                "contactPhone" to contactPhone,
                "contactName" to contactName,
                "contactAvatar" to contactAvatar,
                "remarkName" to remarkName,
                "gender" to gender,
                "area" to area,
                "signature" to signature
            );
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleGroupAddDirect(msgId: Short, code: Short, groupId: Long, operatorId: Long, memberId: Long, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, remarkName: String, property: Int, gender: Byte, area: String, signature: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf(
                "code" to code,
                "groupId" to groupId,
                "operatorId" to operatorId,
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
            );
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleUnregisterUser(msgId: Short, code: Short){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleSetLogLevel(code: Short, level: Int){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code);
        }
    }

    /**
     * The lookup uses loginMsgId, so the msgId argument plays no part in choosing the result.
     */
    fun handleOneClickLogin(msgId: Short, code: Short, pwd: String, token: String, phone: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "pwd" to pwd, "token" to token, "phone" to phone);
            _resultManager[loginMsgId]?.success(map);
            _resultManager.remove(loginMsgId);
        }
    }

    fun handleChangeAccount(msgId: Short, code: Short, json: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "json" to json);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleModifyGroup(msgId: Short, code: Short, groupId: Long, method: Short, json: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "groupId" to groupId, "method" to method, "json" to json);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleUpdateChatRoom(msgId: Short, code: Short, subCmd: Short, roomId: Long, userId: Long, param: Long, json: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "subCmd" to subCmd, "roomId" to roomId, "userId" to userId, "param" to param, "json" to json);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    /**
     * The whole data array is sent along with len. Flutter receives the bytes as a Uint8List and
     * must apply len itself.
     */
    fun handleUpdateChatRoomEx(msgId: Short, code: Short, subCmd: Short, roomId: Long, userId: Long, param: Long, data: ByteArray, len: Int){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "subCmd" to subCmd, "roomId" to roomId, "userId" to userId, "param" to param, "data" to data, "len" to len);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleGetRoomData(msgId: Short, code: Short, data: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "data" to data);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleModifyContact(msgId: Short, code: Short, method: Short, json: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "method" to method, "json" to json);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

    fun handleGetLooseMicUser(msgId: Short, code: Short, roomId: Long, userId: Long, mic: Byte){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "roomId" to roomId, "userId" to userId, "mic" to mic);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
        }
    }

}
