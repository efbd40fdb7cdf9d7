package com.jaltatix.linlinju

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.annotation.NonNull
import androidx.core.content.FileProvider

import com.jaltatix.NewChatEngine
import com.mob.MobSDK
import com.mob.pushsdk.MobPush

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.util.LinkedList

import org.json.JSONObject

/**
 * Bridges the "com.jaltatix.chat" method channel to NewChatEngine and pushes engine callbacks to
 * Flutter through the event sink this class holds as a StreamHandler.
 */
class MainActivity: FlutterActivity(), EventChannel.StreamHandler {
    private val CHANNEL = "com.jaltatix.chat"
    private val BACK_DESKTOP_CHANNEL = "android/back/desktop"
    private val NOTIFY_EVENT = "com.jaltatix.chat/notify"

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
     * Holds toPage events raised before Flutter subscribes. They are drained only after a
     * successful login, never in onListen.
     */
    private var eventQueue: LinkedList<Map<String, String?>> = LinkedList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStatusBarColor exists only from API 21; older devices keep the theme's status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT)
        }

        // The engine itself is made and started by initEngine, from configureFlutterEngine.
        initConnectListener()
        toFlutterPage(intent.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored and its data routed here, once; onResume routes nothing.
        setIntent(intent)
        toFlutterPage(intent.data)
    }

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
                newChatEngine.StartUiNotifyThread()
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

    /**
     * 申请忽略电池优化
     * @param activity
     * @return 是否开启
     */
    private fun requestIgnoringBatteryOptimizations(activity: Activity): Boolean {
        // Stays true below API 23, or if an exception is thrown before the check.
        var isIgnoring = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val mPowerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                isIgnoring = mPowerManager.isIgnoringBatteryOptimizations(activity.packageName)
                Log.e("batteryOptimizations", ">>>>>>>>$isIgnoring")
                // The value returned is the state before the user answers; the answer comes back
                // under REQUEST_IGNORE_BATTERY_CODE.
                if (!isIgnoring) {
                    val intent: Intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + activity.packageName))
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    activity.startActivityForResult(intent, REQUEST_IGNORE_BATTERY_CODE)
                }
            }
        } catch (e: Exception) {
            e.message?.let { Log.e("batteryOptimizations", it) }
        }
        return isIgnoring
    }

    companion object {
        private const val REQUEST_IGNORE_BATTERY_CODE = 1

        // UI-thread bodies of the callbacks with the longest argument lists; each callback posts
        // a Runnable (the ...Event and ...Result classes), whose run() hands the captured values
        // on to the function here that it names.
        fun sendReplyAddContactEvent(messageId: Long, messageTime: Int, fromUserId: Long, applyId: Long, mode: Byte, replyPhone: String, replyName: String, replyAvatar: String, replyRemarkName: String, gender: Byte, area: String, signature: String, activity: MainActivity) {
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
            activity.eventSink?.success(infoMap)
        }

        fun sendReplyAddToGroupEvent(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, memberId: Long, mode: Byte, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, memberRemarkName: String, gender: Byte, area: String, signature: String, activity: MainActivity) {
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
            activity.eventSink?.success(map)
        }

        fun sendReplyInviteToGroupEvent(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, inviteId: Long, mode: Byte, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, memberRemarkName: String, gender: Byte, area: String, signature: String, activity: MainActivity) {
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
            activity.eventSink?.success(map)
        }

        fun sendGroupAddDirectEvent(messageId: Long, messageTime: Int, fromUserId: Long, groupId: Long, memberId: Long, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, remarkName: String, property: Int, gender: Byte, area: String, signature: String, activity: MainActivity) {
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
            activity.eventSink?.success(event)
        }

        fun answerReplyAddGroup(code: Short, groupId: Long, askId: Long, mode: Byte, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, memberRemarkName: String, gender: Byte, area: String, signature: String, activity: MainActivity, msgId: Short) {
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

            val result = activity._resultManager[msgId]
            result?.success(map)
            activity._resultManager.remove(msgId)
        }

        // Runs on the UI thread for handleReplyInviteToGroup.
        fun answerReplyInviteToGroup(code: Short, groupId: Long, inviteId: Long, mode: Byte, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, memberRemarkName: String, gender: Byte, area: String, signature: String, activity: MainActivity, msgId: Short) {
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
            val result = activity._resultManager[msgId]
            if(result!=null) {
                result.success(map)
            }
            // Removal follows the reply so a repeated message id cannot answer the same Flutter call
            // twice. The entry is removed even when nothing was sent.
            activity._resultManager.remove(msgId)
        }

        fun answerGroupAddDirect(code: Short, groupId: Long, operatorId: Long, memberId: Long, memberPhone: String, memberName: String, memberAvatar: String, memberLevel: Short, remarkName: String, property: Int, gender: Byte, area: String, signature: String, activity: MainActivity, msgId: Short) {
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
            activity._resultManager[msgId]?.success(map);
            activity._resultManager.remove(msgId);
        }
    }

    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // The engine is created before the method handler is registered, so every handler runs
        // after initEngine has finished, whether it succeeded or not.
        initEngine();

        val mNotificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Built once here and shared by every call on CHANNEL. One Notification instance is reused
        // by every updateBadge call. Each call posts it with id 0, which replaces the previous one.
        val builder: Notification.Builder = Notification.Builder(this)
        builder.setContentTitle("title").setContentText("text")
        val notification: Notification = builder.build()   // 获取构建好的Notification

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BACK_DESKTOP_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "backDesktop") {
                // Replies first; with false, moveTaskToBack only moves the task when this activity
                // is its root.
                result.success(true)
                moveTaskToBack(false)
                return@setMethodCallHandler
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            onChatMethodCall(notification, mNotificationManager, call, result)
        }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, NOTIFY_EVENT)
            .setStreamHandler(this)

    }

    private fun onChatMethodCall(notification: Notification, notificationManager: NotificationManager, call: MethodCall, result: MethodChannel.Result) {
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
                val userId = call.argument<String>("userId")
                val param = call.argument<String>("param")
                val jsonStr = call.argument<String>("data")
                if(subCmd != null && roomId != null && userId != null && param != null && jsonStr != null){
                    val msgId = newChatEngine.UpdateChatRoom(subCmd.toShort(),roomId.toLong(),userId.toLong(),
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
                val userId = call.argument<String>("userId")
                val param = call.argument<String>("param")
                val data = call.argument<ByteArray>("data")
                val dataLen = call.argument<String>("data_len")
                if(subCmd != null && roomId != null && userId != null && param != null && data != null && dataLen != null){
                    val msgId = newChatEngine.UpdateChatRoomEx(subCmd.toShort(),roomId.toLong(),userId.toLong(),
                        param.toLong(),data,dataLen.toInt());
                    if(msgId >= 0){
                        _resultManager[msgId.toShort()] = result

                    }else{
                        result.success(mapOf("code" to msgId))
                    }
                }
            }
            "urlResquest"->{
                val cmd = call.argument<String>("cmd")
                val url = call.argument<String>("url")
                val port = call.argument<String>("port")
                val param1 = call.argument<String>("param1")
                val param2 = call.argument<String>("param2")
                if(cmd != null && url != null && port != null && param1 != null && param2 != null){
                    // The port goes through toShort, so only -32768..32767 parses; "50000"
                    // throws NumberFormatException.
                    val msgId = newChatEngine.UrlResquest(cmd.toInt(),url,port.toShort(),param1.toLong(),param2.toLong());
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
                val phone = call.argument<String>("phone")
                val verifyCode = call.argument<String>("verifyCode")
                if(phone != null && verifyCode != null ){
                    newChatEngine.SetPhoneAndVerifyCode(phone,verifyCode)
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
                val method = call.argument<String>("method")
                val mode = call.argument<String>("mode")

                if(method != null && mode != null ){
                    val msgId = newChatEngine.ModifyUserPropertyBit(method.toShort(),mode.toByte());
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
                val label = call.argument<String>("label")
                val groupInviteInfoJson = call.argument<String>("extra")
                // The call gets no reply unless extra, name and label are all present.
                if(groupInviteInfoJson != null){
                    if (name != null && label != null) {
                        val msgId = newChatEngine.CreateGroup(name,label.toShort(),groupInviteInfoJson);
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
                val messageId = call.argument<String>("messageId")
                if(userDataJSON != null && messageId != null){
                    // The engine's return value is replied directly, not wrapped in a {"code":
                    // ...} map.
                    result.success(newChatEngine.SetLocalUserData(userDataJSON,messageId.toLong()))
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
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // android 8.0引导
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

            "requestIgnoringBatteryOptimizations"->{
                result.success(requestIgnoringBatteryOptimizations(activity))
            }
            "runNative"->{
                val message = call.argument<String>("message")
                val len = call.argument<String>("len")
                if(message != null && len != null){
                    result.success(runNative(message, len.toInt()))
                }
            }
        }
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
        // Storing the sink does not flush eventQueue; handleLogin does that once the login
        // succeeds.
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

    /**
     * Starts an explicit component. An uninstalled package makes startActivity throw, which the
     * brand chains use to move to the next candidate.
     */
    private fun showActivity(packageName: String, activityName: String) {
        val intent = Intent()
        intent.component = ComponentName(packageName, activityName)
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


    /**
     * Bridges native engine callbacks to Flutter. Each Flutter request waits in _resultManager under
     * its Short message id. The matching handle* callback answers it once and then removes the entry,
     * so a repeated reply for the same id finds nothing and is dropped.
     */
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
        runOnUiThread(ReplyAddGroupResult(code, groupId, askId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, this, msgId))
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
        runOnUiThread(ReplyInviteToGroupResult(code, groupId, inviteId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, this, msgId))
    }

    // These handlers complete pending Flutter method results on the UI thread, keyed by message id.

    /**
     * Same reply pattern as answerReplyInviteToGroup. Look up by msgId, send the map, then drop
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
            val map = mapOf<String, Any>(
                "code" to code,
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



    // Handlers that pass native results back to Flutter through the pending result map.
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
        runOnUiThread(GroupAddDirectResult(code, groupId, operatorId, memberId, memberPhone, memberName, memberAvatar, memberLevel, remarkName, property, gender, area, signature, this, msgId))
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

    fun handleOneClickLogin(msgId: Short, code: Short, pwd: String, token: String, phone: String){
        runOnUiThread {
            val map : Map<String, Any?> = mapOf("code" to code, "pwd" to pwd, "token" to token, "phone" to phone);
            _resultManager[msgId]?.success(map);
            _resultManager.remove(msgId);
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
        runOnUiThread(ReplyAddContactEvent(messageId, messageTime, fromUserId, applyId, mode, replyPhone, replyName, replyAvatar, replyRemarkName, gender, area, signature, this))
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
        runOnUiThread(ReplyAddToGroupEvent(messageId, messageTime, fromUserId, groupId, memberId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, this))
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
        runOnUiThread(ReplyInviteToGroupEvent(messageId, messageTime, fromUserId, groupId, inviteId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, this))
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



    /*
     * One activity hosts Flutter and also feeds a single event stream. Every notification is a map
     * whose "event" key tells the Dart side which kind it is, so that string and the other key names
     * must match the Dart listener exactly.
     */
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
        runOnUiThread(GroupAddDirectEvent(messageId, messageTime, fromUserId, groupId, memberId, memberPhone, memberName, memberAvatar, memberLevel, remarkName, property, gender, area, signature, this))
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
}
