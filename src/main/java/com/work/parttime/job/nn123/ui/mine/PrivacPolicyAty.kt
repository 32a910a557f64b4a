/*
 * Shows the privacy policy page: it sets up the title bar and a loading tip, asks a Mine instance
 * for the policy, and renders the "data" field of a completed response as HTML in a web view. The
 * loading tip moves from loading to finish or error. Its reload action runs the request again
 * through requestData.
 */
package com.work.parttime.job.nn123.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.view.SimpleWebView
import com.rentatro.replugin.work_pay.BaseAty

import org.xutils.http.RequestParams

class PrivacPolicyAty : BaseAty() {

    private var mine: Mine? = null
    override fun getLayoutId(): Int {
        return R.layout.aty_about
    }

    override fun initView() {
        // Must run before requestData. The safe calls there skip the request while mine is still
        // null.
        mine = Mine()
    }

    override fun requestData() {
        super.requestData()
        // Set to loading on every call, including retries from the reload listener.
        findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.loading)
        // An empty or null Host_Url selects privacyFromAgreementHost, and any other value selects
        // privacy.
        if (TextUtils.isEmpty(AppConfig.Host_Url)) {
            mine?.privacyFromAgreementHost(this)
        } else {
            mine?.privacy(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(
            findViewById<RelativeLayout>(R.id.relay_tt_top),
            findViewById<ImageView>(R.id.imgv_ttt),
            R.color.main_color
        )
        findViewById<TextView>(R.id.tv_title).text = "隐私政策"
        findViewById<RelativeLayout>(R.id.relay_back).setOnClickListener {
            finish()
        }


        // A retry re-enters requestData, which resets the tip to loading before requesting again.
        findViewById<LoadingTip>(R.id.loadingTip).setOnReloadListener(object : LoadingTip.onReloadListener {
            override fun reload() {
                requestData()
            }
        })
    }

    override fun onExceptionType(e: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(e, params, type)
        // The web view keeps whatever it showed before; only the tip changes to the error state.
        findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.error)
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        // The tip is set to finish before parsing, so it reads finished even when the result has
        // no data key.
        findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.finish)
        val map = JSONUtils.parseKeyAndValueToMap(result)
        // The page HTML is the "data" value of the response; if that key is absent, null is
        // passed. The UTF-8 encoding keeps non-ASCII text readable.
        findViewById<SimpleWebView>(R.id.webview).loadDataWithBaseURL(null, map["data"], "text/html", "UTF-8", null)
    }
}
