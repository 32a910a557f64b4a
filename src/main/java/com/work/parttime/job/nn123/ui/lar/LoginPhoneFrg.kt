/*
 * Runs phone-number login with an SMS code and also sends the host activity's WeChat authorisation
 * data to the server. Click handlers check the input and call the Lar API with this fragment as
 * the callback, so every server reply comes back to onComplete with a type string that picks the
 * branch. A successful login saves the user fields to preferences, sets the login state and
 * finishes the host activity. An invitation code received from OpenInstall at install time is kept
 * in preferences. Until a reply reports a successful invitation-code registration, it makes the
 * code send the _yqm variants of each request. A shared AppCountdown on the send-code button
 * starts after a code is sent and is reset after login and in onDestroy.
 */
package com.work.parttime.job.nn123.ui.lar

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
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
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.mine.AboutAty
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BasFrg

import org.xutils.http.RequestParams
import org.xutils.x

class LoginPhoneFrg : BasFrg() {

    /**
     * Created in initView. Each request passes this fragment as the listener, so its result
     * arrives in onComplete.
     */
    private var loginApi: Lar? = null
    /**
     * Process-wide instance from AppCountdown.getInstance. It is started only after a successful
     * send.code reply and reset after login and in onDestroy.
     */
    private var apCountdown: AppCountdown? = null
    private var mine: Mine? = null
    override fun getLayoutResource(): Int {
        return R.layout.frg_login_phone
    }

