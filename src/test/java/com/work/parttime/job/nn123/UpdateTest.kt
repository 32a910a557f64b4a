/*
 * Tests the update dialog from the version the server advertises, through the package download, to
 * the install intent. One path starts at SplashAty with an optional update and ends with the
 * settings check finding nothing newer. The other opens a forced update from SetAty, makes the
 * download fail by stopping the server, and retries after a restart. It then lets the download
 * finish with the dialog closed.
 */
package com.work.parttime.job.nn123

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.SplashAty
import com.work.parttime.job.nn123.ui.mine.SetAty
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.URL
import java.time.Duration

class UpdateTest : AppTest() {
    private fun dialog(): Dialog {
        // Picks the last dialog that is still showing and holds tv_down; it is evaluated again on
        // each wait, so a dialog that appears later is found.
        val d = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.tv_down) != null } }
        waitFor("update dialog") { d() != null }
        return d()!!
    }
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.shown(id: Int) = findViewById<View>(id).visibility
    private fun installed(a: Activity): Intent {
        // Peeks first so the wait doesn't consume the intent; nextStartedActivity then takes it
        // off the queue.
        waitFor("install") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val i = shadowOf(a).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.work.parttime.job.nn123.FileProvider", i.data!!.run { "$scheme://$authority" })
        return i
    }

    @Test
    fun updateAtStartDownloadsAndInstalls() {
        server.setCarousel(0)
        // Code 2 is above Seed's starting appCode 1; false leaves the cancel button visible, while
        // true in the other test hides it.
        server.setAppVersion(2, "1.1.0", false)
        grantStorage()
        val s = Robolectric.buildActivity(SplashAty::class.java).setup().get()
        waitFor("settings") { PreferencesUtils.getString(app, "kfService").isNotEmpty() }
        // Runs the main-looper work that falls due within 2 seconds, after which SplashAty must
        // have started MainAty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val m = follow(s, MainAty::class.java)
        val d = dialog()
        assertEquals("发现新版本！   （1.1.0)", d.text(R.id.tv_title))
        assertEquals("1. 优化任务审核流程\n2. 修复已知问题", d.text(R.id.tv_content))
        assertEquals(View.VISIBLE, d.shown(R.id.imgv_cancel))
        click(d.findViewById(R.id.tv_down))
        assertEquals(View.VISIBLE, d.shown(R.id.linlay_pro))
        assertEquals(View.GONE, d.shown(R.id.tv_down))
        installed(m)
        assertEquals("100%", d.text(R.id.tv_pro))
        assertTrue(d.text(R.id.user_notice_des).contains("/"))
        // 10000 agrees with a finished fraction of 1 on a scale of 10000.
        assertEquals(10000, d.findViewById<ProgressBar>(R.id.progressBar2).progress)
        assertFalse(d.isShowing)
        // Back to Seed's starting 1 and 1.0.0, so the settings check has nothing newer to offer.
        server.setAppVersion(1, "1.0.0", false)
        login()
        click(m.findViewById(R.id.linlay_03))
        click(m.findViewById(R.id.imgv_set))
        click(follow(m, SetAty::class.java).findViewById(R.id.relay_02))
        waitToast("已是最新版本！")
    }

    @Test
    fun forcedUpdateHidesCancel() {
        login()
        server.setAppVersion(2, "1.1.0", true)
        val set = open(SetAty::class.java)
        click(set.findViewById(R.id.relay_02))
        val d = dialog()
        assertEquals(View.GONE, d.shown(R.id.imgv_cancel))
        assertEquals(View.INVISIBLE, d.shown(R.id.tv_backstage))
        // With the server gone, the download ends in an error, which the dialog shows as the retry
        // text.
        server.stop()
        click(d.findViewById(R.id.tv_down))
        waitFor("download error") { d.text(R.id.user_notice_des) == "下载出错，点击重试" }
        server = StubServer.start(URL(host).port)
        click(d.findViewById(R.id.user_notice_des))
        // The forced dialog can still be sent to the background; the install intent that follows
        // shows the retried download carries on without it.
        click(d.findViewById(R.id.tv_backstage))
        assertFalse(d.isShowing)
        installed(set)
    }
}
