/*
 * End-to-end checks of the first screens. Splash runs against the stub server until it starts the
 * next screen; then the guide pages and the main tabs are driven and their effects checked.
 */
package com.work.parttime.job.nn123

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.ui.GuideAty
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.SplashAty
import com.work.parttime.job.nn123.ui.mine.MineFrg
import com.work.parttime.job.nn123.ui.rank.RankFrg
import com.work.parttime.job.nn123.ui.task.TaskFrg
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

class GuideMainTest : AppTest() {
    private fun start(): Activity {
        grantStorage()
        val s = Robolectric.buildActivity(SplashAty::class.java).setup().get()
        // The kfService preference appears once Splash has stored the server's settings.
        waitFor("settings") { PreferencesUtils.getString(app, "kfService").isNotEmpty() }
        // Advancing the main looper's clock by 2 seconds runs anything posted to the main thread
        // with a delay of up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return s
    }

    @Test
    fun guidePagesAndStart() {
        val g = follow(start(), GuideAty::class.java)
        val vp = g.findViewById<ViewPager>(R.id.vp_guide)
        val dots = g.findViewById<ViewGroup>(R.id.lin_group)
        val btn = g.findViewById<View>(R.id.btn_start)
        assertEquals(3, vp.adapter!!.count)
        assertEquals(3, dots.childCount)
        click(vp.getChildAt(0))
        val view = shadowOf(g).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(host + "page/guide", view.dataString)
        // This is the distance between two dots; the red point's margin must be the page index
        // times it.
        val step = dots.getChildAt(1).left - dots.getChildAt(0).left
        assertTrue(step > 0)
        for (i in listOf(1, 2, 0, 2)) {
            vp.setCurrentItem(i, false)
            shadowOf(Looper.getMainLooper()).idle()
            // The start button is shown only on the last of the three pages, in any visiting
            // order.
            assertEquals(if (i == 2) View.VISIBLE else View.GONE, btn.visibility)
            assertEquals(i * step, (g.findViewById<View>(R.id.red_point).layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        }
        assertFalse(PreferencesUtils.getBoolean(app, "FirstG0"))
        // The shown page is found by its position, since the pager's child order need not match
        // page order. After the loop, it is the last page.
        click((0 until vp.childCount).map(vp::getChildAt).first { it.left == vp.scrollX })
        follow(g, MainAty::class.java)
        // Going to MainAty sets FirstG0 and finishes the guide screen.
        assertTrue(PreferencesUtils.getBoolean(app, "FirstG0") && g.isFinishing)
        click(btn)
        follow(g, MainAty::class.java)
    }

    @Test
    fun mainTabsAndBackTwice() {
        server.setCarousel(0)
        val m = follow(start(), MainAty::class.java)
        val tabs = listOf(R.id.linlay_01, R.id.linlay_02, R.id.linlay_03)
        val tvs = listOf(R.id.tv_01, R.id.tv_02, R.id.tv_03).map { m.findViewById<TextView>(it) }
        val icons = listOf(R.id.imgv_01, R.id.imgv_02, R.id.imgv_03).map { m.findViewById<ImageView>(it) }
        val on = listOf(R.drawable.ic_main_tab1_checked, R.drawable.ic_main_tab2_checked, R.drawable.ic_main_tab3_checked)
        val off = listOf(R.drawable.ic_main_tab1_normal, R.drawable.ic_main_tab2_normal, R.drawable.ic_main_tab3_normal)
        val frags = listOf(TaskFrg::class.java, RankFrg::class.java, MineFrg::class.java)
        val box = m.findViewById<ViewGroup>(R.id.fralay_content)
        // The order 1, 2, 0, 1 also covers returning to a tab that was already shown.
        for (i in listOf(1, 2, 0, 1)) {
            click(m.findViewById(tabs[i]))
            // The last visible child of the container is the fragment on screen.
            val top = (0 until box.childCount).map(box::getChildAt).last { it.visibility == View.VISIBLE }
            assertEquals(frags[i], m.supportFragmentManager.fragments.first { it.view == top }.javaClass)
            for (j in 0..2) {
                assertEquals(m.getColor(if (i == j) R.color.main_color else R.color.mainnocheck), tvs[j].currentTextColor)
                assertEquals((if (i == j) on else off)[j], shadowOf(icons[j].drawable).createdFromResId)
            }
        }
        m.onBackPressed()
        // The first back only warns; the second finishes the screen and kills the process.
        assertEquals("再按一次返回桌面", toast())
        assertFalse(m.isFinishing || ShadowProcess.wasKilled(Process.myPid()))
        m.onBackPressed()
        assertTrue(m.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }
}
