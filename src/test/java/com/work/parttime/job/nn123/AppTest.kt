/*
 * Base class for Robolectric tests that run against a local stub server. Before each test it
 * resets the app's process-wide singletons and starts the server on the port of the first
 * configured host. It then offers helpers to open screens, follow started activities, pump the
 * main looper until background replies land, read toasts and texts, call the API directly, and log
 * in. Tests combine open or follow, click and waitFor.
 */
package com.work.parttime.job.nn123

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fm.openinstall.OpenInstall
import com.lzy.okgo.db.DownloadManager
import com.lzy.okserver.OkDownload
import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.AppCountdown
import com.milatec.dink5.mylibrary.app.AppManager
import com.milatec.dink5.mylibrary.app.AppStatusManager
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.net.ApiListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x
import stubserver.StubServer
import java.net.URL

/** Shared helper of the job tests: the stub server per test, screens opened as the app opens them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * startServer recreates this for every test, and it is stopped after each test.
     */
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    /** The first candidate host of the app's setting, where the stub server listens. */
    val host get() = app.resources.getStringArray(R.array.host_urls)[0]

    @Before
    fun startServer() {
        // xUtils keeps the first Application, FileProvider the first storage roots, LocalBroadcastManager
        // the receivers of earlier tests' screens; each test has new ones
        x.Ext::class.java.getDeclaredField("app").run { isAccessible = true; set(null, app) }
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").run { isAccessible = true; set(null, null) }
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
        // The app's first candidate host then resolves to this server, so the app's real requests
        // reach it.
        server = StubServer.start(URL(host).port)
        // Singletons the app keeps across screens are reset, so no activity, countdown, host,
        // WeChat app id or install data leaks from an earlier test.
        AppManager.getInstance().killAllActivity()
        AppCountdown.getInstance().reSet()
        AppConfig.Host_Url = null
        AppConfig.Wei_APPid_s = null
        OpenInstall.installData = ""
        // downloads of an earlier test point into its storage, which is gone
        OkDownload.getInstance().setFolder(Environment.getExternalStorageDirectory().absolutePath + "/download/")
        // Every recorded task is removed from the running downloader and from its database, so
        // each test starts with no downloads.
        DownloadManager.getInstance().all.forEach { OkDownload.getInstance().removeTask(it.tag); DownloadManager.getInstance().delete(it.tag) }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * These are the two permissions PermissonUtils checks, so its initPermisson takes the
     * onSuccess path.
     */
    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Opens a screen past Splash, as Splash leaves the app: status 1 and the host found. */
    fun <T : Activity> open(cls: Class<T>, extras: Bundle? = null): T {
        AppStatusManager.getInstance().appStatus = 1
        AppConfig.Host_Url = host
        val intent = Intent(app, cls)
        if (extras != null) intent.putExtras(extras)
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Opens the screen that [from] started last. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so one start can be followed only
        // once.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from $from")
        // A start of a different screen fails here instead of building the wrong activity.
        if (intent.component?.className != cls.name) throw AssertionError("started ${intent.component} not $cls")
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper until [done] holds (replies come from background threads). */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            // Idling runs what background threads posted to the main looper, such as the results
            // of NetCheck or Utils2. The sleep gives those threads time, up to 10 seconds in all.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Only the latest toast is compared, so a toast replaced by another before a check is missed.
     */
    fun waitToast(text: String) = waitFor("toast $text") { toast() == text }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun click(v: View) {
        v.performClick()
        // Idling afterwards lets any work the click posted run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** All texts shown under [v], for asserting what a list shows. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Replies of the app's own API calls, for what the server holds afterwards. */
    fun ask(call: (ApiListener) -> Unit): JSONObject {
        var r: String? = null
        call(object : ApiListener {
            // Only a completed call sets the reply. Errors are ignored, so a failing call ends in
            // waitFor's timeout.
            override fun onComplete(p: RequestParams?, result: String?, type: String?) { r = result }
            override fun onCancelled(c: Callback.CancelledException?) {}
            override fun onError(code: Int, p: RequestParams?) {}
            override fun onExceptionType(e: Throwable?, p: RequestParams?, t: String?) {}
        })
        waitFor("reply") { r != null }
        // The reply must carry a data object; otherwise this throws.
        return JSONObject(r!!).getJSONObject("data")
    }

    /** Runs [step] with the app's host at the second candidate, where nothing listens: its requests fail, the server keeps its state. */
    fun offline(step: () -> Unit) {
        AppConfig.Host_Url = app.resources.getStringArray(R.array.host_urls)[1]
        step()
        AppConfig.Host_Url = host
    }

    /** Logs in as a seeded user the way LoginFrg stores it, through the server's login. */
    fun login(phone: String = "13800000001") {
        val token = server.login(phone, "123456")
        // With the token stored and the flag set, screens opened afterwards read as logged in.
        PreferencesUtils.putString(app, "token", token)
        Config.setLoginState(true)
    }
}
