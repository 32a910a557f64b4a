/*
 * Base WebView for this view and SimpleWebView2, configured once in init.
 */
package com.work.parttime.job.nn123.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A WebView with JavaScript and DOM storage on; links open inside it.
 */
@SuppressLint("SetJavaScriptEnabled")
open class SimpleWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Setting any WebViewClient keeps link navigation in this view instead of handing it to
        // another app.
        webViewClient = WebViewClient()
    }
}
