/*
 * Changes the bound Alipay account after an SMS code check. A code is requested through
 * Mine.requestCashWayCode, either from the send-code button or from requestData on reload. A
 * successful reply starts the AppCountdown bound to that button, whose tick listener rewrites the
 * button label, and a TextWatcher on that label shows the sent-to hint only while the label is not
 * the initial one. Committing the name, account and code goes through Mine.saveCashWay. On code
 * "1" that reply closes both this screen and BindAlipayAty.
 */
package com.work.parttime.job.nn123.ui.mine.alipay

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.milatec.dink5.mylibrary.app.AppCountdown
import com.milatec.dink5.mylibrary.app.AppManager
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.rentatro.replugin.work_pay.BaseAty
import kotlinx.android.synthetic.main.aty_modify_alipay.*

import org.xutils.http.RequestParams

class ModifyAlipayAty : BaseAty() {
    private var mine: Mine? = null
    private var apCountdown: AppCountdown? = null
    override fun initView() {
        mine = Mine()
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_modify_alipay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(relay_tt_top, imgv_ttt, R.color.main_color)
        tv_title.text = "修改支付宝绑定"
        relay_back.setOnClickListener { v: View? -> finish() }
        tv_right.visibility = View.GONE
        // This lets the error state set in onExceptionType retry the code request.
        loadingTip.setOnReloadListener { requestData() }
        apCountdown = AppCountdown.getInstance()
        apCountdown?.play(tv_sendcode)
        tv_sendcode.setOnClickListener {
            startProgressDialog()
            mine?.requestCashWayCode(this, null, null, null, null, null, null)
        }
        tv_commit.setOnClickListener {
            if (TextUtils.isEmpty(edit_name.text.toString())) {
                showShortToast("姓名不能为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(edit_account.text.toString())) {
                showShortToast("支付宝账号不能为空")
                return@setOnClickListener
            }
            // All three entries must be non-empty and are checked in the order name, account,
            // code; the code's length is not checked.
            if (TextUtils.isEmpty(edit_code.text.toString())) {
                showShortToast("验证码不能为空")
                return@setOnClickListener
            }
            startProgressDialog()
            mine?.saveCashWay(this, null, edit_name.text.toString(), edit_account.text.toString(), null, null, edit_code.text.toString())
        }
        // The hint follows the button label: the initial label hides it, and any countdown label
        // shows it.
        tv_sendcode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (tv_sendcode.text.toString() == "获取验证码") {
                    tv_des.visibility = View.GONE
                } else {
                    tv_des.visibility = View.VISIBLE
                }
            }

        })
        // With an integer count, 59500 ms left divides down to 59 whole seconds on the label.
        apCountdown?.setAppCountdownListen { millisUntilFinished -> tv_sendcode.text = "重新发送（" + millisUntilFinished / 1000 + "s)" }
    }

    /**
     * Unlike the send-code button, this path shows the loading tip, which onComplete clears in its
     * code branch.
     */
    override fun requestData() {
        super.requestData()
        loadingTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        mine?.requestCashWayCode(this, null, null, null, null, null, null)
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        stopProgressDialog()
        // A "saveCashWay2" reply also clears the loading tip; a sent code reports where it went
        // and starts the countdown, a refusal shows its message.
        if (type == "saveCashWay2") {
            stopProgressDialog()
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            val map = JSONUtils.parseKeyAndValueToMap(result)
            if (map["code"] != "1") {
                showShortToast(map["msg"])
                return
            }
            // The phone number comes from the "mobile" preference, not from anything entered here.
            tv_des.text = "验证码已发送" + PreferencesUtils.getString(this, "mobile") + "手机，请注意查收！"
            // The countdown starts only after a reply with code "1", so a refused request leaves
            // the button ready to retry.
            apCountdown?.mStart()
        }
        if (type == "saveCashWay") {
            val map = JSONUtils.parseKeyAndValueToMap(result)
            showShortToast(map["msg"])
            if (map["code"] == "1") {
                // BindAlipayAty still shows the account it was opened with, so it is closed as
                // well rather than returned to.
                AppManager.getInstance().killActivity(BindAlipayAty::class.java)
                finish()
            }
        }
    }

    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(throwable, params, type)
        // Only the code request switches the tip to error; a failed save gets no extra handling
        // here.
        if (type == "saveCashWay2") {
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.error)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the countdown obtained in onCreate, whose listener writes to this screen's
        // button.
        apCountdown?.reSet()
    }
}
