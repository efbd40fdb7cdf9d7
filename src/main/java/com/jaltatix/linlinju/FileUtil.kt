/*
 * Mirrors the packaged assets tree into the app's external files folder. A recursive walk descends
 * into asset folders and copies each leaf to the same relative path. Files already there are
 * overwritten on every start, and a copy error stops the rest of the walk.
 */
package com.jaltatix.linlinju

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * The app's folder on external storage (its external files folder): the assets are copied there at
 * start, and the engine keeps its files there.
 */
object FileUtil {
    // Copies every file under the app's assets into the folder, keeping the asset paths. A failed
    // copy is logged; the start goes on.
    fun openAssetsToSdCard(activity: Activity) {
        // getExternalFilesDir returns null when shared storage is unavailable, and then nothing is
        // copied.
        val folder = activity.getExternalFilesDir(null) ?: return
        try {
            copyAssets(activity, "", folder)
        } catch (e: IOException) {
            Log.e("FileUtil", "openAssetsToSdCard: $e")
        }
    }

    private fun copyAssets(activity: Activity, path: String, folder: File) {
        val names = activity.assets.list(path) ?: return
        // An empty listing is treated as a file. For example, "web/index.html" lists no children,
        // so folder/web is created and the asset is written to folder/web/index.html.
        if (names.isEmpty()) {
            val target = File(folder, path)
            target.parentFile?.mkdirs()
            activity.assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
            return
        }
        for (name in names) {
            // Children of the root get no leading slash, which keeps asset paths relative, such as
            // "web/index.html".
            copyAssets(activity, if (path.isEmpty()) name else "$path/$name", folder)
        }
    }

    // Makes sure the folder exists.
    fun initDirectory_sdcard(context: Context) {
        context.getExternalFilesDir(null)?.mkdirs()
    }
}
