/*
 * Encodes bitmaps as JPEG near a 100 KB budget, then either decodes the result back into a bitmap
 * or writes it to the app cache; it also formats a compact timestamp string.
 */
package com.work.parttime.job.nn123.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileCompressUtil {
    /**
     * JPEG bytes, quality lowered in steps of 10 until they fit in about 100 KB.
     */
    private fun toJpeg(image: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        var quality = 100
        do {
            output.reset()
            image.compress(Bitmap.CompressFormat.JPEG, quality, output)
            quality -= 10
        } while (output.size() > 100 * 1024 && quality > 0)
        return output.toByteArray()
    }

    fun compressImage(image: Bitmap): Bitmap {
        val bytes = toJpeg(image)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun saveFile(bitmap: Bitmap, name: String, context: Context): String {
        // An existing file of the same name is overwritten.
        val file = File(context.cacheDir, "$name.jpg")
        file.writeBytes(toJpeg(bitmap))
        return file.absolutePath
    }

    fun getTimeNow(): String {
        return SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
    }
}
