/*
 * Screen-size helpers: the system status bar height in pixels, which is 0 when unknown, and
 * dp-to-px conversion.
 */
package com.work.parttime.job.nn123.utils

import android.content.Context
import android.content.res.Resources

object DisplayUtil {
    fun getStateBar(context: Context?): Int {
        val resources = context?.resources ?: return 0
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    fun dip2px(context: Context?, dpValue: Float): Int {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
        return (dpValue * (context?.resources ?: Resources.getSystem()).displayMetrics.density + 0.5f).toInt()
    }
}
