/*
 * Shows a web page in SimpleWebView2 from the url extra, with the optional title extra in the top
 * bar and a back button that finishes the screen.
 */
package com.work.parttime.job.nn123.ui

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.view.SimpleWebView2
import com.rentatro.replugin.work_pay.BaseAty

class Web2Aty : BaseAty() {
    override fun initView() {
        // url must be supplied: onCreate dereferences it with !!, so a missing extra throws there.
        url = intent.getStringExtra("url")
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_web2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(
            findViewById<RelativeLayout>(R.id.relay_tt_top),
            findViewById<ImageView>(R.id.imgv_ttt),
            R.color.main_color
        )
        findViewById<TextView>(R.id.tv_title).text = if (TextUtils.isEmpty(title)) "" else title
        findViewById<RelativeLayout>(R.id.relay_back).setOnClickListener { finish() }
        if (!url!!.startsWith("http")) url = "http://$url"
        findViewById<SimpleWebView2>(R.id.webview).loadUrl(url!!)
    }

    private var url: String? = null
    private var title: String? = null
}
