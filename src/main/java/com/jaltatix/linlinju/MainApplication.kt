/*
 * Stores the Application object in a static field when the process creates it, so helpers without
 * a Context can reach it.
 */
package com.jaltatix.linlinju

import android.app.Application

/**
 * The app's Application, named in the manifest. It gives the helpers whose calls carry no context
 * (CYUtils.initWifi, CYUtils.getBuildVersion, CyStateCenter.sendBroadcast) the application context.
 */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This is set after super.onCreate; reading the lateinit instance before this line runs
        // throws UninitializedPropertyAccessException.
        instance = this
    }

    companion object {
        lateinit var instance: MainApplication
    }
}
