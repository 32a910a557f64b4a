/*
 * Provides MineBase, the shared steps for tests of the 我的 tab and its screens, and MineTest, which
 * checks that tab signed out and signed in. MineBase creates users through the app's own Lar calls
 * and installs their token with use, restarts the stub server on the same port, and drags refresh
 * layouts with synthetic touches. A test usually calls newUser or login first, then mine to open
 * MainAty on the tab once the user info has loaded, and then follows each activity a click starts.
 */
package com.work.parttime.job.nn123

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.net.ApiListener
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.SplashAty
import com.work.parttime.job.nn123.ui.interface_.Lar
import com.work.parttime.job.nn123.ui.lar.BindPhoneAty
import com.work.parttime.job.nn123.ui.lar.LoginAllAty
import com.work.parttime.job.nn123.ui.mine.MineFrg
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import stubserver.StubServer
import java.net.URL
import java.time.Duration

/** Shared steps of T4's tests: the mine tab, drags, users made through the app's own API calls. */
abstract class MineBase : AppTest() {
    /** Selects the 我的 tab (again: the app resumes the fragment) and returns its view. */
    fun tab(main: Activity): View {
        // Reselecting makes MainAty resume the existing MineFrg. The fragment is found by type
        // because its index depends on which tabs were opened before.
        click(main.findViewById(R.id.linlay_03))
        return (main as MainAty).supportFragmentManager.fragments.first { it is MineFrg }.view!!
    }

    /** MainAty on the 我的 tab, once the signed-in user's info is shown. */
    fun mine(): Pair<MainAty, View> {
        val main = open(MainAty::class.java)
        val v = tab(main)
        // An empty level label means the user-info request has not returned yet.
        waitFor("user info") { tv(v, R.id.tv_level) != "" }
        return main to v
    }

