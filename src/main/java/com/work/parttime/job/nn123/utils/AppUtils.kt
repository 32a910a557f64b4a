/*
 * Two small helpers: one checks whether a package is installed, and one loads a bitmap from an
 * http URL or a local path; each reports failure as false or null.
 */
package com.work.parttime.job.nn123.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

object AppUtils {
    fun isInstall(context: Context, packageName: String): Boolean {
        return try {
            // This throws when the package is absent, and the catch turns that into false.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * An http URL is fetched (call it off the main thread), anything else is read as a file path.
     */
    fun GetLocalOrNetBitmap(url: String?): Bitmap? {
        return try {
            // A null url throws here as well, so it also ends as null.
            if (url!!.startsWith("http")) URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            else BitmapFactory.decodeFile(url)
        } catch (e: Exception) {
            null
        }
    }
}
