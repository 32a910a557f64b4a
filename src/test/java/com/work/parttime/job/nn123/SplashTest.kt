/*
 * Robolectric tests of `SplashAty`: the storage-permission dialog, fetching the network
 * configuration, and the timed jump to `MainAty`. A granted splash saves the site settings
 * (`kfService`, `appid`, `qqList`) to preferences and sets `AppConfig.Host_Url`. `toMain` waits
 * for those settings and then advances the main looper by two seconds so that the delayed
 * navigation runs. When the stub server is down, the label shows a retry message. A tap on it then
 * tries again, and it can reach the second configured host.
 */
package com.work.parttime.job.nn123

import android.Manifest.permission.READ_EXTERNAL_STORAGE as R_S
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE as W_S
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.SplashAty
import com.work.parttime.job.nn123.ui.dialog.PermissonDialog
import com.work.parttime.job.nn123.ui.mine.AboutAty
import com.work.parttime.job.nn123.ui.mine.PrivacPolicyAty
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.URL
import java.time.Duration

class SplashTest : AppTest() {
    /**
     * `setup()` drives the activity through create, start and resume before the test touches it.
     */
    private fun splash() = Robolectric.buildActivity(SplashAty::class.java).setup().get()
    /**
     * Defaults to null so that a key that was never written can be told apart from an empty value,
     * as with `appid`.
     */
    private fun pref(k: String) = PreferencesUtils.getString(app, k, null)
    /**
     * Clicks a view in the most recently shown dialog, which is the `PermissonDialog` in these
     * tests.
     */
    private fun tap(id: Int) = click(ShadowDialog.getLatestDialog().findViewById(id))
    private fun toMain(s: SplashAty) {
        // `kfService` being present marks that the settings were stored; the looper is advanced
        // only after that.
        waitFor("settings") { pref("kfService") != null }
        // Moves virtual time two seconds forward so that the splash's delayed start of `MainAty`
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        follow(s, MainAty::class.java)
        assertTrue(s.isFinishing)
    }

    @Test
    fun grantedStoresSettingsAndOpensMainWithoutCarousel() {
        // With zero carousel entries the splash goes straight to `MainAty` instead of showing a
        // carousel.
        server.setCarousel(0)
        grantStorage()
        val s = splash()
        waitFor("config") { text(s, R.id.tv_des) == "网络配置成功" }
        // Tapping the label after a successful configuration leaves it unchanged; only the failure
        // label starts a retry.
        click(s.findViewById<TextView>(R.id.tv_des))
        assertEquals("网络配置成功", text(s, R.id.tv_des))
        toMain(s)
        assertEquals(host, AppConfig.Host_Url)
        assertEquals(host + "page/kf", pref("kfService"))
        assertEquals("", pref("appid"))
        assertTrue(pref("qqList")!!.contains("800012345"))
    }

    @Test
    fun permissionDialog() {
        val s = splash()
        val d = ShadowDialog.getLatestDialog()
        // Without storage permission the splash first shows the permission dialog.
        assertTrue(d is PermissonDialog && d.isShowing)
        for ((id, cls, title) in listOf(Triple(R.id.tv_about, AboutAty::class.java, "分享赚服务协议"),
                Triple(R.id.tv_policy, PrivacPolicyAty::class.java, "隐私政策"))) {
            tap(id)
            val a = follow(s, cls)
            waitFor(title) { shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL?.data?.contains("<h3>$title</h3>") == true }
        }
        // No host is set while the dialog is up, so no configuration is fetched before the user
        // agrees.
        assertNull(AppConfig.Host_Url)
        tap(R.id.tv_agree)
        assertFalse(d.isShowing)
        // Agreeing requests the permissions with code 101, the code that the results below are
        // delivered with.
        assertEquals(101, shadowOf(s).lastRequestedPermission.requestCode)
        grantStorage()
        // `0` is `PERMISSION_GRANTED` for both permissions, so the splash goes on to fetch the
        // configuration.
        s.onRequestPermissionsResult(101, arrayOf(R_S, W_S), intArrayOf(0, 0))
        waitFor("config") { text(s, R.id.tv_des) == "网络配置成功" }
        shadowOf(app).denyPermissions(R_S, W_S)
        val s2 = splash()
        tap(R.id.tv_agree)
        // `-1` is `PERMISSION_DENIED`; the splash toasts, opens the app-details settings and
        // finishes.
        s2.onRequestPermissionsResult(101, arrayOf(R_S, W_S), intArrayOf(-1, -1))
        assertEquals("权限被拒绝", toast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s2).nextStartedActivity.action)
        assertTrue(s2.isFinishing)
        val s3 = splash()
        tap(R.id.tv_cancel)
        // Cancelling the dialog finishes the splash without requesting anything.
        assertTrue(s3.isFinishing)
    }

    @Test
    fun retryAfterFailureFindsSecondHost() {
        server.stop()
        grantStorage()
        PreferencesUtils.putBoolean(app, "FirstG0", true)
        val s = splash()
        waitFor("failure") { text(s, R.id.tv_des) == "网络配置失败，点击重试" }
        // The stub is restarted on the port of the second `host_urls` entry, so the retry can
        // succeed only by reaching that host, which `Host_Url` then confirms.
        val second = app.resources.getStringArray(R.array.host_urls)[1]
        server = StubServer.start(URL(second).port)
        s.findViewById<TextView>(R.id.tv_des).performClick()
        // The checking label appears right after the click, before any response.
        assertEquals("检查网络配置..", text(s, R.id.tv_des))
        toMain(s)
        assertEquals(second, AppConfig.Host_Url)
        assertEquals(second + "page/kf", pref("kfService"))
    }
}
