/*
 * Completes WeChat sign-in off the main thread. The auth code is exchanged for a token, and the
 * token for the user's profile. The combined fields go back to LoginAllAty on the main thread, or
 * a toast appears on failure.
 */
package com.work.parttime.job.nn123.wxapi

import android.os.Handler
import android.os.Looper
import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.commonutils.ToastUitl
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.lar.LoginAllAty
import org.json.JSONObject
import java.net.URL

/**
 * WeChat OAuth: the auth code buys an access token, the token the user's profile.
 */
class Utils2 {
    fun start(activity: LoginAllAty, code: String?) {
        val wx = activity.getString(R.string.wx_api_url)
        Thread {
            val handler = Handler(Looper.getMainLooper())
            try {
                val token = read(wx + "sns/oauth2/access_token?appid=" + AppConfig.Wei_APPid_s + "&secret=" +
                        AppConfig.Wei_Aappsecret_s + "&code=" + code + "&grant_type=authorization_code")
                // A token reply without access_token or openid throws here and ends in the generic
                // message.
                val user = read(wx + "sns/userinfo?access_token=" + token.getString("access_token") + "&openid=" + token.getString("openid"))
                val map = HashMap<String, String>()
                // optString stores missing fields as empty strings.
                for (key in arrayOf("access_token", "expires_in", "refresh_token", "openid")) map[key] = token.optString(key)
                for (key in arrayOf("headimgurl", "sex", "nickname", "unionid")) map[key] = user.optString(key)
                handler.post { activity.getUtils2Data(map) }
            } catch (e: Exception) {
                // Only WeChat's own errmsg, raised by read, reaches the user; network and JSON
                // errors show the fixed text.
                val msg = if (e is IllegalStateException) e.message else "微信登录失败"
                handler.post {
                    // Only this failure path closes the progress dialog here.
                    activity.stopProgressDialog()
                    ToastUitl.showShort(activity, msg)
                }
            }
        }.start()
    }

    /**
     * A reply with an errcode throws IllegalStateException carrying its errmsg.
     */
    private fun read(url: String): JSONObject {
        val json = JSONObject(URL(url).readText())
        if (json.has("errcode")) throw IllegalStateException(json.optString("errmsg", "微信登录失败"))
        return json
    }
}
