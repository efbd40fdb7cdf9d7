package com.jaltatix.linlinju

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.jaltatix.NewChatEngine
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedList

class MainActivity : FlutterActivity(), EventChannel.StreamHandler {
    private val CHANNEL = "com.jaltatix.chat"
    private val CHANNEL2 = "android/back/desktop"
    private val NOTIFY_EVENT = "com.jaltatix.chat/notify"

    private lateinit var newChatEngine: NewChatEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStatusBarColor exists only from API 21; older devices keep the theme's status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT)
        }

        newChatEngine = NewChatEngine(this)
        initEngine()
        toFlutterPage(intent.data)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume as well as in onCreate, so a first launch routes the same data
        // twice.
        toFlutterPage(intent.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent lets the onResume that follows route by its data instead of the
        // launch intent's.
        setIntent(intent)
    }

    private fun initEngine() {
        // Engine start runs off the main thread, and the notify thread starts only after Init
        // returns.
        val thread = Thread {
            newChatEngine.Init()
            newChatEngine.StartUiNotifyThread()
        }
        thread.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The notify thread is torn down before the engine is stopped.
        newChatEngine.DestroyUiNotifyThread()
        newChatEngine.Stop()
    }

    // Flutter跳转原生
    private var _call: MethodCall? = null
    private var eventSink: EventChannel.EventSink? = null
    private var loginMsgId: Short = 0
    /**
     * Pending Flutter results keyed by a Short message id.
     */
    private var _resultManager: MutableMap<Short, MethodChannel.Result> = mutableMapOf()

    // Service Server返回的消息
    private val MESSAGE_LOCATION_SERVER = 887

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
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val mNotificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Built once here and shared by every call on CHANNEL.
        val builder: Notification.Builder = Notification.Builder(this)
        builder.setContentTitle("title").setContentText("text")
        val notification: Notification = builder.build()   // 获取构建好的Notification

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL2).setMethodCallHandler { call, result ->
            if (call.method == "backDesktop") {
                // Replies first; with false, moveTaskToBack only moves the task when this activity
                // is its root.
                result.success(true)
                moveTaskToBack(false)
                return@setMethodCallHandler
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            configureFlutterEngine_lambda_3(notification, mNotificationManager, call, result)
        }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, NOTIFY_EVENT)
            .setStreamHandler(this)

    }

    private var eventQueue: LinkedList<Map<String, String?>> = LinkedList()
}
