/*
 * Exercises the shared library pieces the app's screens rest on: JSONUtils parsing, tab switching
 * in MainAty, MySmoothRefreshLayout pulls, AppCountdown and ApiTool callback routing. Time only
 * moves when a test idles the main looper, so countdowns and animations step forward only when
 * idle or waitFor runs. Several checks depend on the stub server's seeded data, such as the
 * signed-in user starting with a balance of 5.00.
 */
package com.work.parttime.job.nn123

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import com.milatec.dink5.mylibrary.app.AppCountdown
import com.milatec.dink5.mylibrary.commonutils.JSONUtils.*
import com.milatec.dink5.mylibrary.net.ApiListener
import com.milatec.dink5.mylibrary.net.ApiTool
import com.milatec.dink5.mylibrary.view.MySmoothRefreshLayout
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.mine.MineFrg
import com.work.parttime.job.nn123.ui.mine.alipay.ModifyAlipayAty
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import java.net.URL
import java.time.Duration

/** T5: rules of the library package the jobs rest on. */
class LibraryTest : AppTest() {
    /**
     * Advances the main looper's clock by s seconds and runs every task due in that span; with the
     * default 0 it runs only what is already due.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /** JSONUtils: nested objects/arrays stay JSON text that parses again; bad input gives null as callers check. */
    @Test
    fun jsonNestedArraysAndBadInput() {
        // Nested objects and arrays come back as their JSON text, so each level is parsed again by
        // a further call; numbers come back as strings, for example 1 as "1".
        val m = parseKeyAndValueToMap("""{"a":1,"s":"http://h/x","o":{"u":"http://h/y","l":[1,2]},"l":["p",{"k":"v"}]}""")
        assertEquals("1", m["a"]); assertEquals("http://h/x", m["s"])
        assertEquals("http://h/y", parseKeyAndValueToMap(m["o"])["u"])
        assertEquals(listOf("1", "2"), parseToArrayList(parseKeyAndValueToMap(m["o"])["l"]))
        assertEquals("v", parseKeyAndValueToMap(parseToArrayList(m["l"])[1])["k"])
        // An envelope shaped like a server reply: parseDataToMap takes the outer data object,
        // whose own data field is a list of row maps; the second row has no img.
        val env = """{"code":"1","msg":"","data":{"total":2,"data":[{"id":"1","img":["a"]},{"id":"2"}]}}"""
        val rows = parseKeyAndValueToMapList(parseDataToMap(env)["data"])
        assertEquals(listOf("1", "2"), rows.map { it["id"] })
        assertEquals(listOf("a"), parseToArrayList(rows[0]["img"]))
        assertEquals(listOf("x"), parseDataToMapList("""{"data":[{"n":"x"}]}""").map { it["n"] })
        assertEquals(0, parseToArrayList("[]").size)
        // null, empty and non-JSON input all give null rather than an empty result, so callers
        // must null-check.
        for (bad in listOf(null, "", "garbage")) {
            assertNull(parseKeyAndValueToMap(bad)); assertNull(parseDataToMap(bad)); assertNull(parseDataToMapList(bad))
            assertNull(parseKeyAndValueToMapList(bad)); assertNull(parseToArrayList(bad))
        }
        // An array of non-objects is not a map list, and a data field holding a plain string is
        // not a map, so both also give null.
        assertNull(parseKeyAndValueToMapList("[1]")); assertNull(parseDataToMap("""{"data":"url"}"""))
    }

    /**
     * Selects a bottom tab by clicking its container view.
     */
    private fun tab(main: MainAty, id: Int) = click(main.findViewById(id))

    /** BaseActivity.addFragment on MainAty's tabs: hide/show keeps the instances, pauses the left tab and resumes the shown one. */
    @Test
    fun tabsKeepTheirFragmentsAndResumeTheShownOne() {
        val main = open(MainAty::class.java)
        val fm = main.supportFragmentManager
        // Only the first tab's fragment exists at launch; the 我的 tab's fragment is added on its
        // first selection, so it becomes index 1.
        val task = fm.fragments.single()
        tab(main, R.id.linlay_03)
        val mine = fm.fragments[1] as MineFrg
        val flip = mine.view!!.findViewById<ViewFlipper>(R.id.flip_textview)
        // The flipper starts only once the cash log has loaded, so the later checks can see it
        // stop and start again with the tab.
        waitFor("cash log") { flip.isFlipping }
        tab(main, R.id.linlay_01)
        // Leaving the tab hides MineFrg instead of removing it, and the flipper stops while it is
        // hidden.
        assertEquals(listOf(true, false, false), listOf(mine.isHidden, task.isHidden, flip.isFlipping))
        tab(main, R.id.linlay_03)
        // Reselecting adds no new fragment: the same two instances remain, in the order they were
        // added.
        assertEquals(listOf(task, mine), fm.fragments)
        assertEquals(listOf(false, true, true), listOf(mine.isHidden, task.isHidden, flip.isFlipping))
    }