    fun tv(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun put(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    /**
     * Texts inside the loading tip view, used to read its error label.
     */
    fun tip(a: Activity) = texts(a.findViewById(R.id.loadingTip))

    fun restart() {
        // Starts a new stub server on host's port, so the app's stored base URL still reaches it;
        // the new server replaces server for later steps.
        server = StubServer.start(URL(host).port)
    }

    /**
     * Runs every main-looper task that is already due, without advancing the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Like follow(), but hands back the controller so the screen can be resumed. */
    fun <T : Activity> go(from: Activity, cls: Class<T>): ActivityController<T> {
        // Takes the next started intent, checks its target class, then builds and sets up that
        // activity from the intent.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Takes and returns the next started intent, or null when none was started.
     */
    fun started(from: Activity) = shadowOf(from).nextStartedActivity

    /** A vertical finger drag over [v]: positive pulls down (refresh), negative pulls up (load more). */
    fun drag(v: View, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for (i in 0..5) {
            // Actions 0, 2 and 1 are down, move and up. y moves in four equal steps and then
            // holds, so dy 400 gives 200, 300, 400, 500, 600, and the finger lifts at 600.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, if (i == 0) 0 else if (i == 5) 1 else 2, 50f, 200f + dy * minOf(i, 4) / 4, 0))
            idle()
        }
    }

    /** A pull-up on the list under [f] while the host is down: it fails and the footer comes back. */
    fun failLoadMore(f: View) = offline {
        // With the host offline, the pull-up request fails and the footer returns to its pull-up
        // prompt, so the same list can be pulled again.
        drag(f.findViewById(R.id.refreshLayout), -400f)
        waitFor("failed") { texts(f.findViewById(R.id.refreshLayout)).contains("上拉加载更多") }
    }

    /** A new user made through the app's SMS login (or WeChat sign-in when [phone] is null); returns its token. */
    fun newUser(phone: String?, invite: String? = null): String {
        // Points the app's API calls at the stub host before Lar is called directly.
        AppConfig.Host_Url = host
        var token: String? = null
        val l = object : ApiListener {
            override fun onComplete(p: RequestParams?, r: String?, type: String?) {
                val d = JSONObject(r).optJSONObject("data")
                // The send-code reply carries no token. A login reply holds the token under
                // data.userinfo, or directly in data when userinfo is absent.
                if (type != "send.code") token = (d.optJSONObject("userinfo") ?: d).getString("token")
            }
            override fun onCancelled(e: Callback.CancelledException?) {}
            override fun onError(code: Int, p: RequestParams?) {}
            override fun onExceptionType(e: Throwable?, p: RequestParams?, type: String?) {}
        }
        if (phone == null) {
            // Gets an access token and openid from the stub's OAuth endpoint with a fixed code,
            // then signs in through thirdLogin with them.
            val o = JSONObject(URL(host + "sns/oauth2/access_token?code=t4").readText())
            Lar().thirdLogin(o.getString("access_token"), "7200", "", "wechat", o.getString("openid"), "", "1", "微信T4", "", l)
        } else {
            Lar().sendCode(phone, "mobilelogin", l)
            // Waits until the stub has recorded a code for this phone, then logs in with that code
            // and the optional invite code.
            waitFor { server.lastSmsCode(phone) != null }
            Lar().mobileLoginYqm(phone, server.lastSmsCode(phone), invite, l)
        }
        waitFor("new user") { token != null }
        return token!!
    }

    fun use(token: String) {
        // Stores the token and marks the app as logged in without going through the login screens.
        PreferencesUtils.putString(app, "token", token)
        Config.setLoginState(true)
    }
}

class MineTest : MineBase() {
    @Test
    fun minePage() {
        val main = open(MainAty::class.java)
        var v = tab(main)
        // Signed out, the tab shows placeholder values.
        assertEquals(listOf("未登录", "-", "-", "邀请人："), listOf(R.id.tv_nickname, R.id.tv_money, R.id.tv_group, R.id.tv_nickname_yq).map { tv(v, it) })
        // Each of these entries requires a login, so every click starts LoginAllAty instead of its
        // own screen.
        for (id in listOf(R.id.relay_mine, R.id.tv_inout, R.id.imgv_set, R.id.linlay_my_group, R.id.relay_bind_alipay, R.id.relay_bind_phone,
                R.id.relay_level, R.id.tv_tixian, R.id.linlay_my_task, R.id.relay_bind_yqm, R.id.relay_wei)) {
            click(v.findViewById(id))
            assertEquals(LoginAllAty::class.java.name, started(main).component!!.className)
        }
        // Customer service is not yet available here, because site settings such as kfService have
        // not been loaded.
        click(v.findViewById(R.id.relay_kf))
        assertEquals("暂不可用", toast())
        waitFor("cash log") { texts(v.findViewById(R.id.flip_textview)).size == 3 }
        assertEquals("小刚 成功提现 10.00元", texts(v.findViewById(R.id.flip_textview))[0])
        assertTrue(v.findViewById<android.widget.ViewFlipper>(R.id.flip_textview).isFlipping)

        login("13800000002")
        // SplashAty runs after setCarousel(0) and the storage grant. A non-empty kfService
        // preference shows the site settings were saved, and two idle seconds let the splash start
        // MainAty.
        server.setCarousel(0)
        grantStorage()
        val splash = Robolectric.buildActivity(SplashAty::class.java).setup().get()
        waitFor("site settings") { PreferencesUtils.getString(app, "kfService").isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main2 = follow(splash, MainAty::class.java)
        v = tab(main2)
        waitFor("user info") { tv(v, R.id.tv_level) != "" }
        // Values for 13800000002 from the stub's seed data, read in the order listed.
        assertEquals(listOf("小红", "5.00", "55.00", "1", "1", "13800000002", "13800000002", "邀请人: 小明  (YQ1001)", "普通会员", "未认证"),
                listOf(R.id.tv_nickname, R.id.tv_money, R.id.tv_total_money, R.id.tv_group, R.id.tv_spread_num, R.id.tv_phone, R.id.tv_alipay,
                        R.id.tv_nickname_yq, R.id.tv_level, R.id.tv_statue).map { tv(v, it) })
        // Adding 2 to the 5.00 balance and pulling down must refresh the balance to 7.00.
        server.addBalance("13800000002", "2")
        drag(v.findViewById(R.id.refreshLayout), 400f)
        waitFor("refreshed balance") { tv(v, R.id.tv_money) == "7.00" }
        click(v.findViewById(R.id.relay_kf))
        // With settings loaded, customer service opens the kf page under host.
        assertEquals(host + "page/kf", started(main2).dataString)
        click(v.findViewById(R.id.relay_qq))
        assertEquals("请安装QQ客户端", toast())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        click(v.findViewById(R.id.relay_qq))
        // QQ contact goes ahead only once the QQ package is installed, and either of the two uin
        // numbers is accepted.
        assertTrue(started(main2).dataString!!.matches(Regex("mqqwpa://im/chat\\?chat_type=wpa&uin=800(012345|067890)&version=1")))
    }

    @Test
    fun mineRules() {
        // A WeChat user, so no phone is bound.
        use(newUser(null))
        var (main, v) = mine()
        click(v.findViewById(R.id.relay_bind_alipay))
        assertEquals("请先绑定手机号", toast())
        click(v.findViewById(R.id.relay_bind_phone))
        assertEquals(BindPhoneAty::class.java.name, started(main).component!!.className)
        click(v.findViewById(R.id.relay_qq))
        // The first QQ tap only loads qqList and starts nothing; the second tap then finds that QQ
        // is not installed.
        waitFor("qq list") { PreferencesUtils.getString(app, "qqList").isNotEmpty() }
        assertEquals(null, started(main))
        click(v.findViewById(R.id.relay_qq))
        assertEquals("请安装QQ客户端", toast())
        // Switching to a user with a phone and reselecting the tab reloads the info, after which
        // binding a phone is refused.
        login("13800000003")
        v = tab(main)
        waitFor("phone") { tv(v, R.id.tv_phone) == "13800000003" }
        click(v.findViewById(R.id.relay_bind_phone))
        assertEquals("您已经绑定手机号了", toast())
    }
}
