/*
 * Screen with a title bar and a back button that loads one address from the intent into a web
 * view.
 */
package com.work.parttime.job.nn123.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.view.SimpleWebView
import com.rentatro.replugin.work_pay.BaseAty

/**
 * Shows the "url" extra in a SimpleWebView; "title" is optional.
 */
class WebAty : BaseAty() {
    override fun getLayoutId(): Int {
        return R.layout.aty_web
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top), findViewById(R.id.imgv_ttt), R.color.main_color)
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title") ?: ""
        findViewById<View>(R.id.relay_back).setOnClickListener { finish() }
        var url = intent.getStringExtra("url") ?: ""
        if (!url.startsWith("http")) url = "http://$url"
        findViewById<SimpleWebView>(R.id.webview).loadUrl(url)
    }
}
