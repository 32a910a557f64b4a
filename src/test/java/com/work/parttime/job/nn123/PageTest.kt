/*
 * Robolectric tests of the pages reached from the mine tab: the how-to-earn page, the service
 * agreement, the privacy policy and the settings screen. Each test opens `MainAty`, gets the tab's
 * view from `tab`, clicks an entry and follows the activity it starts. The test then checks that
 * activity's WebView content, its title or the intents it starts. `server` is shared state:
 * stopping it before a click makes the page's first load fail. `failThenReload` then restarts it
 * and taps the loading tip, so the stop must come before the click that opens the page.
 */
package com.work.parttime.job.nn123

import android.app.NotificationManager
import android.provider.Settings
import android.webkit.WebView
import android.widget.ImageView
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.Web2Aty
import com.work.parttime.job.nn123.ui.mine.AboutAty
import com.work.parttime.job.nn123.ui.mine.HowMakeAty
import com.work.parttime.job.nn123.ui.mine.PrivacPolicyAty
import com.work.parttime.job.nn123.ui.mine.SetAty
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PageTest : MineBase() {
    /**
     * Reads the HTML last passed to `loadDataWithBaseURL` on the page's webview through its
     * Robolectric shadow. It falls back to an empty string when nothing has been loaded yet, so
     * the `contains` checks inside `waitFor` stay false instead of throwing.
     */
    private fun html(a: android.app.Activity) = shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL?.data ?: ""

    /**
     * The server must be back up before the tip is tapped, otherwise the retry fails again and the
     * page stays on the error tip.
     */
    private fun failThenReload(a: android.app.Activity) {
        waitFor("error tip") { tip(a) == listOf("加载失败，点击重试") }
        restart()
        click(a.findViewById(R.id.loadingTip))
    }

    @Test
    fun howToEarn() {
        val main = open(MainAty::class.java)
        val v = tab(main)
        // The server is stopped before `relay_01` is clicked so that `HowMakeAty`'s first request
        // fails and the retry path runs.
        server.stop()
        click(v.findViewById(R.id.relay_01))
        val h = follow(main, HowMakeAty::class.java)
        failThenReload(h)
        // After a successful reload `HowMakeAty` finishes itself and starts `Web2Aty`, so waiting
        // for it to finish comes before following the next activity.
        waitFor("url") { h.isFinishing }
        val w = follow(h, Web2Aty::class.java)
        assertEquals(host + "page/how_rebate", shadowOf(w.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals("如何赚拥", text(w, R.id.tv_title))
    }

    @Test
    fun agreements() {
        val main = open(MainAty::class.java)
        val v = tab(main)
        click(v.findViewById(R.id.linlay_service_agreement))
        val about = follow(main, AboutAty::class.java)
        waitFor("agreement") { html(about).contains("分享赚服务协议") }
        assertEquals("服务协议", text(about, R.id.tv_title))
        // The agreement page loads with the server up; only the privacy page is made to fail
        // first.
        server.stop()
        click(v.findViewById(R.id.linlay_privacy_policy))
        val p = follow(main, PrivacPolicyAty::class.java)
        failThenReload(p)
        waitFor("privacy") { html(p).contains("我们仅收集提供服务所必需的信息") }
    }

    @Test
    fun settings() {
        login()
        val main = open(MainAty::class.java)
        click(tab(main).findViewById(R.id.imgv_set))
        val c = go(main, SetAty::class.java)
        val s = c.get()
        assertEquals("版本号：1.0.0", text(s, R.id.tv_v_name))
        val icon = s.findViewById<ImageView>(R.id.tuisong)
        // The push switch starts in the on drawable while notifications are enabled in the
        // Robolectric environment.
        assertEquals(R.drawable.dark_switch_on_3x, shadowOf(icon.drawable).createdFromResId)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // The icon is asserted only after this pause/resume cycle; the shadow's new notification
        // setting alone is not checked against the view.
        c.pause().resume()
        assertEquals(R.drawable.dark_switch_off_3x, shadowOf(icon.drawable).createdFromResId)
        click(icon)
        // Tapping the switch opens the system app-details settings for this package instead of
        // toggling the setting in the app.
        val i = started(s)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        assertEquals("package:" + app.packageName, i.dataString)
        // Each pass clicks one row and reads the next started intent, so each check sees only the
        // intent from its own click; two rows lead to `AboutAty`.
        for ((id, cls) in listOf(R.id.relay_01 to AboutAty::class.java, R.id.linlay_service_agreement to AboutAty::class.java,
                R.id.linlay_privacy_policy to PrivacPolicyAty::class.java)) {
            click(s.findViewById(id))
            assertEquals(cls.name, started(s).component!!.className)
        }
    }
}
