/*
 * Resets a forgotten password. The user requests a verification code for a phone number with the
 * "resetpwd" purpose, then submits the phone number, the new password typed twice, and the code.
 * It follows the same flow as the bind screen: the handler checks the fields, shows a progress
 * dialog and calls Lar with this activity as the callback. onComplete then branches on "send.code"
 * or "api/user/resetpwd". A successful reset only closes the screen and stores nothing locally.
 * The shared countdown starts after a code is sent and is reset in onDestroy.
 */
package com.work.parttime.job.nn123.ui.lar

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.milatec.dink5.mylibrary.app.AppCountdown
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Lar
import com.rentatro.replugin.work_pay.BaseAty

import org.xutils.http.RequestParams

class ForgetAty : BaseAty() {
    private var lar: Lar? = null
    private var apCountdown: AppCountdown? = null
    override fun getLayoutId(): Int {
        return R.layout.aty_forgetpass
    }

    override fun initView() {
        lar = Lar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置状态栏颜色
        val top_bar = findViewById<RelativeLayout>(R.id.relay_tt_top)
        val status_bar_view = findViewById<ImageView>(R.id.imgv_ttt)
        initTopview(top_bar, status_bar_view, R.color.main_color)
        //标题栏
        val tv_title = findViewById<TextView>(R.id.tv_title)
        tv_title.text = "忘记密码"
        findViewById<RelativeLayout>(R.id.relay_back).setOnClickListener { finish() }
        apCountdown = AppCountdown.getInstance()
        // Attaches the singleton countdown to the send-code label; it starts only after a
        // successful send.
        apCountdown?.play(findViewById<TextView>(R.id.tv_sendcode))
        findViewById<TextView>(R.id.tv_sendcode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
            if (TextUtils.isEmpty(phone)) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }
            startProgressDialog()
            // "resetpwd" tells the server what the code is for, but the reply still arrives with
            // type "send.code".
            lar?.sendCode(
                findViewById<EditText>(R.id.edit_phone).text.toString(),
                "resetpwd",
                this
            )
        }
        // The checks run in order and stop at the first failure: phone, code, both password
        // fields, then whether the two passwords match. For example, "abc" and "abd" are rejected
        // before any request is made.
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_phone).text.toString())) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_code).text.toString())) {
                showShortToast("验证码不能为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_pass).text.toString())) {
                showShortToast("验证码不能为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_pass2).text.toString())) {
                showShortToast("验证码不能为空")
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.edit_pass).text.toString() != findViewById<EditText>(R.id.edit_pass2).text.toString()) {
                showShortToast("两次输入密码不一致")
                return@setOnClickListener
            }
            startProgressDialog()
            // The arguments go in the order phone, password, code, which differs from the
            // on-screen order, where the code comes before the password.
            lar?.resetPassword(
                findViewById<EditText>(R.id.edit_phone).text.toString(),
                findViewById<EditText>(R.id.edit_pass).text.toString(),
                findViewById<EditText>(R.id.edit_code).text.toString(),
                this
            )
        }
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        // Closes the dialog for every reply, before branching on the type.
        stopProgressDialog()
        if ("send.code" == type) {
            //发送验证码
            val data = JSONUtils.parseKeyAndValueToMap(result)
            showShortToast(data["msg"])
            // The message is always shown, and only code "1" goes on to fill the code field and
            // start the countdown.
            if (data["code"] != "1") return
            val dataMap = JSONUtils.parseDataToMap(result)
            if (dataMap != null) {
                // A verification code returned in the reply data is entered into the code field
                // automatically.
                if (dataMap["code"] != null) findViewById<EditText>(R.id.edit_code).setText(dataMap["code"])
            }
            apCountdown?.mStart()
        }
        if ("api/user/resetpwd" == type) {
            val data = JSONUtils.parseKeyAndValueToMap(result)
            // Unlike the send-code branch, the message is shown only on failure; a successful
            // reset closes the screen without a toast.
            if (data["code"] != "1") {
                showShortToast(data["msg"])
                return
            }
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared countdown so it does not keep running against this screen's label
        // after the screen is gone.
        apCountdown?.reSet()
    }
}
