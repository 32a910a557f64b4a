/*
 * Runs each sign-in path of the app end to end against the stub server: password, SMS with an
 * invite code from OpenInstall, WeChat through a built reply intent, registration, password reset
 * and phone binding. Fields are filled through the screens' own views, and each validation toast
 * is checked in the order the screen tests it, before the valid submit. Success is read from
 * Config.isLogin and the stored nickname, mobile and token preferences. Server-side effects are
 * confirmed by querying the API through Mine.
 */
package com.work.parttime.job.nn123

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.fm.openinstall.OpenInstall
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.rentatro.replugin.work_pay.BasFrg
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.lar.*
import com.work.parttime.job.nn123.ui.task.TaskListDetailsAty
import com.work.parttime.job.nn123.wxapi.WXEntryActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.tencent.mm.opensdk.channel.a.a as MMessage

class LoginTest : AppTest() {
    /**
     * Shorthands for a TextView by id in a fragment's view or in an activity; tick clicks the
     * user-agreement checkbox.
     */
    private fun BasFrg.v(id: Int): TextView = view!!.findViewById(id)
    private fun Activity.v(id: Int): TextView = findViewById(id)
    private fun BasFrg.tick() = click(view!!.findViewById(R.id.imgv_check))
    private fun pref(key: String) = PreferencesUtils.getString(app, key)

    /**
     * Clicks and expects the given toast right away, so it suits only checks that fail before any
     * request is sent.
     */
    private fun tap(v: TextView, want: String) {
        click(v)
        assertEquals(want, toast())
    }

    /**
     * Sends a code, then expects the screen's code field to hold exactly the code the stub
     * recorded for that phone.
     */
    private fun sendCode(send: TextView, code: TextView, phone: String) {
        click(send)
        waitFor("code") { code.text.isNotEmpty() }
        assertEquals(server.lastSmsCode(phone), code.text.toString())
    }

    private fun loggedIn(nick: String, phone: String) {
        assertTrue(Config.isLogin())
        assertEquals(listOf(nick, phone), listOf(pref("nickname"), pref("mobile")))
        assertTrue(pref("token").isNotEmpty())
    }

