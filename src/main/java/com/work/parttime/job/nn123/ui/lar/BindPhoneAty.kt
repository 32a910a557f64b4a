/*
 * Binds a phone number to the current account in two steps: request a verification code, then
 * submit the phone number with that code. Each button checks its fields, shows a progress dialog
 * and calls the Lar helper with this activity as the callback. Replies arrive in onComplete, which
 * closes the dialog and branches on the type string "send.code" or "bindmobile". The shared
 * AppCountdown is attached to the send-code button, started only after a successful send, and
 * reset after a successful bind and in onDestroy.
 */
package com.work.parttime.job.nn123.ui.lar

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.milatec.dink5.mylibrary.app.AppCountdown
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Lar
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BaseAty

import org.xutils.http.RequestParams

class BindPhoneAty : BaseAty() {
    /**
     * Request helper created in initView; its calls use ?., so no request is made while it is
     * still null.
     */
    private var loginApi: Lar? = null
    /**
     * Singleton countdown shared through AppCountdown.getInstance(), so this screen must reset it
     * when it closes.
     */
    private var apCountdown: AppCountdown? = null
    override fun getLayoutId(): Int {
        return R.layout.aty_bind_phone
    }

    override fun initView() {
        loginApi = Lar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置状态栏颜色
        val top_bar = findViewById<RelativeLayout>(R.id.relay_tt_top)
        val status_bar_view = findViewById<ImageView>(R.id.imgv_ttt)
        initTopview(top_bar, status_bar_view, R.color.main_color)
        //标题栏
        val tv_title = findViewById<TextView>(R.id.tv_title)
        tv_title.text = "绑定手机号"
        apCountdown = AppCountdown.getInstance()
        // Attaches the countdown to the send-code label; counting begins only when mStart is
        // called after a successful send.
        apCountdown?.play(findViewById<TextView>(R.id.tv_sendcode))
        //点击返回
        findViewById<RelativeLayout>(R.id.relay_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_sendcode).setOnClickListener {
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_phone).text.toString())) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }
            startProgressDialog()
            // Only an empty field is rejected; the number is sent exactly as typed, with no format
            // check.
            loginApi?.sendBindMobileCode(
                findViewById<EditText>(R.id.edit_phone).text.toString(), this
            )
        }
        findViewById<View>(R.id.tv_commit).setOnClickListener {
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_phone).text.toString())) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_code).text.toString())) {
                showShortToast("验证码不能为空")
                return@setOnClickListener
            }
            startProgressDialog()
            loginApi?.bindMobile(
                findViewById<EditText>(R.id.edit_phone).text.toString(),
                findViewById<EditText>(R.id.edit_code).text.toString(),
                this
            )
        }
        MyUtils.with().addEditTextListen(
            findViewById<EditText>(R.id.edit_phone),
            findViewById<ImageView>(R.id.ic_cancel)
        )
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        // The dialog is closed for every reply type, matching the startProgressDialog call in both
        // click handlers.
        stopProgressDialog()
        if ("send.code" == type) {
            //发送验证码
            val map = JSONUtils.parseKeyAndValueToMap(result)
            showShortToast(map["msg"])
            // The message is shown even on failure; any code other than "1" stops here, so the
            // countdown does not start.
            if (map["code"] != "1") return
            val dataMap = JSONUtils.parseDataToMap(result)
            if (dataMap != null) {
                // If the reply carries the code in its data, it is filled in for the user; for
                // example, data {"code":"1234"} puts 1234 into edit_code.
                if (dataMap["code"] != null) findViewById<EditText>(R.id.edit_code).setText(dataMap["code"])
            }
            apCountdown?.mStart()
        }
        if (("bindmobile" == type)) {
            val data = JSONUtils.parseKeyAndValueToMap(result)
            showShortToast(data["msg"])
            val dataMap = JSONUtils.parseDataToMap(result)
            // The token is read only after this check passes.
            if (data["code"] != "1") return
            //用户数据存储
            PreferencesUtils.putString(this, "token", dataMap["token"])
            PreferencesUtils.putString(this, "mob_verify", "2")
            //返回上一个页面
            apCountdown?.reSet()
            finish()
        }
    }

    //存储登录信息
    private fun saveLoginInfo(dataMap: Map<String?, String?>) {
        PreferencesUtils.putString(this, "token", dataMap["token"])
        PreferencesUtils.putString(this, "nickname", dataMap["nickname"])
        PreferencesUtils.putString(this, "mobile", dataMap["mobile"])
        PreferencesUtils.putString(this, "avatar", dataMap["avatar"])
        PreferencesUtils.putString(this, "ali_verify", dataMap["ali_verify"])
    }

    override fun onExceptionType(ex: Throwable?, params: RequestParams?, method: String?) {
        super.onExceptionType(ex, params, method)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared countdown when the screen is destroyed, whether or not the bind
        // succeeded.
        apCountdown?.reSet()
    }
}