    override fun initView() {
        loginApi = Lar()
        mine = Mine()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        apCountdown = AppCountdown.getInstance()
        // Binds the countdown to the send-code TextView before its click listener is set.
        apCountdown?.play(view!!.findViewById<TextView>(R.id.tv_sendcode))
        // Checks only that the phone field is not empty. "mobilelogin" is the event name passed
        // with the number.
        view!!.findViewById<TextView>(R.id.tv_sendcode).setOnClickListener {

            if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.edit_phone).text.toString())) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }

            startProgressDialog()

            loginApi?.sendCode(view!!.findViewById<EditText>(R.id.edit_phone).text.toString(), "mobilelogin", this)
        }

        // Checks the phone, then the code, then the agreement checkbox. The first failed check
        // shows a toast and stops before the progress dialog opens.
        view!!.findViewById<TextView>(R.id.tv_login).setOnClickListener {

            if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.edit_phone).text.toString())) {
                showShortToast("手机号不能为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.edit_code).text.toString())) {
                showShortToast("验证码不能为空")
                return@setOnClickListener
            }
            if (!isCheck) {
                showShortToast("请勾选用户协议")
                return@setOnClickListener
            }

            startProgressDialog()
            // An empty getYqm means no pending invitation code, so plain mobileLogin is used.
            // Otherwise mobileLoginYqm sends the code along.
            if (TextUtils.isEmpty(getYqm())) {
                loginApi?.mobileLogin(view!!.findViewById<EditText>(R.id.edit_phone).text.toString(), view!!.findViewById<EditText>(R.id.edit_code).text.toString(), this)
            } else {
                loginApi?.mobileLoginYqm(view!!.findViewById<EditText>(R.id.edit_phone).text.toString(), view!!.findViewById<EditText>(R.id.edit_code).text.toString(), getYqm(), this)
            }
        }

        // The host activity must be a LoginAllAty for this cast to succeed.
        view!!.findViewById<ImageView>(R.id.imgv_wei).setOnClickListener {

            (activity as LoginAllAty).onClickWeChatLogin()
        }

        // The icon is chosen from the state before the flip. For example, with isCheck false a tap
        // shows ic_19 and then sets isCheck to true.
        view!!.findViewById<ImageView>(R.id.imgv_check).setOnClickListener {

            if (isCheck) {
                view!!.findViewById<ImageView>(R.id.imgv_check).setImageResource(R.drawable.ic_18)
            } else {
                view!!.findViewById<ImageView>(R.id.imgv_check).setImageResource(R.drawable.ic_19)
            }
            isCheck = !isCheck
        }
        view!!.findViewById<TextView>(R.id.tv_about).setOnClickListener {

            startActivity(AboutAty::class.java)
        }



        MyUtils.with().addEditTextListen(view!!.findViewById<EditText>(R.id.edit_phone), view!!.findViewById<ImageView>(R.id.ic_cancel))



       // Asks OpenInstall for install data each time the view is created.
       initYqm()
    }


    /**
     * Starts false, so the agreement must be ticked before every new fragment instance can log in.
     */
    private var isCheck :Boolean = false

    // Stored invitation code, or empty once it has already been used for registration
    private fun getYqm() :String {
        // Once the "host_share_ypm_is" flag is true, the stored code is ignored even if it is
        // still present.
        return  if(PreferencesUtils.getBoolean(activity,"host_share_ypm_is")){
            ""
        }else{
            PreferencesUtils.getString(activity,"host_share_ypm","")
        }
    }

    private fun initYqm() {


        val adapter = object : AppInstallAdapter() {
            override fun onInstall(appData: AppData) {
                //获取渠道数据
                if (!TextUtils.isEmpty(appData.data)) {
                    // Uses the application context, because this callback may run after the
                    // fragment's activity is gone. Empty install data leaves any earlier code in
                    // place.
                    PreferencesUtils.putString(x.app(), "host_share_ypm", JSONUtils.parseKeyAndValueToMap(appData.data)["share_code"])
                }
            }
        }

        OpenInstall.getInstall(adapter)
    }


    override fun onComplete(params: RequestParams?, response: String?, type: String?) {
        super.onComplete(params, response, type)
        // The dialog is closed for every reply type before branching.
        stopProgressDialog()
        // The server message is shown whether or not the send succeeded. When the reply's data
        // carries a code, it is typed into the code field for the user.
        if (type == "send.code") {
            val map = JSONUtils.parseKeyAndValueToMap(response)
            showShortToast(map["msg"])

            if (map["code"] != "1") {
                return
            }

            val dataMap = JSONUtils.parseDataToMap(response)
            if (dataMap != null) {
                val code = dataMap["code"]
                if (code != null) {
                    view!!.findViewById<EditText>(R.id.edit_code).setText(code)
                }
            }
            apCountdown?.mStart()
        }
        // The user fields sit in a nested "userinfo" JSON inside data, so they are parsed a second
        // time before saving.
        if (type == "login" || type == "login_yqm") {
            val map = JSONUtils.parseKeyAndValueToMap(response)

            if (map["code"] != "1") {
                showShortToast(map["msg"])
                return
            }
            if (type == "login_yqm") {
                // The invite code is marked as used only when the server's message reports a
                // successful invitation-code registration. After that, getYqm returns empty, so
                // later logins go through mobileLogin or thirdLogin without the code.
                if (map["msg"]!!.contains("邀请码注册成功")) {
                    PreferencesUtils.putBoolean(activity, "host_share_ypm_is", true)
                }
            }




            val dataMap = JSONUtils.parseDataToMap(response)
            val userMap = JSONUtils.parseKeyAndValueToMap(dataMap["userinfo"])


            saveLoginInfo(userMap)
            apCountdown?.reSet()

            Config.setLoginState(true)



            // The register screen is closed as well as this fragment's own activity, so neither
            // stays on the back stack after login.
            AppManager.getInstance().killActivity(RegisterAty::class.java)


            activity!!.finish()
        }

        // Unlike the phone-login branch, the data map itself holds the user fields and is saved
        // without nested parsing. No countdown reset or RegisterAty removal happens here.
        if (type == "thirdLogin" || type == "thirdLogin_yqm") {
            val mapNo = JSONUtils.parseKeyAndValueToMap(response)

            if (mapNo["code"] != "1") {
                showShortToast(mapNo["msg"])
                return
            }


            if (type == "thirdLogin_yqm") {
                if (mapNo["msg"]!!.contains("邀请码注册成功")) {
                    PreferencesUtils.putBoolean(activity, "host_share_ypm_is", true)
                }
            }


            val dataMap = JSONUtils.parseDataToMap(response)
            saveLoginInfo(dataMap)

            Config.setLoginState(true)
            activity!!.finish()
        }


    }

    /**
     * Writes six preference keys from the map. A missing key passes null as that key's value.
     */
    private fun saveLoginInfo(dataMap: Map<String,String>) {
        PreferencesUtils.putString(activity, "token", dataMap["token"])
        PreferencesUtils.putString(activity, "nickname", dataMap["nickname"])
        PreferencesUtils.putString(activity, "mobile", dataMap["mobile"])
        PreferencesUtils.putString(activity, "avatar", dataMap["avatar"])

        PreferencesUtils.putString(activity, "ali_verify", dataMap["ali_verify"])
        PreferencesUtils.putString(activity, "mob_verify", dataMap["mob_verify"])

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared countdown so its state does not outlive this fragment.
        apCountdown?.reSet()
    }


    /**
     * Receives the WeChat authorisation fields and logs in through thirdLogin, or through
     * thirdLoginYqm when an invitation code is still pending.
     */
    fun getData(map: Map<String, String>) {
        if (TextUtils.isEmpty(getYqm())) {
            loginApi?.thirdLogin(map["access_token"], map["expires_in"], map["refresh_token"], "wechat"
                    , map["openid"], map["headimgurl"], map["sex"], map["nickname"], map["unionid"], this)

        } else {

            // getYqm is read again here. Its value is passed between openid and headimgurl, the
            // only positional difference from thirdLogin.
            loginApi?.thirdLoginYqm(map["access_token"], map["expires_in"], map["refresh_token"], "wechat"
                    , map["openid"], getYqm(), map["headimgurl"], map["sex"], map["nickname"], map["unionid"], this)


        }
    }
}