    /** The intent the WeChat app sends back to WXEntryActivity after the user answers SendAuth. */
    private fun wxAnswer(err: Int, code: String) {
        // Builds the extras the WeChat SDK reads: the SendAuth response in a bundle, plus the
        // message content, SDK version and sender package, and a checksum that MMessage.a computes
        // over those three values.
        val b = Bundle()
        SendAuth.Resp().apply { errCode = err; this.code = code; state = "wechat_sdk_xb_live_state" }.toBundle(b)
        val c = "weixin://sendresp?appid=null"
        val i = Intent(app, WXEntryActivity::class.java).putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", c).putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_checksum", MMessage.a(c, Build.SDK_INT, "com.tencent.mm"))
        // WXEntryActivity handles the answer and is finishing right after setup, whether the
        // answer is a denial or a grant.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, i).setup().get().isFinishing)
    }

    private fun wxLogin() {
        val a = open(LoginAllAty::class.java)
        // A denied answer must start no login and send no broadcast.
        wxAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED, "")
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        // The granted code then completes the login, which closes LoginAllAty.
        wxAnswer(BaseResp.ErrCode.ERR_OK, "wx-granted")
        waitFor("wechat login") { a.isFinishing }
        // the code went to LoginAllAty inside the app: no system broadcast carried it
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun passwordLogin() {
        val a = open(LoginAllAty::class.java)
        val f = a.loginFrg!!
        // Each tap fills in one more field, which shows the order of the checks: phone, then
        // password, then agreement.
        tap(f.v(R.id.tv_login), "手机号不能为空")
        f.v(R.id.edit_phone).text = "13800000001"
        tap(f.v(R.id.tv_login), "密码不能为空")
        f.v(R.id.edit_code).text = "123456"
        tap(f.v(R.id.tv_login), "请勾选用户协议")
        f.tick()
        click(f.v(R.id.tv_login))
        waitFor("login") { a.isFinishing }
        loggedIn("小明", "13800000001")
    }

    @Test
    fun smsLoginWithInviteCode() {
        // Sets the install data the app reads an inviter's share code from; the last check shows
        // that YQ1002 links the new user to 小红.
        OpenInstall.installData = "{\"share_code\":\"YQ1002\"}"
        val f = open(LoginAllAty::class.java).loginPhonFrg!!
        val send = f.v(R.id.tv_sendcode)
        tap(send, "手机号不能为空")
        f.v(R.id.edit_phone).text = "13900000011"
        sendCode(send, f.v(R.id.edit_code), "13900000011")
        // Reads the remaining seconds from a label such as "59s"; three idle seconds must lower it
        // by exactly 3.
        val n = send.text.removeSuffix("s").toString().toInt()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("${n - 3}s", send.text.toString())
        assertFalse(send.isEnabled)
        tap(f.v(R.id.tv_login), "请勾选用户协议")
        f.tick()
        click(f.v(R.id.tv_login))
        waitFor("login") { f.activity!!.isFinishing }
        loggedIn("用户0011", "13900000011")
        // A login with an invite code must leave the host_share_ypm_is preference true.
        assertTrue(PreferencesUtils.getBoolean(app, "host_share_ypm_is"))
        // After login the countdown is reset: the label returns to 获取验证码 and the button is
        // enabled.
        assertEquals("获取验证码", send.text.toString())
        assertTrue(send.isEnabled)
        val inviter = ask { Mine().getUserInfo(it) }.getJSONObject("userinfo").getJSONObject("share_user")
        assertEquals("小红", inviter.getString("nickname"))
    }

    @Test
    fun weChatLogin() {
        wxLogin()
        assertTrue(Config.isLogin())
        assertTrue(pref("nickname").startsWith("微信用户"))
        // A WeChat user has an empty mobile and mob_verify "1"; bindPhone later expects mob_verify
        // to become "2".
        assertEquals(listOf("", "1"), listOf(pref("mobile"), pref("mob_verify")))
        assertTrue(ask { Mine().getUserInfo(it) }.getJSONObject("userinfo").getString("avatar").contains("wx_"))
    }

    @Test
    fun registerWithInviteCode() {
        OpenInstall.installData = "{\"share_code\":\"YQ1003\"}"
        val login = open(LoginAllAty::class.java)
        // tv_right on the login screen starts RegisterAty.
        click(login.v(R.id.tv_right))
        val r = follow(login, RegisterAty::class.java)
        r.v(R.id.edit_phone).text = "13900000021"
        sendCode(r.v(R.id.tv_sendcode), r.v(R.id.edit_code), "13900000021")
        r.v(R.id.edit_pass).text = "123456"
        r.v(R.id.edit_pass2).text = "123457"
        tap(r.v(R.id.tv_register), "两次输入密码不一致")
        r.v(R.id.edit_pass2).text = "123456"
        click(r.v(R.id.tv_register))
        waitFor("register") { r.isFinishing }
        // Finishing registration also closes the login screen underneath it.
        assertTrue(login.isFinishing)
        loggedIn("用户0021", "13900000021")
        // Signs in as 13800000003, whose team list from getUserLevel must now start with the new
        // user registered under YQ1003.
        login("13800000003")
        val team = ask { Mine().getUserLevel(it, "1", 1) }.getJSONArray("data")
        assertEquals("用户0021", team.getJSONObject(0).getString("nickname"))
    }

    @Test
    fun forgotPassword() {
        val login = open(LoginAllAty::class.java)
        val f = login.loginFrg!!
        click(f.v(R.id.tv_forget))
        val fa = follow(login, ForgetAty::class.java)
        fa.v(R.id.edit_phone).text = "13800000002"
        sendCode(fa.v(R.id.tv_sendcode), fa.v(R.id.edit_code), "13800000002")
        fa.v(R.id.edit_pass).text = "abc123"
        fa.v(R.id.edit_pass2).text = "abc124"
        // Mismatched passwords are rejected locally, before any request.
        tap(fa.v(R.id.tv_register), "两次输入密码不一致")
        fa.v(R.id.edit_pass2).text = "abc123"
        click(fa.v(R.id.tv_register))
        waitFor("reset") { fa.isFinishing }
        // Back on the login fragment, which is still open, the old password 123456 is refused and
        // only the new one works.
        f.v(R.id.edit_phone).text = "13800000002"
        f.v(R.id.edit_code).text = "123456"
        f.tick()
        click(f.v(R.id.tv_login))
        waitToast("账号或密码错误")
        assertFalse(Config.isLogin())
        f.v(R.id.edit_code).text = "abc123"
        click(f.v(R.id.tv_login))
        waitFor("login") { login.isFinishing }
        loggedIn("小红", "13800000002")
    }

    @Test
    fun bindPhone() {
        wxLogin()
        // Opens task details with an id and a flag_text; for a user with no bound phone, its next
        // button leads to BindPhoneAty.
        val d = open(TaskListDetailsAty::class.java, Bundle().apply { putString("id", "1"); putString("flag_text", "shareSrc") })
        waitFor("details") { d.v(R.id.tv_next).text.isNotEmpty() }
        click(d.v(R.id.tv_next))
        waitToast("请先绑定手机号")
        val b = follow(d, BindPhoneAty::class.java)
        tap(b.v(R.id.tv_commit), "手机号不能为空")
        b.v(R.id.edit_phone).text = "13900000031"
        sendCode(b.v(R.id.tv_sendcode), b.v(R.id.edit_code), "13900000031")
        click(b.v(R.id.tv_commit))
        waitFor("bind") { b.isFinishing }
        // Binding raises mob_verify from "1" to "2".
        assertEquals("2", pref("mob_verify"))
        assertEquals("13900000031", ask { Mine().getUserInfo(it) }.getJSONObject("userinfo").getString("mobile"))
    }
}
