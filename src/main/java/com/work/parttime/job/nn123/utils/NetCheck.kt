/*
 * Finds a reachable API host. A worker thread probes the configured hosts in order and stores the
 * first one answering HTTP 200 in dataUrl. It then reports on the main thread through the
 * listener.
 */
package com.work.parttime.job.nn123.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.work.parttime.job.nn123.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks each host of R.array.host_urls in turn; the first that answers HTTP 200 becomes dataUrl.
 */
class NetCheck(private val activity: Activity) {
    interface UrlListen {
        fun getCode(code: String?, index: Int)
    }

    private var urlListen: UrlListen? = null
    var dataUrl: String? = null

    fun setUrlListen(urlListen: UrlListen?) {
        this.urlListen = urlListen
    }

    fun check() {
        val urls = activity.resources.getStringArray(R.array.host_urls)
        Thread {
            var code: String? = null
            var index = 0
            for (i in urls.indices) {
                index = i
                code = try {
                    val connection = URL(urls[i]).openConnection() as HttpURLConnection
                    // Each dead host can cost up to 5 s to connect plus 5 s to read.
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.responseCode.toString().also { connection.disconnect() }
                } catch (e: Exception) {
                    null
                }
                if (code == "200") {
                    dataUrl = urls[i]
                    break
                }
            }
            // If no host answers 200, the last host's code (null on error) and its index are
            // reported, and dataUrl keeps its old value. The listener is read only when this runs,
            // so it may be set after check().
            Handler(Looper.getMainLooper()).post { urlListen?.getCode(code, index) }
        }.start()
    }
}
