/*
 * Password login page that also completes WeChat and invite-code logins. The login button checks
 * phone, password and the agreement toggle before calling Lar.login. WeChat user data arrives
 * through getData, which picks Lar.thirdLogin or thirdLoginYqm depending on whether an unused
 * invite code is stored. Replies reach onComplete keyed by type; each checks the code field, saves
 * user fields to preferences, sets the login state and closes the activity. initYqm fills the
 * stored invite code from OpenInstall install data, and a successful invite registration marks it
 * used so later logins omit it.
 */
package com.work.parttime.job.nn123.ui.lar

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppInstallAdapter
import com.fm.openinstall.model.AppData
import com.milatec.dink5.mylibrary.app.AppCountdown
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Lar
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.mine.AboutAty
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BasFrg

import kotlinx.android.synthetic.main.frg_login.*

import org.xutils.http.RequestParams
import org.xutils.x

class LoginFrg : BasFrg() {
    /**
     * Agreement toggle state; it starts false, so login is refused until the user taps imgv_check
     * once.
     */
    var isCheck = false
    private var apCountdown: AppCountdown? = null
    override fun getLayoutResource(): Int {
        return R.layout.frg_login
    }

    private var lar: Lar? = null
    private var mine: Mine? = null
    override fun initView() {
        lar = Lar()
        mine = Mine()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        apCountdown = AppCountdown.getInstance()
        // Checks run in the order phone, password, agreement; only the first failure is toasted,
        // and no request is sent.
        tv_login.setOnClickListener { view: View? ->
            if (TextUtils.isEmpty(edit_phone.text.toString())) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            } else if (TextUtils.isEmpty(edit_code.text.toString())) {
                showShortToast("密码不能为空")
                return@setOnClickListener
            } else if (!isCheck) {
                showShortToast("请勾选用户协议")
                return@setOnClickListener
            }
            startProgressDialog()
            lar?.login(edit_phone.text.toString(), edit_code.text.toString(), this@LoginFrg)
        }
        imgv_wei.setOnClickListener { v: View? -> (activity as LoginAllAty).onClickWeChatLogin() }
        // The image is chosen from the state before the flip: with isCheck false, a tap shows
        // ic_19 and sets isCheck to true.
        imgv_check.setOnClickListener { view: View? ->
            if (isCheck) {
                imgv_check.setImageResource(R.drawable.ic_18)
            } else {
                imgv_check.setImageResource(R.drawable.ic_19)
            }
            isCheck = !isCheck
        }
        tv_about.setOnClickListener { v: View? -> startActivity(AboutAty::class.java) }
        MyUtils.with().addEditTextListen(edit_phone, ic_cancel)
        initYqm()
        tv_forget.setOnClickListener { v: View? -> startActivity(ForgetAty::class.java) }
    }

    /**
     * Returns an empty string once the invite code is marked used (host_share_ypm_is true),
     * otherwise the stored code, which defaults to empty when none was saved.
     */
    private fun getYqm(): String {
        return if (PreferencesUtils.getBoolean(activity, "host_share_ypm_is")) {
            ""
        } else PreferencesUtils.getString(activity, "host_share_ypm", "")
    }

    private fun initYqm() {
        OpenInstall.getInstall(object : AppInstallAdapter() {
            // Only non-empty install data is parsed; its share_code entry becomes the stored
            // invite code that getYqm reads.
            override fun onInstall(appData: AppData) {
                //获取自定义数据
                val bindData: String? = appData.data
                if (!TextUtils.isEmpty(bindData)) {
                    val map = JSONUtils.parseKeyAndValueToMap(bindData)
                    PreferencesUtils.putString(x.app(), "host_share_ypm", map["share_code"])
                }
            }
        })
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        stopProgressDialog()
        // For password login the user fields sit under data.userinfo, so the result is parsed
        // twice to reach them.
        if (type == "api/user/login") {
            var map = JSONUtils.parseKeyAndValueToMap(result)
            // Any code other than "1", including a missing one, shows the server message and
            // leaves the page open.
            if (map["code"] != "1") {
                showShortToast(map["msg"])
                return
            }
            //信息保存
            val map1 = JSONUtils.parseKeyAndValueToMap(JSONUtils.parseDataToMap(result)["userinfo"])
            saveLoginInfo(map1)
            //清理验证码倒计时
            apCountdown?.reSet()
            //登录态
            Config.setLoginState(true)
            activity!!.finish()
        }
        if (type == "thirdLogin" || type == "thirdLogin_yqm") {
            var map = JSONUtils.parseKeyAndValueToMap(result)
            if (map["code"] != "1") {
                showShortToast(map["msg"])
                return
            }
            // Only an invite-code reply whose message reports a successful invite registration
            // reports the registration to OpenInstall and sets host_share_ypm_is. After that,
            // getYqm returns empty and getData falls back to thirdLogin.
            if (type == "thirdLogin_yqm") {
                if (map["msg"]!!.contains("邀请码注册成功")) {
                    //上传统计
                    OpenInstall.reportRegister()
                    PreferencesUtils.putBoolean(activity, "host_share_ypm_is", true)
                }
            }
            // Third-party login replies carry the user fields directly in data, unlike the
            // password login reply.
            map = JSONUtils.parseDataToMap(result)
            //信息保存
            saveLoginInfo(map)
            //登录态
            Config.setLoginState(true)
            activity!!.finish()
        }
    }

    /**
     * Writes each field as it is; a key missing from the map is stored as null.
     */
    private fun saveLoginInfo(dataMap: Map<String, String?>) {
        PreferencesUtils.putString(activity, "token", dataMap["token"])
        PreferencesUtils.putString(activity, "nickname", dataMap["nickname"])
        PreferencesUtils.putString(activity, "mobile", dataMap["mobile"])
        PreferencesUtils.putString(activity, "avatar", dataMap["avatar"])
        PreferencesUtils.putString(activity, "ali_verify", dataMap["ali_verify"])
        PreferencesUtils.putString(activity, "mob_verify", dataMap["mob_verify"])
    }

    override fun onDestroy() {
        super.onDestroy()
        if (apCountdown != null) apCountdown!!.reSet()
    }

    /**
     * Sends a third-party login with provider "wechat". If getYqm is empty, thirdLogin is used;
     * otherwise thirdLoginYqm also sends the stored invite code. Keys missing from the map are
     * passed as null.
     */
    fun getData(map: Map<String, String>) {
        if (TextUtils.isEmpty(getYqm())) {
            lar?.thirdLogin(map["access_token"], map["expires_in"], map["refresh_token"],
                    "wechat", map["openid"], map["headimgurl"], map["sex"],
                    map["nickname"], map["unionid"], this@LoginFrg)
        } else {
            lar?.thirdLoginYqm(map["access_token"], map["expires_in"], map["refresh_token"],
                    "wechat", map["openid"], getYqm(), map["headimgurl"], map["sex"],
                    map["nickname"], map["unionid"], this@LoginFrg)
        }
    }
}
