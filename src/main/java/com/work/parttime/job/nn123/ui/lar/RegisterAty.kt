/*
 * Registers an account from a phone number, an SMS code and a password entered twice, optionally
 * with an invite code received through OpenInstall. onCreate wires the send-code and register
 * buttons. Each validates its fields, opens a progress dialog and passes the request to Lar with
 * this activity as the callback. Replies return to onComplete, told apart by their type string. A
 * sent code can fill the code field and starts the AppCountdown. A successful registration stores
 * the user info, sets the login state, closes the login and forgot-password screens and finishes.
 */
package com.work.parttime.job.nn123.ui.lar

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppInstallAdapter
import com.fm.openinstall.model.AppData
import com.milatec.dink5.mylibrary.app.AppCountdown
import com.milatec.dink5.mylibrary.app.AppManager
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Lar
import com.rentatro.replugin.work_pay.BaseAty
import org.xutils.http.RequestParams

/**
 * 注册
 *
 */
class RegisterAty : BaseAty() {
    /**
     * Created in initView; every call below goes through ?., so no request is sent while it is
     * null.
     */
    private var lar: Lar? = null
    /**
     * Taken from AppCountdown.getInstance(); it is started after a code is sent and reset after
     * registration succeeds and in onDestroy.
     */
    private var apCountdown: AppCountdown? = null

    override fun getLayoutId(): Int {
        return R.layout.aty_register
    }

