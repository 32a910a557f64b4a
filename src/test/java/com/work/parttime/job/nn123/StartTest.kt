/*
 * Two start-up smoke tests of `SplashAty`. With the stub server stopped, the splash ends on the
 * retry label. With it running and storage granted, the splash stores the site settings, and two
 * seconds of virtual time later it reaches `GuideAty`, whose class name is printed.
 */
package com.work.parttime.job.nn123

import android.os.Looper
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.ui.GuideAty
import com.work.parttime.job.nn123.ui.SplashAty
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTest() {
    @Test
    fun noServerShowsRetryLabel() {
        // Stopped before the splash is built, so its configuration request fails.
        server.stop()
        grantStorage()
        val splash = Robolectric.buildActivity(SplashAty::class.java).setup().get()
        waitFor("network check") { text(splash, R.id.tv_des) == "网络配置失败，点击重试" }
    }

    /** README's start command: the app from its launcher to the screen it reaches. */
    @Test
    fun start() {
        grantStorage()
        val splash = Robolectric.buildActivity(SplashAty::class.java).setup().get()
        // A non-empty `kfService` preference marks that the site settings were saved.
        waitFor("site settings") { PreferencesUtils.getString(app, "kfService").isNotEmpty() }
        // Runs the splash's delayed navigation by advancing virtual time instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val guide = follow(splash, GuideAty::class.java)
        println("reached: " + guide.javaClass.simpleName)
    }
}
