/*
 * Wraps one-off Android system calls that the activity makes: brand, location providers, the
 * notification sound, MIME lookup, URI grants, installed packages, the app's version code, and the
 * current connection type. netWorkState is the only shared state, and it is volatile so that a
 * write from a callback thread reaches readers on other threads. initWifi and getBuildVersion get
 * their Context from MainApplication.instance, so they must not run before
 * MainApplication.onCreate has set it.
 */
package com.jaltatix.linlinju

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap

/**
 * Device helpers of MainActivity: brand, location, sound, files, installed apps and network state.
 */
object CYUtils {
    /**
     * These three constants are the only values initWifi ever stores in netWorkState.
     */
    const val NONE = 0
    const val MOBILE = 1
    const val WIFI = 2

    // The current network, kept by MainActivity's network callback and by initWifi.
    @Volatile
    var netWorkState = NONE

    // The device brand in lower case, as the brand checks compare it ("xiaomi", "huawei", ...).
    fun getBrand(): String = Build.BRAND.lowercase()

    // Location is on when either the GPS or the network provider is enabled.
    fun isOpen(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    // Plays the default notification sound once; the player is released when it completes.
    fun defaultMediaPlayer(activity: Activity) {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // MediaPlayer.create returns null when the sound cannot be prepared; the safe call then
        // skips playback without raising an error.
        MediaPlayer.create(activity, uri)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }

    // The MIME type that the file's extension names, or "*/*" when the extension is unknown.
    fun getMIMEType(path: String): String {
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    }

    // Lets every app that can handle the intent read and write the content URI.
    fun grantUriPermission(context: Context, uri: Uri, intent: Intent) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity with this intent could pick; each matching package gets
        // both grants.
        for (info in context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, flags)
        }
    }

    // Whether the package is installed.
    fun isAvailable(context: Context, packageName: String): Boolean {
        return try {
            // Flags 0 asks for no extra package data, because only whether the lookup throws
            // matters.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // This app's version code, as the manifest gives it.
    fun getBuildVersion(): Int {
        // Reads the deprecated Int versionCode field, which is why the deprecation warning is
        // suppressed.
        val app = MainApplication.instance
        @Suppress("DEPRECATION")
        return app.packageManager.getPackageInfo(app.packageName, 0).versionCode
    }

    // Sets netWorkState from the active connection, cellular first, as the network callback does.
    fun initWifi() {
        val connectivityManager = MainApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Cellular is tested before Wi-Fi, so a network that reports both transports counts as
        // MOBILE. When there is no active network, the capabilities are null and the state is
        // NONE.
        netWorkState = when {
            capabilities == null -> NONE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> MOBILE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
            else -> NONE
        }
    }
}