    override fun initView() {
        lar = Lar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top) as RelativeLayout, findViewById(R.id.imgv_ttt) as ImageView, R.color.main_color)
        (findViewById(R.id.tv_title) as TextView).text = "注册账号"
        (findViewById(R.id.relay_back) as RelativeLayout)
                .setOnClickListener { finish() }
        //初始化邀请码
        initYqm()
        apCountdown = AppCountdown.getInstance()
        // play receives the send-code view before its click listener is set; the countdown itself
        // is started only in onComplete, by mStart.
        apCountdown?.play(findViewById(R.id.tv_sendcode) as TextView)
        (findViewById(R.id.tv_sendcode) as TextView).setOnClickListener {
            val Str_phone = (findViewById(R.id.edit_phone) as EditText).text.toString()
            // Only emptiness is checked; the number goes out as typed, with "register" as the
            // purpose, and the reply is handled in onComplete under the "send.code" type.
            if (TextUtils.isEmpty(Str_phone)) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }
            startProgressDialog()
            lar?.sendCode(Str_phone, "register", this@RegisterAty)
        }
        (findViewById(R.id.tv_register) as TextView).setOnClickListener {
            val Str_phone = (findViewById(R.id.edit_phone) as EditText).text.toString()
            if (TextUtils.isEmpty(Str_phone)) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }
            val Str_code = (findViewById(R.id.edit_code) as EditText).text.toString()
            if (TextUtils.isEmpty(Str_code)) {
                showShortToast("验证码不能为空")
                return@setOnClickListener
            }
            val Str_pass = (findViewById(R.id.edit_pass) as EditText).text.toString()
            if (TextUtils.isEmpty(Str_pass)) {
                showShortToast("密码不能为空")
                return@setOnClickListener
            }
            val Str_pass2 = (findViewById(R.id.edit_pass2) as EditText).text.toString()
            if (TextUtils.isEmpty(Str_pass2)) {
                showShortToast("密码不能为空")
                return@setOnClickListener
            }
            // The checks run in order and stop at the first failure, so one toast shows; e.g.
            // phone and code filled with passwords "abc" and "abd" shows only the mismatch message
            // and sends nothing.
            if (Str_pass != Str_pass2) {
                showShortToast("两次输入密码不一致")
                return@setOnClickListener
            }
            // Closed again in onComplete when the reply arrives.
            startProgressDialog()
            // An empty invite code selects register with null in that slot. Any other value selects
            // registerYqm, whose reply comes back with the "api/user/register.yq" type.
            if (TextUtils.isEmpty(yqm)) {
                //邀请码为空
                lar?.register((findViewById(R.id.edit_phone) as EditText).text.toString(), (findViewById(R.id.edit_pass) as EditText).text.toString(), (findViewById(R.id.edit_code) as EditText).text.toString(), null, this@RegisterAty)
            } else {
                lar?.registerYqm((findViewById(R.id.edit_phone) as EditText).text.toString(), (findViewById(R.id.edit_pass) as EditText).text.toString(), (findViewById(R.id.edit_code) as EditText).text.toString(), yqm, this@RegisterAty)
            }

        }
    }

    /**
     * Read fresh on each register click: "" once "host_share_ypm_is" is true, otherwise the stored
     * code, which defaults to "" if none was saved.
     */
    private val yqm: String
        get() {
            return if (PreferencesUtils.getBoolean(this, "host_share_ypm_is")) {
                //绑定过了邀请码
                ""
            } else {
                PreferencesUtils.getString(this, "host_share_ypm", "")
            }
        }

    private fun initYqm() {
        // The callback only writes to preferences, and yqm reads that value at click time, so a
        // code stored before the click is the one sent.
        OpenInstall.getInstall(object : AppInstallAdapter() {

            override fun onInstall(appData: AppData) {
                // 获取数据
                if (!TextUtils.isEmpty(appData.data)) {
                    // Parses appData.data as key-value JSON and stores its "share_code"; a null
                    // parse result throws, and a missing key stores null.
                    PreferencesUtils.putString(this@RegisterAty, "host_share_ypm", JSONUtils.parseKeyAndValueToMap(appData.data)!!["share_code"])
                }


            }
        })
    }

    public override fun onComplete(params: RequestParams?, response: String?, type: String?) {
        super.onComplete(params, response, type)
        // Closed for every reply type before the type checks.
        stopProgressDialog()
        if (type == "send.code") {
            val map = JSONUtils.parseKeyAndValueToMap(response)
            // The msg toast shows on success and on failure; only code "1" goes on.
            showShortToast(map!!["msg"])
            if ("1" != map["code"]) {
                return
            }
            // If the server echoes the code under data, it is put into the code field so the user
            // need not type it.
            val dataMap: Map<String, String>? = JSONUtils.parseDataToMap(response)
            if (dataMap != null) {
                val code: String? = dataMap["code"]
                if (code != null) {
                    (findViewById(R.id.edit_code) as EditText).setText(code)
                }
            }
            // Starts only after a successful send, so a failed request leaves the button without a
            // countdown.
            apCountdown?.mStart()
        }
        if (type == "api/user/register" || type == "api/user/register.yq") {
            //注册成功 自动登录

            val map = JSONUtils.parseKeyAndValueToMap(response)

            // On failure only msg is shown; the progress dialog is already closed.
            if ("1" != map!!["code"]) {
                showShortToast(map["msg"])
                return
            }
            // The flag is set only for the invite-code type and only when msg contains the success
            // text. After that the yqm getter returns "", and later registrations take the
            // register path. A missing msg throws here.
            if (type == "api/user/register.yq"){
                if (map["msg"]!!.contains("邀请码注册成功")){
                    //邀请码注册成功
                    OpenInstall.reportRegister()//安装统计携带
                    PreferencesUtils.putBoolean(this, "host_share_ypm_is", true)
                }
            }
            // userinfo is nested inside data, so parsing takes two steps: data to a map, then its
            // "userinfo" string to a second map; a null result at the end throws at saveLoginInfo.
            val userMap = JSONUtils.parseKeyAndValueToMap(JSONUtils.parseDataToMap(response)["userinfo"])
            saveLoginInfo(userMap!!)
            //计时播放器重置
            apCountdown?.reSet()
            //标记登录状态
            Config.setLoginState(true)
            // Closes the login and forgot-password screens, so finishing here does not return to
            // them.
            AppManager.getInstance().killActivity(LoginAllAty::class.java)
            AppManager.getInstance().killActivity(ForgetAty::class.java)
            finish()
        }
    }

    /**
     * 保存用户信息
     *
     * @param dataMap
     */
    private fun saveLoginInfo(dataMap: Map<String, String>) {
        // Every key is written even when it is absent from the map, in which case null is stored.
        PreferencesUtils.putString(this, "token", dataMap["token"])
        PreferencesUtils.putString(this, "nickname", dataMap["nickname"])
        PreferencesUtils.putString(this, "mobile", dataMap["mobile"])
        PreferencesUtils.putString(this, "avatar", dataMap["avatar"])
        PreferencesUtils.putString(this, "ali_verify", dataMap["ali_verify"])
        PreferencesUtils.putString(this, "mob_verify", dataMap["mob_verify"])
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the countdown whenever the screen is destroyed, the same reset done after a
        // successful registration.
        apCountdown?.reSet()
    }
}
