/*
 * Shows one help entry as HTML in a web view. The entry's id comes from the launching intent's
 * "id" extra, which HelpListAty fills from the tapped row. requestData shows the loading state and
 * passes the id and this activity to Home.helpDetail. The onComplete and onExceptionType overrides
 * switch the loading tip to finished or to error, and tapping reload on that tip runs requestData
 * again.
 */
package com.work.parttime.job.nn123.ui.task

import android.os.Bundle
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Home
import com.rentatro.replugin.work_pay.BaseAty
import kotlinx.android.synthetic.main.aty_help_details.*
import org.xutils.http.RequestParams

class HelpDetailsAty : BaseAty() {

    var home: Home? = null
    var id: String? = null

    override fun getLayoutId(): Int
        = R.layout.aty_help_details

    override fun initView() {
        id = intent.getStringExtra("id")
        home = Home()
    }

    override fun requestData() {
        super.requestData()
        loadingTip!!.setLoadingTip(LoadingTip.LoadStatus.loading)
        // id!! throws if the intent carried no "id" extra.
        home?.helpDetail(this, id!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(relay_tt_top!!, imgv_ttt!!, R.color.main_color)
        tv_title!!.text = "详情"
        relay_back!!.setOnClickListener { finish() }
        loadingTip!!.setOnReloadListener { requestData() }
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        loadingTip!!.setLoadingTip(LoadingTip.LoadStatus.finish)
        // Only the "content" value of the parsed response is rendered, as an HTML string in UTF-8
        // with no base URL.
        webview!!.loadDataWithBaseURL(null, JSONUtils.parseDataToMap(result)["content"], "text/html", "UTF-8", null)
    }

    override fun onExceptionType(e: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(e, params, type)
        loadingTip!!.setLoadingTip(LoadingTip.LoadStatus.error)
    }
}
