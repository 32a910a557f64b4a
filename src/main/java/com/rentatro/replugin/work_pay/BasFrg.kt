/*
 * Base fragment that places header views below the status bar and reacts to result codes in server
 * responses. The three header helpers each read the status bar height, then apply it as a height,
 * a padding or a top margin. Two of them cast layout params to RelativeLayout.LayoutParams, so
 * those views must sit in a RelativeLayout. onComplete runs the inherited handler first and then
 * checks the parsed response for codes 1401 and 1302.
 */
package com.rentatro.replugin.work_pay

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.milatec.dink5.mylibrary.app.AppManager
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.base.BaseFragment
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.work.parttime.job.nn123.utils.DisplayUtil
import com.zhy.autolayout.utils.AutoUtils
import org.xutils.http.RequestParams

abstract class BasFrg : BaseFragment() {

    fun initTopview(relay: RelativeLayout, imgv_ttt: ImageView, color: Int) {
        var statusBarHeight = DisplayUtil.getStateBar(activity)
        // A reported height of zero or less is replaced by 20 dp converted to pixels, so the
        // header still clears the status bar.
        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtil.dip2px(activity, 20f)
        }

        var layoutParams: RelativeLayout.LayoutParams = imgv_ttt.getLayoutParams() as RelativeLayout.LayoutParams
        // The image is taller than the bar by the status bar height. For example, 130 scaled to
        // 120 px plus a 60 px bar gives 180 px, while the bar below stays 120 px and is pushed
        // down 60 px, so it sits just under the status bar.
        layoutParams.height = AutoUtils.getPercentHeightSize(130) + statusBarHeight
        imgv_ttt.setLayoutParams(layoutParams)
        imgv_ttt.setScaleType(ImageView.ScaleType.FIT_XY)
        // color is a resource id resolved through resources, not a packed color value.
        imgv_ttt.setBackgroundColor(resources.getColor(color))

        layoutParams = relay.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.height = AutoUtils.getPercentHeightSize(130)
        layoutParams.topMargin = statusBarHeight
        relay.setLayoutParams(layoutParams)
    }

    fun initTopview2(view: View, h: Int) {
        var statusBarHeight = DisplayUtil.getStateBar(activity)
        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtil.dip2px(activity, 20f)
        }

        // Top padding is the caller's offset plus the status bar height, and the other three sides
        // are reset to 0.
        view.setPadding(0, h + statusBarHeight, 0, 0)
    }

    fun initTopview3(view: View) {
        var statusBarHeight = DisplayUtil.getStateBar(activity)
        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtil.dip2px(activity, 20f)
        }

        var layoutParams: RelativeLayout.LayoutParams = view.getLayoutParams() as RelativeLayout.LayoutParams
        // The margin is the status bar height plus 40 on the scaled-height scale.
        layoutParams.topMargin = statusBarHeight + AutoUtils.getPercentHeightSize(40)
        view.setLayoutParams(layoutParams)
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        try {
            // Any exception here, including one from parsing, is caught and ignored below, so the
            // callback ends silently.
            val map = JSONUtils.parseKeyAndValueToMap(result)

            // Code 1401 only clears the stored login state and shows no dialog.
            if (map.get("code").equals("1401", false)) {
                Config.setLoginState(false)
            }

            // 1302：弹出提示，确认后退出应用
            if (map.containsKey("code") && map["code"] == "1302") {
                // Falls back to the fixed maintenance text when the response has no msg key. The
                // dialog cannot be cancelled, so its button is the only way out, and that button
                // exits the app.
                val msg = if (map.containsKey("msg")) map["msg"]!! else "服务器维护中！"
                AlertDialog.Builder(activity)
                        .setTitle("温馨提示:")
                        .setMessage(msg + "\n \n")
                        .setCancelable(false)
                        .setPositiveButton("确定") { dialogInterface, i -> AppManager.getInstance().AppExit(activity); }.show()
            }

        } catch (e: Exception) {

        }

    }

    override fun initView() {

    }

    override fun initPresenter() {
    }
}
