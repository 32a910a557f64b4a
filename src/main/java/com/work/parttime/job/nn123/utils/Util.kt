/*
 * Turns a bitmap into JPEG bytes at quality 85 in one pass, and can recycle the bitmap afterwards.
 */
package com.work.parttime.job.nn123.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object Util {
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output)
        if (needRecycle) bmp.recycle()
        return output.toByteArray()
    }
}
