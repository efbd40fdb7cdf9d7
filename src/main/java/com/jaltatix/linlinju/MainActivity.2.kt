package com.jaltatix.linlinju

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.annotation.NonNull
import androidx.core.content.FileProvider

import com.jaltatix.NewChatEngine

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File

import org.json.JSONObject

/**
 * Bridges the "com.jaltatix/chat" method channel to NewChatEngine and pushes engine callbacks to
 * Flutter through the event sink this class holds as a StreamHandler.
 */
class MainActivity: FlutterActivity(), EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    /**
     * Assigned in initEngine. Lifecycle methods check isInitialized because a failed construction
     * leaves it unset.
     */
    private lateinit var newChatEngine: NewChatEngine

    /**
     * Last id returned by Login, stored as a Short like the pending result keys.
     */
    private var loginMsgId:Short = 0
    /**
     * Request code for the location settings screen, and also the key used to park its pending
     * result.
     */
    private val MESSAGE_LOCATION_SERVER = 0x003
    private var initStatus:Boolean = false

    /**
     * Holds the most recent MethodCall, overwritten on every incoming call.
     */
    private var _call: MethodCall? = null
    // Pending Flutter results keyed by the message id returned from the engine
    private var _resultManager: MutableMap<Short, MethodChannel.Result> = mutableMapOf()

    /**
     * Copies assets before creating the engine. On a negative InitEngine return, initStatus stays
     * false and code 101 is pushed to Flutter. If NewChatEngine() itself throws, the exception is
     * only logged and newChatEngine stays unassigned, so handlers that use it will throw.
     */
    private fun initEngine(){
        try {
            FileUtil.openAssetsToSdCard(activity)

            newChatEngine = NewChatEngine()
            Log.d("MainActivity.kt","nativeAddr${newChatEngine.nativeAddr()}")
            val isSuccess = newChatEngine.InitEngine(this,this)
            Log.e("initEngine","${isSuccess}" )
            // Only a non-negative return from InitEngine counts as success. Only this path sets
            // initStatus, which onResume checks before it does its setup.
            if (isSuccess >= 0 ){
                val setPar = newChatEngine.SetEngineParameter()
                newChatEngine.SetNotifyHttpThread()
                Log.d("initEngine", "setPar:${setPar}")
                Log.d("initEngine","SessionId:"+ newChatEngine.PublicGetSessionId())

                initStatus = true
            }
            else{
                val jsonObject = JSONObject()
                jsonObject.put("code", 101)
                // callbackFlutter drops the event when no EventChannel listener is attached, so
                // this error reaches Dart only if one is already listening.
                callbackFlutter("PLUGIN_ERROR_CALLBACK",jsonObject.toString())
            }

        } catch (e: Exception) {
            Log.e("initEngine","${e.toString()}")
        }

    }

    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // The engine is created before the method handler is registered, so every handler runs
        // after initEngine has finished, whether it succeeded or not.
        initEngine();

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // One Notification instance is built here and reused by every updateBadge call. Each call
        // posts it with id 0, which replaces the previous one.
        val notification = Notification.Builder(this).build()

        MethodChannel(flutterEngine.dartExecutor, "com.jaltatix/chat").setMethodCallHandler { call, result ->
                _call = call

            when(call.method){
                "getDeviceBrand"->{ result.success(CYUtils.getBrand())
                }
                "updateBadge"->{
                    // updateBadge never calls result, so the Dart call gets no reply on any brand.
                    val badge = call.argument<String>("num")
                    if(CYUtils.getBrand()  == "xiaomi"){
                        try {
                            // The MIUI badge count is set through reflection on the private
                            // extraNotification field. Any failure is caught, including a
                            // non-numeric or null "num", and the notification is still posted
                            // without the count.
                            val field = notification.javaClass.getDeclaredField("extraNotification")
                            val extraNotification = field[notification]
                            val method =
                                    extraNotification.javaClass.getDeclaredMethod(
                                        "setMessageCount",
                                        Int::class.javaPrimitiveType
                                    )
                            method.invoke(extraNotification, badge?.toInt())
                        } catch (e: Exception) {
                            Log.d("updateBadge", "Exception:${e}" )

                        }
                        notificationManager.notify(0, notification)
                    }
                }
                "checkDrop"->{
                    val dropState = newChatEngine.CheckDrop();
                    result.success(mapOf("dropState" to dropState))
                }
                "sendPttAudio"->{
                    val data = call.argument<ByteArray>("data")
                    val dataLen = call.argument<String>("data_len")

                    // When data or data_len is missing there is no else branch, so the Dart call
                    // never gets a reply. Most handlers below that null-check their arguments
                    // behave the same way.
                    if (data != null && dataLen != null) {
                        // The length passed to the engine comes from the data_len string, not from
                        // data.size. A non-numeric string throws NumberFormatException out of the
                        // handler.
                        val msgId = newChatEngine.SendPttAudio(data,dataLen.toInt());
                        if(msgId >= 0){
                            // A non-negative id parks this result until a reply arrives for the
                            // same Short key. toShort keeps only the low 16 bits, so ids 70000 and
                            // 4464 share a key, and a second request on a key replaces the first
                            // result without answering it. A negative id is returned at once as
                            // {"code": id}.
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "stop"->{
                    // The engine is stopped and its notify thread destroyed before initEngine
                    // builds a fresh NewChatEngine and assigns it to the same field. Results still
                    // parked in _resultManager are left in place.
                    newChatEngine.Stop()
                    newChatEngine.DestroyUiNotifyThread()
                    initEngine()
                    result.success(mapOf("code" to 0))

                }
                "updateChatRoom"->{
                    val subCmd = call.argument<String>("subCmd")
                    val roomId = call.argument<String>("roomId")
                    val reason = call.argument<String>("userId")
                    val param = call.argument<String>("param")
                    val jsonStr = call.argument<String>("data")
                    if(subCmd != null && roomId != null && reason != null && param != null && jsonStr != null){
                        val msgId = newChatEngine.UpdateChatRoom(subCmd.toShort(),roomId.toLong(),reason.toLong(),
                            param.toLong(),jsonStr);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "updateChatRoomEx"->{
                    val subCmd = call.argument<String>("subCmd")
                    val roomId = call.argument<String>("roomId")
                    val reason = call.argument<String>("userId")
                    val param = call.argument<String>("param")
                    val jsonStr = call.argument<ByteArray>("data")
                    val dataLen = call.argument<String>("data_len")
                    if(subCmd != null && roomId != null && reason != null && param != null && jsonStr != null && dataLen != null){
                        val msgId = newChatEngine.UpdateChatRoomEx(subCmd.toShort(),roomId.toLong(),reason.toLong(),
                            param.toLong(),jsonStr,dataLen.toInt());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "urlResquest"->{
                    val cmd = call.argument<String>("cmd")
                    val curPos = call.argument<String>("url")
                    val pageSize = call.argument<String>("port")
                    val param1 = call.argument<String>("param1")
                    val param2 = call.argument<String>("param2")
                    if(cmd != null && curPos != null && pageSize != null && param1 != null && param2 != null){
                        // The "url" and "port" arguments land in curPos and pageSize. The port
                        // goes through toShort, so only -32768..32767 parses; "50000" throws
                        // NumberFormatException.
                        val msgId = newChatEngine.UrlResquest(cmd.toInt(),curPos,pageSize.toShort(),param1.toLong(),param2.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "sendChatRoomMsg"->{
                    val roomId = call.argument<String>("roomId")
                    val msg = call.argument<String>("msg")
                    val dataLen = call.argument<String>("len")
                    if(roomId != null && msg != null && dataLen != null){
                        val msgId = newChatEngine.SendChatRoomMsg(roomId.toLong(),msg,dataLen.toInt());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "sendChatRoomVoiceMsg"->{
                    val roomId = call.argument<String>("roomId")
                    val micPos = call.argument<Int>("micPos")
                    val volume = call.argument<Int>("volume")
                    val msg = call.argument<ByteArray>("msg")
                    val dataLen = call.argument<String>("len")
                    if(roomId != null && micPos != null && volume != null && msg != null && dataLen != null){
                        // Int.toByte keeps only the low 8 bits and never throws, so a micPos or
                        // volume of 300 reaches the engine as 44.
                        val msgId = newChatEngine.SendChatRoomVoiceMsg(roomId.toLong(),micPos.toByte(),volume.toByte(), msg,dataLen.toInt());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "startRoomHeart"->{
                    val roomId = call.argument<Int>("roomId")
                    val micPos = call.argument<Int>("micPos")
                    if(roomId != null && micPos != null){
                        // Here roomId arrives as an Int and is passed without conversion, unlike
                        // the handlers that parse room ids from strings with toLong.
                        val code = newChatEngine.StartRoomHeart(roomId, micPos.toByte());
                        result.success(mapOf("code" to code))
                    }
                }
                "getRoomDrawPoints"->{
                    val roomId = call.argument<Int>("roomId")
                    if(roomId != null ){
                        val msgId = newChatEngine.GetRoomDrawPoints(roomId);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "setPttRemoteAddr"->{
                    val ip = call.argument<String>("ip")
                    val port = call.argument<String>("port")
                    if(ip != null && port != null){
                        // toShort limits the port to -32768..32767. A port such as 50000 throws
                        // NumberFormatException here, whereas setServiceAddr parses its port with
                        // toInt.
                        val code = newChatEngine.SetPttRemoteAddr(ip,port.toShort());
                        result.success(mapOf("code" to code))
                    }
                }
                "getLooseMicUser"->{
                    val roomId = call.argument<Int>("roomId")
                    if(roomId != null ){
                        val msgId = newChatEngine.GetLooseMicUser(roomId);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "pttLogin"->{
                    val msgId = newChatEngine.PttLogin();
                    if(msgId >= 0){
                        _resultManager[msgId.toShort()] = result

                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }
                "pttStart"->{
                    val priority = call.argument<String>("priority")
                    val netQuality = call.argument<String>("net_quality")
                    val name = call.argument<String>("name")

                    if(priority != null && netQuality != null && name != null){
                        val msgId = newChatEngine.PttStart(priority.toByte(),netQuality.toShort(),name);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "pttEnd"->{
                    val msgId = newChatEngine.PttEnd();
                    if(msgId >= 0){
                        _resultManager[msgId.toShort()] = result

                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }
                "pttDisconnect"->{
                    val msgId = newChatEngine.PttDisconnect();
                    if(msgId >= 0){
                        _resultManager[msgId.toShort()] = result

                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }
                "sendMessageToGroup"->{
                    val toGroupId = call.argument<String>("toGroupId")
                    val contentType = call.argument<Int>("contentType")
                    val content = call.argument<String>("content")

                    if(toGroupId != null && contentType != null && content != null){
                        val msgId = newChatEngine.SendMsgToGroup(toGroupId.toLong(),contentType,content);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "setAccountAndPwd"->{
                    val account = call.argument<String>("account")
                    val pwd = call.argument<String>("pwd")
                    val encryptionStr = call.argument<String>("encryption")
                    if(account != null && pwd != null ){
                        newChatEngine.SetPhoneAndPwd(account,pwd)
                    }
                    if(encryptionStr != null){
                        val encryption = encryptionStr.toInt();
                        if(encryption == 1){
                            // pwd may be null here, since only encryption is checked. SetPassword
                            // receives null as its first argument whenever encryption is 1.
                            newChatEngine.SetPassword(null,pwd);
                        }
                    }
                    // This replies 0 whether or not account and pwd were present.
                    result.success(0)

                }
                "setPttAccount"->{
                    val account = call.argument<String>("account")
                    val pwd = call.argument<String>("password")
                    if(account != null && pwd != null ){
                        val code = newChatEngine.SetPttAccount(account,pwd)
                        result.success(mapOf("code" to code))
                    }
                }
                "setPhoneAndVerifyCode"->{
                    val account = call.argument<String>("phone")
                    val pwd = call.argument<String>("verifyCode")
                    if(account != null && pwd != null ){
                        newChatEngine.SetPhoneAndVerifyCode(account,pwd)
                    }
                    // This replies 0 even when phone or verifyCode is missing.
                    result.success(0)
                }
                "sendMessageToUser"->{
                    val toUserId = call.argument<String>("toUserId")
                    val contentType = call.argument<Int>("contentType")
                    val content = call.argument<String>("content")
                    val fromGroupId = call.argument<String>("fromGroupId")

                    if(toUserId != null && contentType != null && content != null && fromGroupId != null){
                        val msgId = newChatEngine.SendMsgToUser(toUserId.toLong(),contentType,content,fromGroupId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "setGroupMemberMute"->{
                    val groupId = call.argument<String>("groupId")
                    val memberId = call.argument<String>("memberId")
                    val mode = call.argument<String>("mode")
                    if(groupId != null && memberId != null && mode != null){
                        val msgId = newChatEngine.SetGroupMemberMute(groupId.toLong(),memberId.toLong(),mode.toByte());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "setGroupMute"->{
                    val groupId = call.argument<String>("groupId")
                    val mode = call.argument<String>("mode")
                    if(groupId != null && mode != null){
                        val msgId = newChatEngine.SetGroupMute(groupId.toLong(),mode.toByte());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "sendMsgToAll"->{
                    val toId = call.argument<String>("toId")
                    val content = call.argument<String>("content")

                    if(toId != null && content != null){
                        val msgId = newChatEngine.SendMsgToAll(toId.toLong(),content);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyUserGender"->{
                    val gender = call.argument<String>("gender")
                    if(gender != null){
                        val msgId = newChatEngine.ModifyUserGender(gender.toByte());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyUserPwd"->{
                    val pwd = call.argument<String>("pwd")
                    if(pwd != null){
                        val msgId = newChatEngine.ModifyUserPwd(pwd);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyUserName"->{
                    val name = call.argument<String>("name")
                    if(name != null){
                        val msgId = newChatEngine.ModifyUserName(name);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyUserArea"->{
                    val area = call.argument<String>("area")
                    if(area != null){
                        val msgId = newChatEngine.ModifyUserArea(area);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyUserPropertyBit"->{
                    val area = call.argument<String>("method")
                    val mode = call.argument<String>("mode")

                    if(area != null && mode != null ){
                        val msgId = newChatEngine.ModifyUserPropertyBit(area.toShort(),mode.toByte());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyUserAvatar"->{
                    val avatar = call.argument<String>("avatar")
                    if(avatar != null){
                        val msgId = newChatEngine.ModifyUserAvatar(avatar);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyUserSignature"->{
                    val signature = call.argument<String>("signature")
                    if(signature != null){
                        val msgId = newChatEngine.ModifyUserSignature(signature);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "sendMessageToDeviceGroup"->{
                    val toGroupId = call.argument<String>("toGroupId")
                    val contentType = call.argument<Int>("contentType")
                    val content = call.argument<String>("content")
                    if(toGroupId != null && contentType != null && content != null ){
                        val msgId = newChatEngine.SendMsgToDeviceGroup(toGroupId.toLong(),contentType,content);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "removeSubscribe"->{
                    val userId = call.argument<String>("userId")
                    if(userId != null){
                        val msgId = newChatEngine.RemoveSubscribeUser(userId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "subscribe"->{
                    val userId = call.argument<String>("userId")
                    if(userId != null){
                        val msgId = newChatEngine.Subscribe(userId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "applyContactAdd"->{
                    val contactId = call.argument<String>("contactId")
                    val applyReason = call.argument<String>("applyReason")
                    val remarkName = call.argument<String>("remarkName")

                    if(contactId != null ){
                        // applyReason and remarkName are not null-checked and are passed to the
                        // engine as they are.
                        val msgId = newChatEngine.ApplyContactAdd(contactId.toLong(),applyReason,remarkName);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "replyContactAdd"->{
                    val contactId = call.argument<String>("contactId")
                    val ok = call.argument<String>("ok")
                    val applyRemarkName = call.argument<String>("applyRemarkName")
                    val replyRemarkName = call.argument<String>("replyRemarkName")


                    if(contactId != null && ok != null){
                        // The third argument is always an empty string, and the two remark names
                        // may be null.
                        val msgId = newChatEngine.ReplyContactAdd(contactId.toLong(),ok.toByte(),"",applyRemarkName,replyRemarkName);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "applyContactAddDirect"->{
                    val contactId = call.argument<String>("contactId")
                    val reason = call.argument<String>("reason")
                    val remarkName = call.argument<String>("remarkName")

                    if(contactId != null && reason != null && remarkName != null){
                        val msgId = newChatEngine.ApplyContactAddDirect(contactId.toLong(),reason,remarkName);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "removeContact"->{
                    val contactId = call.argument<String>("contactId")
                    if(contactId != null){
                        val msgId = newChatEngine.RemoveContact(contactId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "addBlack"->{
                    val contactId = call.argument<String>("contactId")
                    if(contactId != null){
                        val msgId = newChatEngine.AddBlack(contactId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "removeBlack"->{
                    val contactId = call.argument<String>("contactId")
                    if(contactId != null){
                        val msgId = newChatEngine.RemoveBlack(contactId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyContactRemarkName"->{
                    val contactId = call.argument<String>("contactId")
                    val remarkName = call.argument<String>("remarkName")
                    if(contactId != null && remarkName != null){
                        val msgId = newChatEngine.ModifyContactRemarkName(contactId.toLong(),remarkName);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyContact"->{
                    val method = call.argument<String>("method")
                    val modifyJsonStr = call.argument<String>("json")
                    if(method != null && modifyJsonStr != null){
                        val msgId = newChatEngine.ModifyContact(method.toShort(),modifyJsonStr);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "createGroup"->{
                    val name = call.argument<String>("name")
                    val type = call.argument<String>("label")
                    val groupInviteInfoJson = call.argument<String>("extra")
                    // The call gets no reply unless extra, name and label are all present.
                    if(groupInviteInfoJson != null){
                        if (name != null && type != null) {
                            val msgId = newChatEngine.CreateGroup(name,type.toShort(),groupInviteInfoJson);
                            if(msgId >= 0){
                                _resultManager[msgId.toShort()] = result

                            }else{
                                result.success(mapOf("code" to msgId))
                            }
                        }
                    }
                }
                "disbandGroup"->{
                    val groupId = call.argument<String>("groupId")
                    if(groupId != null){
                        val msgId = newChatEngine.DisbandGroup(groupId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "entryGroup"->{
                    val groupId = call.argument<String>("group_id")
                    if(groupId != null){
                        val msgId = newChatEngine.EntryGroup(groupId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "applyAddToGroup"->{
                    val groupId = call.argument<String>("groupId")
                    if(groupId != null){
                        val msgId = newChatEngine.ApplyAddToGroup(groupId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "inviteToGroup"->{
                    val groupId = call.argument<String>("groupId")
                    val userId = call.argument<String>("userId")

                    if(groupId != null && userId != null){
                        val msgId = newChatEngine.InviteToGroup(groupId.toLong(),userId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "removeMemberFromGroup"->{
                    val groupId = call.argument<String>("groupId")
                    val userId = call.argument<String>("userId")

                    if(groupId != null && userId != null){
                        val msgId = newChatEngine.RemoveMemberFromGroup(groupId.toLong(),userId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "replyInviteToGroup"->{
                    val groupId = call.argument<String>("groupId")
                    val userId = call.argument<String>("userId")
                    val ok = call.argument<String>("ok")

                    if(groupId != null && userId != null && ok != null){
                        val msgId = newChatEngine.ReplyInviteToGroup(groupId.toLong(),userId.toLong(),ok.toByte());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "groupAddDirect"->{
                    val groupId = call.argument<String>("groupId")
                    val userId = call.argument<String>("userId")

                    if(groupId != null && userId != null){
                        val msgId = newChatEngine.GroupAddDirect(groupId.toLong(),userId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "agreeMemberInviteToGroup"->{
                    val groupId = call.argument<String>("groupId")
                    val inviteeId = call.argument<String>("inviteeId")
                    val jsonStr = call.argument<String>("jsonStr")

                    if(groupId != null && inviteeId != null){
                        // jsonStr is optional and may reach the engine as null.
                        val msgId = newChatEngine.AgreeMemberInviteToGroup(groupId.toLong(),inviteeId.toLong(),jsonStr);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "removeSelfFromGroup"->{
                    val groupId = call.argument<String>("groupId")
                    if(groupId != null){
                        val msgId = newChatEngine.RemoveSelfFromGroup(groupId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "getGroupData"->{
                    val groupId = call.argument<String>("groupId")
                    if(groupId != null){
                        val msgId = newChatEngine.GetGroupData(groupId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroup"->{
                    val groupId = call.argument<String>("groupId")
                    val method = call.argument<String>("method")
                    val modifyJsonStr = call.argument<String>("json")
                    if(groupId != null && method != null && modifyJsonStr != null){
                        val msgId = newChatEngine.ModifyGroup(groupId.toLong(),method.toShort(),modifyJsonStr);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupName"->{
                    val groupId = call.argument<String>("groupId")
                    val name = call.argument<String>("name")
                    if(groupId != null && name != null){
                        val msgId = newChatEngine.ModifyGroupName(groupId.toLong(),name);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }

                "modifyGroupProperty"->{
                    val groupId = call.argument<String>("groupId")
                    val property = call.argument<String>("property")
                    if(groupId != null && property != null){
                        val msgId = newChatEngine.ModifyGroupProperty(groupId.toLong(),property.toInt());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupPlacard"->{
                    val groupId = call.argument<String>("groupId")
                    val placard = call.argument<String>("placard")
                    if(groupId != null && placard != null){
                        val msgId = newChatEngine.ModifyGroupPlacard(groupId.toLong(),placard);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupRemarkName"->{
                    val groupId = call.argument<String>("groupId")
                    val remarkName = call.argument<String>("remarkName")
                    if(groupId != null && remarkName != null){
                        val msgId = newChatEngine.ModifyGroupRemarkName(groupId.toLong(),remarkName);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupIntroduction"->{
                    val groupId = call.argument<String>("groupId")
                    val introduction = call.argument<String>("introduction")
                    if(groupId != null && introduction != null){
                        val msgId = newChatEngine.ModifyGroupIntroduction(groupId.toLong(),introduction);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupTheme"->{
                    val groupId = call.argument<String>("groupId")
                    val theme = call.argument<String>("theme")
                    if(groupId != null && theme != null){
                        val msgId = newChatEngine.ModifyGroupTheme(groupId.toLong(),theme);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupAvatar"->{
                    val groupId = call.argument<String>("groupId")
                    val avatar = call.argument<String>("avatar")
                    if(groupId != null && avatar != null){
                        val msgId = newChatEngine.ModifyGroupAvatar(groupId.toLong(),avatar);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupMemberLevel"->{
                    val groupId = call.argument<String>("groupId")
                    val memberId = call.argument<String>("memberId")
                    val level = call.argument<String>("level")
                    if(groupId != null && memberId != null && level != null){
                        val msgId = newChatEngine.ModifyGroupMemberLevel(groupId.toLong(),memberId.toLong(),level.toInt());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupMaster"->{
                    val groupId = call.argument<String>("groupId")
                    val masterId = call.argument<String>("masterId")
                    if(groupId != null && masterId != null){
                        val msgId = newChatEngine.ModifyGroupMaster(groupId.toLong(),masterId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "modifyGroupPropertyBit"->{
                    val groupId = call.argument<String>("groupId")
                    val method = call.argument<String>("method")
                    val mode = call.argument<String>("mode")

                    if(groupId != null && method != null && mode != null ){
                        val msgId = newChatEngine.ModifyGroupPropertyBit(groupId.toLong(),method.toShort(),mode.toByte());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "replyAddToGroup"->{
                    val groupId = call.argument<String>("groupId")
                    val applyId = call.argument<String>("applyId")
                    val ok = call.argument<String>("ok")

                    if(groupId != null && applyId != null && ok != null){
                        val msgId = newChatEngine.ReplyAddToGroup(groupId.toLong(),applyId.toLong(),ok.toByte());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "sendMessageToGroupMgr"->{
                    val toGroupId = call.argument<String>("toGroupId")
                    val content = call.argument<String>("content")
                    if(toGroupId != null && content != null ){
                        val msgId = newChatEngine.SendGroupMgrMsg(toGroupId.toLong(),content);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "oneClickLogin"->{
                    val jsonStr = call.argument<String>("jsonStr")
                    if(jsonStr != null ){
                        val msgId = newChatEngine.OneClickLogin(jsonStr);
                        Log.d("oneClickLogin","msgId:${msgId}" )

                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "login"->{
                    val msgId = newChatEngine.Login();
                    Log.e("MainActivity.kt","login>>>>>>>>>>>${msgId}" )
                    if(msgId >= 0){
                        // The login id is kept in loginMsgId as well as in the pending result map.
                        loginMsgId = msgId.toShort()
                        _resultManager[loginMsgId] = result
                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }
                "unregister"->{
                    val msgId = newChatEngine.UnRegisterUser();
                    if(msgId >= 0){
                        _resultManager[msgId.toShort()] = result

                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }
                "setServiceAddr"->{
                    val ip = call.argument<String>("ip")
                    val port = call.argument<String>("port")
                    if(ip != null && port != null){
                        newChatEngine.SetServiceAddr(ip,port.toInt());
                        result.success(0)

                    }
                }
                "pttLoginOut"->{
                    val msgId = newChatEngine.PttLoginOut();
                    if(msgId >= 0){
                        _resultManager[msgId.toShort()] = result

                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }

                "getUserData"->{
                    val msgId = newChatEngine.GetUserData();
                    if(msgId >= 0){
                        _resultManager[msgId.toShort()] = result

                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }
                "getRoomData"->{
                    val roomId = call.argument<String>("roomId")
                    if(roomId != null ){
                        val msgId = newChatEngine.GetRoomData(roomId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }
                "setLocalUserData"->{
                    val userDataJSON = call.argument<String>("userDataJson")
                    // The "messageId" argument is read into isNewLogin and passed as a Long.
                    val isNewLogin = call.argument<String>("messageId")
                    if(userDataJSON != null && isNewLogin != null){
                        // The engine's return value is replied directly, not wrapped in a {"code":
                        // ...} map.
                        result.success(newChatEngine.SetLocalUserData(userDataJSON,isNewLogin.toLong()))
                    }
                }
                "setLocalMaxMessageId"->{
                    val messageId = call.argument<String>("messageId")
                    if(messageId != null){
                        // This replies 0 without waiting for any engine result.
                        newChatEngine.SetLocalMaxMessageId(messageId.toLong());
                        result.success(0)
                    }
                }
                "getNewMessage"->{
                    // The reply is 0 immediately. Any messages are expected to arrive later as
                    // channel events.
                    newChatEngine.GetNewMessage();
                    result.success(0)
                }


                "setLogLevel"->{
                    val level = call.argument<String>("level")
                    if(level != null){
                        newChatEngine.SetLoglevel(level.toInt());
                        result.success(0)
                    }
                }
                "revokeMessage"->{
                    val toType = call.argument<String>("toType")
                    val toId = call.argument<String>("toId")
                    val messageId = call.argument<String>("messageId")
                    if(toType != null && toId != null && messageId != null){
                        val msgId =  newChatEngine.RevokMsg(toType.toByte(), toId.toLong(), messageId.toLong());
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }

                "isGPSOpen"->{
                    result.success(CYUtils.isOpen(context))
                }
                "openGPS"->{
                    val intent =  Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // The settings screen opens with request code 3. The same number is the key
                    // for this pending result.
                    startActivityForResult(intent, MESSAGE_LOCATION_SERVER)

                    // This shares the key space with engine message ids, so an engine request
                    // whose id is also 3 lands on the same entry, and whichever is stored last
                    // replaces the other.
                    _resultManager[MESSAGE_LOCATION_SERVER.toShort()] = result

                }
                "playRing"->{
                    CYUtils.defaultMediaPlayer(activity)
                    result.success(0)
                }
                //地图跳转
                "planRoute"->{
                    val lat = call.argument<String>("lat")
                    val lng = call.argument<String>("lng")
                    val name = call.argument<String>("name")
                    val mapType = call.argument<String>("mapType")?.toInt()
                    var intent:Intent = Intent();
                    // mapType 0 opens Baidu Maps, 1 Amap and 2 Tencent Map, matching the packages
                    // checked in getMapAvailable. For a missing or other value the intent carries
                    // no data.
                    if(mapType == 0){
                        intent.setData(Uri.parse("baidumap://map/direction?destination=${lat},${lng}&coord_type=bd09ll&mode=driving&src=com.jaltatix.chat"));
                    }else if(mapType == 1){
                        intent.setData(Uri.parse("androidamap://route?sourceApplication=com.jaltatix.chat&dlat=${lat}&dlon=${lng}&dname=${name}&dev=0&m=0&t=0"));
                    }else if(mapType == 2){
                        intent.setData(Uri.parse("qqmap://map/routeplan?type=drive&to=${name}&tocoord=${lat},${lng}&referer=com.jaltatix.chat"));
                    }

                    startActivity(intent);
                    result.success(0)
                }
                "openFile"->{
                    val filePath = call.argument<String>("filePath")
                    if(filePath != null){
                        val intent = Intent()
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.setAction(Intent.ACTION_VIEW)
                        val file = File(filePath)
                        val mimeType = CYUtils.getMIMEType(filePath)
                        Log.d("openFile", "文件类型:${mimeType}")
                        if (Build.VERSION.SDK_INT >= 24) {
                            val uriForFile = FileProvider.getUriForFile(this, "fileprovider", file)
                            intent.setDataAndType(uriForFile, mimeType)
                            CYUtils.grantUriPermission(this, uriForFile, intent)
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), mimeType)
                        }
                        startActivity(intent)
                        Intent.createChooser(intent, "请选择对应的软件打开该文件")
                    }
                    // This replies null even when filePath is missing.
                    result.success(null)
                }
                "openAppDetailSetting"->{
                    var intent = Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The "package:" URI selects this app's own details page.
                    intent.setData(Uri.fromParts("package", context.packageName, null));
                    startActivity(intent);
                    result.success(0)
                }
                "openNotificationSettings"->{
                    var intent = Intent()
                    // API 26 and up read the package from "android.provider.extra.APP_PACKAGE".
                    // API 21 to 25 read "app_package" and "app_uid" instead. Below 21 the intent
                    // stays empty.
                    if (Build.VERSION.SDK_INT >= 26) {
                        // android 8.0引导
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                        intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        // android 5.0-7.0
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                        intent.putExtra("app_package", context.packageName)
                        intent.putExtra("app_uid", context.applicationInfo.uid)
                    }
                    startActivity(intent)
                    result.success(0)
                }
                "openWhiteListSettings"->{
                    // In each try/catch chain the next package is tried only when startActivity
                    // for the previous one throws. Brands without a chain, such as xiaomi and
                    // vivo, let the exception leave the handler before result.success(0) is
                    // reached.
                    when(CYUtils.getBrand()){
                        "huawei"->{
                            try{
                                showActivity(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                                )
                            }catch(e:Exception){
                                showActivity(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
                                )
                            }
                        }
                        "xiaomi"->{
                            showActivity(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity")
                        }
                        "oppo"->{
                            try {
                                showActivity("com.coloros.phonemanager")
                            } catch (e1: Exception) {
                                try {
                                    showActivity("com.oppo.safe")
                                } catch (e2: Exception) {
                                    try {
                                        showActivity("com.coloros.oppoguardelf")
                                    } catch (e3: Exception) {
                                        showActivity("com.coloros.safecenter")
                                    }
                                }
                            }

                        }
                        "vivo"->{
                            showActivity("com.iqoo.secure")
                        }
                        "meizu"->{
                            showActivity("com.meizu.safe")
                        }
                        "samsung"->{
                            try {
                                showActivity("com.samsung.android.sm_cn")
                            } catch (e: Exception) {
                                showActivity("com.samsung.android.sm")
                            }
                        }
                        "letv"->{
                            showActivity(
                                    "com.letv.android.letvsafe",
                                    "com.letv.android.letvsafe.AutobootManageActivity"
                            )
                        }
                        "smartisan"->{
                            showActivity("com.smartisanos.security")
                        }
                        "honor"->{
                            try{
                                showActivity(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                                )
                            }catch(e:Exception){
                                showActivity(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
                                )
                            }
                        }

                    }

                    result.success(0)
                }
                "getMapAvailable"->{
                    // Each flag reports whether that map app's package is available. planRoute
                    // uses the same three apps for mapType 0, 1 and 2.
                    val bmap = CYUtils.isAvailable(context, "com.baidu.BaiduMap")
                    val amap = CYUtils.isAvailable(context, "com.autonavi.minimap")
                    val tmap = CYUtils.isAvailable(context, "com.tencent.map")

                    result.success(mapOf("bmap" to bmap,"amap" to amap,"tmap" to tmap))
                    //百度地图 com.baidu.BaiduMap
                    //高德地图 com.autonavi.minimap
                    //腾讯地图 com.tencent.map
                }
                "changeAccount"->{
                    val modifyJsonStr = call.argument<String>("jsonStr")
                    if(modifyJsonStr != null){
                        val msgId = newChatEngine.ChangeAccount(modifyJsonStr);
                        if(msgId >= 0){
                            _resultManager[msgId.toShort()] = result

                        }else{
                            result.success(mapOf("code" to msgId))
                        }
                    }
                }

            }
        }
    }

    /**
     * Starts an explicit component. An uninstalled package makes startActivity throw, which the
     * brand chains use to move to the next candidate.
     */
    private fun showActivity(packageName:String,activityDir:String){
        var intent = Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(ComponentName(packageName, activityDir));
        startActivity(intent);

    }

    private fun showActivity(packageName: String){
        // Inside an Activity this assignment goes through setIntent, so it replaces the activity's
        // own intent as well as the one being launched. getLaunchIntentForPackage returns null
        // when the package has no launcher entry.
        intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(intent);

    }

    private val netWorkStateCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            // Losing any network resets the state to NONE, even if another network is still up.
            CYUtils.netWorkState = CYUtils.NONE
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Cellular is checked first, so a network that reports both cellular and Wi-Fi is
            // recorded as MOBILE. Other transports leave the previous state unchanged.
            if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                CYUtils.netWorkState = CYUtils.MOBILE
            }else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                CYUtils.netWorkState = CYUtils.WIFI
            }
        }
    }

    private fun initConnectListener(){
        // onDestroy unregisters under the same version check, so registration and unregistration
        // stay paired.
        if(CYUtils.getBuildVersion() >= 1017){
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
                registerDefaultNetworkCallback(netWorkStateCallback)
            }
        }

    }

    override fun onResume() {
        super.onResume()

        // TTS, the sdcard directories and Wi-Fi are set up only after a successful engine init.
        // After a failed init every resume skips them.
        if (!initStatus) return

        TTS.getInstance().init(this);
        FileUtil.initDirectory_sdcard(context)
        CYUtils.initWifi()

    }


    override fun onPause() {
        var isPttEmpty = true
        if(this::newChatEngine.isInitialized){
            // IsPttEmpty is read before AppOnPause runs, and only 0 counts as empty. An engine
            // that was never assigned is treated as empty.
            isPttEmpty = newChatEngine.IsPttEmpty == 0
            newChatEngine.AppOnPause()
        }
        if(isPttEmpty){
            // A mic position of -1 is broadcast only when no PTT is active. Otherwise the remote
            // view keeps its last state.
            CyStateCenter.instance.registerRemoteViewInMainActivity(
                    mutableMapOf(
                            "voice_call_btn_mic_pos" to -1)
            )
            CyStateCenter.instance.sendBroadcast()
        }
        super.onPause()
    }


    override fun onDestroy() {
        // The engine is stopped before TTS is released and the network callback removed, and
        // super.onDestroy runs last.
        if(this::newChatEngine.isInitialized){
            newChatEngine.Stop()
            newChatEngine.DestroyUiNotifyThread()
        }

        TTS.getInstance().release();

        if(CYUtils.getBuildVersion() >= 1017){
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
                unregisterNetworkCallback(netWorkStateCallback)

            }

        }

        super.onDestroy()
    }

    /**
     * Returns -1 when the engine was never assigned, so callers get a failure value instead of an
     * exception.
     */
    private fun runNative(message: String, len: Int): Int {
        if(this::newChatEngine.isInitialized){
            return newChatEngine.RunNative(message,len);
        }
        return -1
    }

    private fun callbackFlutter(funName:String,message:String){
        // EventSink must be called on the platform main thread, so engine callbacks from other
        // threads are posted through runOnUiThread. With no listener the event is dropped.
        runOnUiThread {
            eventSink?.success(hashMapOf<String,String>(
                    "funName" to funName,
                    "message" to message
            ))
        }
    }

    /**
     * Sends one event tagged UI_NOTIFY_HTTP_RET: args1 becomes code, args2 offset and args3 count,
     * and jsonStr is passed through unchanged as message.
     */
    fun UI_Notify_HTTP_Work_Finish(actName:String,args1: Int, args2: Int, args3: Int, jsonStr: String) {
        var result = hashMapOf<String,Any>()
        result["funName"] = "UI_NOTIFY_HTTP_RET"

        result["actName"] = actName
        result["code"] = args1
        result["offset"] = args2
        result["count"] = args3

        result["message"] = jsonStr
        runOnUiThread {
            eventSink?.success(result)

        }



    }

    fun UI_Notify_Msg(args1: Short, args2: String) {
    }

    fun onFromNative(funName: String, message: String) {
        Log.e("FromNative",">>>>>>>>>>>>>>>>>>>>>>>>>>${funName}")
        Log.e("FromNative","${message}")
        // Only UI_Notify_HTTP is forwarded to Flutter. Every other funName is only logged.
        if (funName == "UI_Notify_HTTP") {
            callbackFlutter("UI_NOTIFY_HTTP_RET", message);

        }
    }

    /**
     * These events carry command and messageId instead of funName. Newlines are stripped from
     * message, so "a\nb" arrives as "ab".
     */
    fun UI_Notify_Function(command:String, messageId:String, code:String, message:String) {
        var result = hashMapOf<String,Any>()
        result["command"] = command
        result["messageId"] = messageId

        result["code"] = code


        if(message.isEmpty()){
            result["message"] = ""
        }else{
            result["message"] = message.replace("\n","")
        }

        runOnUiThread {
            eventSink?.success(result)

        }
    }


    /**
     * Events posted before Flutter starts listening, or after it cancels, are dropped because
     * eventSink is null.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Builds the same event shape as UI_Notify_Function, with newlines removed from message.
     */
    fun onFunctionResult(command:String, messageId:String, code:String, message:String){
        var result = hashMapOf<String,Any>()
        result["command"] = command
        result["messageId"] = messageId

        result["code"] = code


        if(message.isEmpty()){
            result["message"] = ""
        }else{
            result["message"] = message.replace("\n","")
        }

        runOnUiThread {
            eventSink?.success(result)

        }

    }

    fun onCallback(funName:String, message:String){
        runOnUiThread {
            eventSink?.success(hashMapOf<String,String>(
                    "funName" to funName,
                    "message" to message
            ))
        }
    }

}
