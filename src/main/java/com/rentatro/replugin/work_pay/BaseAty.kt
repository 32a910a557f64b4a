/*
 * Base activity that lays out header views below the status bar, clears login state on an
 * expired-login code, and shuts down when the app status is not 1. Each header helper falls back
 * to 20 dp in pixels when the status bar height is zero or less. Each helper casts layout params
 * to RelativeLayout.LayoutParams, so its views must sit in a RelativeLayout. onCreate checks
 * AppStatusManager right after the superclass setup, and protectApp finishes the activities
 * AppManager tracks before ending the process.
 */
package com.rentatro.replugin.work_pay

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.milatec.dink5.mylibrary.app.AppManager
import com.milatec.dink5.mylibrary.app.AppStatusManager
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.base.BaseActivity
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.work.parttime.job.nn123.utils.DisplayUtil
import com.zhy.autolayout.utils.AutoUtils
import org.xutils.http.RequestParams
import kotlin.system.exitProcess

abstract class BaseAty : BaseActivity() {

    fun initTopview(relay: RelativeLayout, imgv_ttt: ImageView) {
        var statusBarHeight = DisplayUtil.getStateBar(this)
        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtil.dip2px(this, 20f)
        }

        var layoutParams: RelativeLayout.LayoutParams = imgv_ttt.getLayoutParams() as RelativeLayout.LayoutParams
        // The image covers the status bar and the header together, while the bar's top margin
        // equals the status bar height, so the bar lines up just below the status bar.
        layoutParams.height = AutoUtils.getPercentHeightSize(130) + statusBarHeight
        imgv_ttt.setLayoutParams(layoutParams)
        imgv_ttt.setScaleType(ImageView.ScaleType.FIT_XY)

        layoutParams = relay.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.height = AutoUtils.getPercentHeightSize(130)
        layoutParams.topMargin = statusBarHeight
        relay.setLayoutParams(layoutParams)
    }

    fun initTopview(relay: RelativeLayout, imgv_ttt: ImageView, color: Int) {
        var statusBarHeight = DisplayUtil.getStateBar(this)
        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtil.dip2px(this, 20f)
        }
        // 此处不预留状态栏高度
        statusBarHeight = 0

        var layoutParams: RelativeLayout.LayoutParams = imgv_ttt.getLayoutParams() as RelativeLayout.LayoutParams
        // With the height forced to 0, the image and the bar both measure the scaled 130 and the
        // bar gets a zero top margin.
        layoutParams.height = AutoUtils.getPercentHeightSize(130) + statusBarHeight
        imgv_ttt.setLayoutParams(layoutParams)
        imgv_ttt.setScaleType(ImageView.ScaleType.FIT_XY)
        imgv_ttt.setBackgroundColor(resources.getColor(color))

        layoutParams = relay.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.height = AutoUtils.getPercentHeightSize(130)
        layoutParams.topMargin = statusBarHeight
        relay.setLayoutParams(layoutParams)
    }

    fun initTopview3(view: View, h: Int) {
        var statusBarHeight = DisplayUtil.getStateBar(this)
        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtil.dip2px(this, 20f)
        }

        var layoutParams: RelativeLayout.LayoutParams = view.getLayoutParams() as RelativeLayout.LayoutParams
        // h is added as raw pixels, so a 60 px bar and an h of 40 give a 100 px top margin.
        layoutParams.topMargin = statusBarHeight + h
        view.setLayoutParams(layoutParams)
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        try {
            val map = JSONUtils.parseKeyAndValueToMap(result)

            // In the activity, code 401 clears the login state, and code 1302 gets no dialog here.
            // Parse errors are swallowed below.
            if (map.get("code").equals("401", false)) {
                Config.setLoginState(false)
            }

        } catch (e: Exception) {

        }

    }

    // 应用状态不为 1 时结束所有页面并退出进程
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appStatusManager = AppStatusManager.getInstance()
        val appStatus = appStatusManager.appStatus
        // super.onCreate has already run by this point. exitProcess does not return, so nothing
        // after this in onCreate or in overriding subclasses runs.
        if (appStatus != 1) {
            protectApp()
        }
    }

    private fun protectApp() {
        // Tracked activities are finished first, then exitProcess(0) ends the process with status
        // 0.
        AppManager.getInstance().killAllActivity()
        exitProcess(0)
    }

    override fun initView() {

    }

    override fun initPresenter() {
    }

    override fun requestData() {
    }
}
