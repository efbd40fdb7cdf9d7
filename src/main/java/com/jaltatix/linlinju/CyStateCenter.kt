/*
 * Collects remote-view values by key and sends them all in one broadcast limited to this app's
 * package. A later value for a key replaces the earlier one, and each send carries the whole map
 * collected so far, not only the latest change. Both methods lock the same instance, so a send
 * never sees a putAll that is only partly applied.
 */
package com.jaltatix.linlinju

import android.content.Intent

/**
 * Keeps the state that the app's remote views (notification and widget) show, and broadcasts it
 * to them within this app, each kept value as an extra of the Intent.
 */
class CyStateCenter private constructor() {
    private val state = mutableMapOf<String, Any>()

    @Synchronized
    fun registerRemoteViewInMainActivity(values: Map<String, Any>) {
        state.putAll(values)
    }

    @Synchronized
    fun sendBroadcast() {
        val app = MainApplication.instance
        val intent = Intent(ACTION_REMOTE_VIEW_STATE).setPackage(app.packageName)
        for ((key, value) in state) {
            // Int and Boolean values keep their types as extras. Any other value arrives as its
            // toString, so a receiver must read a Long, for example, as a String.
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        app.sendBroadcast(intent)
    }

    companion object {
        const val ACTION_REMOTE_VIEW_STATE = "com.jaltatix.linlinju.REMOTE_VIEW_STATE"

        val instance = CyStateCenter()
    }
}