    private fun drag(v: View, dy: Int) {
        val t = SystemClock.uptimeMillis()
        for (i in 0..7) {
            // Actions 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP. The y offset uses
            // integer division and stops growing at step 6, so dy 100 gives 200, 216, 233, 250,
            // 266, 283, 300, and the finger lifts at 300.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) 0 else if (i == 7) 1 else 2, 100f, 200f + dy * minOf(i, 6) / 6, 0))
            // Advances the looper 20 ms between events, with no wait after the final ACTION_UP, so
            // assertions see the state at the moment of release.
            if (i < 7) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** MySmoothRefreshLayout on MineFrg: a short pull does nothing, each full pull refreshes after the last finished, no load-more when off. */
    @Test
    fun pullRefreshesPastHeaderAgainAfterFinishAndNoLoadMoreWhenOff() {
        login()
        val main = open(MainAty::class.java)
        tab(main, R.id.linlay_03)
        val v = (main.supportFragmentManager.fragments[1] as MineFrg).view!!
        val layout = v.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout)
        // Child 0 is the scrolling content, 1 is the header and 2 is the footer.
        val (content, header, footer) = (0..2).map(layout::getChildAt)
        val money = v.findViewById<TextView>(R.id.tv_money)
        waitFor("user info") { money.text.toString() == "5.00" }
        // A 100-pixel pull stays short of the refresh point, so the header keeps its idle label.
        drag(layout, 100)
        assertEquals("下拉刷新", (header as TextView).text.toString())
        // Each round adds 1 to the balance and pulls 300 pixels. The second pull refreshes only
        // because the first one finished, so 6.00 and then 7.00 must appear.
        for (n in 6..7) {
            server.addBalance("13800000001", "1")
            drag(layout, 300)
            assertEquals("正在刷新...", header.text.toString())
            waitFor("refresh $n") { money.text.toString() == "$n.00" && header.text.toString() == "下拉刷新" }
            // Once the refresh finishes, the header sits fully above the layout: its top equals
            // minus its height.
            idle(); assertEquals(-header.height, header.top)
        }
        // Scrolls the content to its end so that a pull-up could reach load-more. With load-more
        // off, the content stays at top 0 and the footer keeps its prompt.
        content.scrollTo(0, 9999)
        drag(layout, -300)
        assertEquals(0 to "上拉加载更多", content.top to (footer as TextView).text.toString())
    }

    /** AppCountdown: reSet stops a running count; ModifyAlipayAty's listener ticks, and the end gives back 获取验证码. */
    @Test
    fun countdownResetsMidwayAndFinishesWithListener() {
        val tv = TextView(app)
        val c = AppCountdown.getInstance()
        // After play binds the view and mStart begins, ten idle seconds leave 50s on the label and
        // the view disabled.
        c.play(tv); c.mStart(); idle(10)
        assertEquals("50s" to false, tv.text.toString() to tv.isEnabled)
        // reSet restores the label and re-enables the view; the 5 extra idle seconds show that no
        // leftover tick overwrites it.
        c.reSet(); idle(5)
        assertEquals("获取验证码" to true, tv.text.toString() to tv.isEnabled)
        login()
        val aty = open(ModifyAlipayAty::class.java)
        val send = aty.findViewById<TextView>(R.id.tv_sendcode)
        val des = aty.findViewById<TextView>(R.id.tv_des)
        waitFor("code sent") { des.text.startsWith("验证码已发送") }
        // Reads the starting seconds n from the label, so the test does not depend on the
        // countdown's length.
        val n = Regex("重新发送（(\\d+)s\\)").matchEntire(send.text)!!.groupValues[1].toInt()
        assertFalse(send.isEnabled); assertEquals(View.VISIBLE, des.visibility)
        // Ten seconds later the label shows n - 10, for example 60 then 50.
        idle(10); assertEquals("重新发送（${n - 10}s)", send.text.toString())
        // n - 9 more seconds bring the total to n + 1, one second past the end, so the finish step
        // has run.
        idle(n - 9L)
        assertEquals("获取验证码" to true, send.text.toString() to send.isEnabled)
        assertEquals(View.GONE, des.visibility)
    }

    /** ApiTool: reply, HTTP error and refused connection to their callbacks; the sign flag against the stub server. */
    @Test
    fun apiToolRoutesToTheThreeCallbacksAndSigns() {
        // Each callback appends one line to got; post waits for exactly one line and removes it,
        // so every request must reach exactly one callback.
        val got = mutableListOf<String>()
        val l = object : ApiListener {
            // For a reply, the line is the type followed by the body's msg and then its code.
            override fun onComplete(p: RequestParams?, r: String?, type: String?) { got += "$type " + parseKeyAndValueToMap(r).let { it["msg"] + it["code"] } }
            override fun onCancelled(c: Callback.CancelledException?) {}
            override fun onError(code: Int, p: RequestParams?) { got += "error $code" }
            override fun onExceptionType(e: Throwable?, p: RequestParams?, type: String?) { got += "exception $type" }
        }
        // Sends the same two body fields every time, one of them with non-ASCII text and an
        // ampersand. The type passed to postApi is "t" plus the path, and it comes back through
        // onComplete and onExceptionType.
        fun post(path: String, encrypt: Boolean = true, h: String = host): String {
            val p = RequestParams(h + path)
            p.addBodyParameter("page", "1"); p.addBodyParameter("flag_text", "分享 &")
            ApiTool().apply { setIsEncryption(encrypt) }.postApi(p, l, "t$path")
            waitFor(path) { got.size == 1 }
            return got.removeAt(0)
        }
        // With signing on, getList is accepted and returns code 1 with an empty msg.
        assertEquals("tapi/task/getList 1", post("api/task/getList"))
        // Without the sign, getList is refused with code 0 and msg 签名错误, while getSet still
        // succeeds unsigned.
        assertEquals("tapi/task/getList 签名错误0", post("api/task/getList", false))
        assertEquals("tapi/index/getSet 1", post("api/index/getSet", false))
        // An unknown path sends the 404 status to onError, not to onComplete.
        assertEquals("error 404", post("nothing"))
        val port = URL(host).port
        // Targets the next port, where nothing listens, so the refused connection goes to
        // onExceptionType together with the request's type.
        assertEquals("exception tapi/index/getSet", post("api/index/getSet", h = host.replace(":$port/", ":${port + 1}/")))
    }
}
