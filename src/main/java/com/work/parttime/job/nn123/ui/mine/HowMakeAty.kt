/*
 * Fetches the address of the earn-commission guide through Mine.howRebate and hands it to Web2Aty,
 * acting only as a loading step in between. requestData starts the request and shows the loading
 * state. A failure switches LoadingTip to its error state, whose reload callback calls requestData
 * again. On success, onComplete passes the response's "data" value as the url, with a fixed title,
 * to Web2Aty and finishes this screen.
 */
package com.work.parttime.job.nn123.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.Web2Aty
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.rentatro.replugin.work_pay.BaseAty

import org.xutils.http.RequestParams

class HowMakeAty : BaseAty() {

    private var mine: Mine? = null

    override fun initView() {
        mine = Mine()
    }

    override fun requestData() {
        super.requestData()
        mine?.howRebate(this)
        findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.loading)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top),findViewById(R.id.imgv_ttt),R.color.main_color)
        findViewById<TextView>(R.id.tv_title).setText("如何赚佣")
        findViewById<View>(R.id.relay_back).setOnClickListener {
            finish()
        }
        findViewById<LoadingTip>(R.id.loadingTip).setOnReloadListener(object :LoadingTip.onReloadListener{
            override fun reload() {
                // Retrying repeats the full request and shows the loading state again.
                requestData()
            }

        })
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        val map = JSONUtils.parseKeyAndValueToMap(result)

        val bundle = Bundle()
        bundle.putString("url",map["data"])
        bundle.putString("title","如何赚拥")
        startActivity(Web2Aty::class.java,bundle)
        // Because this screen finishes after opening Web2Aty, going back from the guide does not
        // return here.
        finish()
    }

    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(throwable, params, type)
        findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.error)
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_how_make
    }
}
