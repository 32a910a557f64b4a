/*
 * Account requests: SMS codes, phone binding, password login, phone-code login, third-party login,
 * registration and password reset. Each is built like Home's: Host_Url plus a path, the saved
 * token while Config.isLogin() is true, then the call's fields, posted through a new signing
 * ApiTool. Paired public methods share one private builder per endpoint. They differ only in
 * whether an invite code is sent and in the type label handed back to the listener.
 */
package com.work.parttime.job.nn123.ui.interface_

import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.net.ApiListener
import com.milatec.dink5.mylibrary.net.ApiTool

import org.xutils.http.RequestParams
import org.xutils.x

class Lar {

    fun sendCode(mobile: String?,event:String?,apiListener: ApiListener){
        // event names the purpose of the requested code; sendBindMobileCode passes bindmobile.
        val params = RequestParams(AppConfig.Host_Url+"api/sms/send")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("mobile",mobile)
            addBodyParameter("event",event)
        }
        ApiTool().postApi(params,apiListener,"send.code")
    }

    fun sendBindMobileCode(mobile: String?,apiListener: ApiListener){
        // Fixes event to bindmobile, the code flow paired with bindMobile's captcha field.
        sendCode(mobile,"bindmobile",apiListener)
    }

    fun bindMobile(mobile: String?,captcha:String?,apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/user/bindmobile")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("mobile",mobile)
            addBodyParameter("captcha",captcha)
        }
        ApiTool().postApi(params,apiListener,"bindmobile")
    }

    fun login(account: String?,password:String?,apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/user/login")
        params.apply {
            if (Config.isLogin()){
                // Logging in while the flag is still set sends the old token along with the
                // credentials.
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("account",account)
            addBodyParameter("password",password)
        }
        // Here the type label is the endpoint path itself, unlike the short labels of the
        // phone-code login calls.
        ApiTool().postApi(params,apiListener,"api/user/login")
    }

    fun mobileLogin(mobile: String?,captcha:String?,apiListener: ApiListener){
        mobileLogin(mobile,captcha,null,apiListener,"login")
    }

    fun mobileLoginYqm(mobile: String?,captcha:String?,invite_code:String?,apiListener: ApiListener){
        // Same endpoint as mobileLogin, labelled login_yqm and sending invite_code.
        mobileLogin(mobile,captcha,invite_code,apiListener,"login_yqm")
    }

    private fun mobileLogin(mobile: String?,captcha:String?,invite_code:String?,apiListener: ApiListener,type:String){
        val params = RequestParams(AppConfig.Host_Url+"api/user/mobilelogin")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("mobile",mobile)
            addBodyParameter("captcha",captcha)
            // A null invite_code is left out of the body, and therefore out of the sign, rather
            // than being sent empty.
            invite_code?.let { addBodyParameter("invite_code", it) }
        }
        ApiTool().postApi(params,apiListener,type)
    }

    fun thirdLogin(access_token: String?,expires_in:String?,refresh_token:String?,platform:String?,openid:String?,
           headimgurl:String?,sex:String?,nickname:String?,unionid:String?,apiListener: ApiListener){
        // Passes null for invite_code, so no invite field is sent.
        thirdLogin(access_token,expires_in,refresh_token,platform,openid,null,headimgurl,sex,nickname,unionid,apiListener,"thirdLogin")
    }

    fun thirdLoginYqm(access_token: String?,expires_in:String?,refresh_token:String?,platform:String?,openid:String?,invite_code:String?,
            headimgurl:String?,sex:String?,nickname:String?,unionid:String?,apiListener: ApiListener){
        thirdLogin(access_token,expires_in,refresh_token,platform,openid,invite_code,headimgurl,sex,nickname,unionid,apiListener,"thirdLogin_yqm")
    }

    private fun thirdLogin(access_token: String?,expires_in:String?,refresh_token:String?,platform:String?,openid:String?,invite_code:String?,
            headimgurl:String?,sex:String?,nickname:String?,unionid:String?,apiListener: ApiListener,type:String){
        val params = RequestParams(AppConfig.Host_Url+"api/user/thirdLogin")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // Every field is optional: each null argument is simply not added, so the body and its
            // sign hold only the values the platform supplied.
            access_token?.let { addBodyParameter("access_token", it) }
            expires_in?.let { addBodyParameter("expires_in", it) }
            refresh_token?.let { addBodyParameter("refresh_token", it) }
            platform?.let { addBodyParameter("platform", it) }
            openid?.let { addBodyParameter("openid", it) }
            invite_code?.let { addBodyParameter("invite_code", it) }
            headimgurl?.let { addBodyParameter("headimgurl", it) }
            sex?.let { addBodyParameter("sex", it) }
            nickname?.let { addBodyParameter("nickname", it) }
            unionid?.let { addBodyParameter("unionid", it) }
        }
        ApiTool().postApi(params,apiListener,type)
    }

    fun register(mobile: String?,password:String?,captcha:String?,invite_code:String?,apiListener: ApiListener){
        // Both register wrappers send invite_code when it is non-null and differ only in their
        // label. The .yq label is not a path, since both post to api/user/register.
        register(mobile,password,captcha,invite_code,apiListener,"api/user/register")
    }

    fun registerYqm(mobile: String?,password:String?,captcha:String?,invite_code:String?,apiListener: ApiListener){
        register(mobile,password,captcha,invite_code,apiListener,"api/user/register.yq")
    }

    private fun register(mobile: String?,password:String?,captcha:String?,invite_code:String?,apiListener: ApiListener,type:String){
        val params = RequestParams(AppConfig.Host_Url+"api/user/register")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("mobile",mobile)
            addBodyParameter("password",password)
            addBodyParameter("captcha",captcha)
            invite_code?.let { addBodyParameter("invite_code", it) }
        }
        ApiTool().postApi(params,apiListener,type)
    }

    fun resetPassword(mobile: String?,newpassword:String?,captcha:String?,apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/user/resetpwd")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("mobile",mobile)
            // The new password goes under newpassword, together with the mobile and its SMS
            // captcha.
            addBodyParameter("newpassword",newpassword)
            addBodyParameter("captcha",captcha)
        }
        ApiTool().postApi(params,apiListener,"api/user/resetpwd")
    }
}
