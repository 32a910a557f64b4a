/*
 * Adds wide-viewport layout and overview zoom on top of SimpleWebView's settings, which its init
 * has already applied.
 */
package com.work.parttime.job.nn123.view

import android.content.Context
import android.util.AttributeSet

/**
 * SimpleWebView for whole web pages: laid out at the page's width and zoomed to fit.
 */
class SimpleWebView2(context: Context, attrs: AttributeSet?) : SimpleWebView(context, attrs) {
    init {
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
    }
}
