/*
 * Shows the service agreement as HTML fetched through Mine. requestData marks the LoadingTip as
 * loading and sends the request. onComplete marks it finished and renders the reply's "data" field
 * in SimpleWebView. onExceptionType marks it as an error, and the tip's reload listener calls
 * requestData again.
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

/**
 * 服务协议
 *
 */
class AboutAty : BaseAty() {
    /**
     * Created in initView; the ?. calls in requestData send nothing while it is null.
     */
    private var mine: Mine? = null

    override fun getLayoutId(): Int {
        return R.layout.aty_about
    }

    override fun initView() {
        mine = Mine()
    }

    /**
     * Sets the loading state before each request, including reloads. An empty Host_Url selects
     * aboutOwnFromAgreementHost, otherwise aboutOwn.
     */
    override fun requestData() {
        // The base class call runs first, before the loading state is set.
        super.requestData()
        (findViewById(R.id.loadingTip) as LoadingTip).setLoadingTip(LoadingTip.LoadStatus.loading)
        //检查域名
        if (TextUtils.isEmpty(AppConfig.Host_Url)) {
            //域名为空
            mine?.aboutOwnFromAgreementHost(this)
        } else {
            mine?.aboutOwn(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top) as RelativeLayout, findViewById(R.id.imgv_ttt) as ImageView, R.color.main_color)
        (findViewById(R.id.tv_title) as TextView).text = "服务协议"
        (findViewById(R.id.relay_back) as RelativeLayout)
                .setOnClickListener { finish() }
        (findViewById(R.id.loadingTip) as LoadingTip).setOnReloadListener(object : LoadingTip.onReloadListener {
            // Reload reruns the whole request, loading state included, so a retry after an error
            // shows loading again.
            override fun reload() {
                requestData()
            }
        })
    }

    /**
     * Any failed request switches the tip to its error state, which offers the reload path above.
     */
    override fun onExceptionType(ex: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(ex, params, type)
        (findViewById(R.id.loadingTip) as LoadingTip).setLoadingTip(LoadingTip.LoadStatus.error)
    }

    /**
     * The tip is set to finish before parsing, so it is finished even when the parse below throws.
     */
    public override fun onComplete(params: RequestParams?, response: String?, type: String?) {
        super.onComplete(params, response, type)
        (findViewById(R.id.loadingTip) as LoadingTip).setLoadingTip(LoadingTip.LoadStatus.finish)
        // The data field is loaded into the web view as UTF-8 HTML markup, so '#' and '%' stay
        // text. A null parse result throws here, and a missing key passes null.
        val map = JSONUtils.parseKeyAndValueToMap(response)
        (findViewById(R.id.webview) as SimpleWebView).loadDataWithBaseURL(null, map!!["data"], "text/html", "UTF-8", null)
    }
}
