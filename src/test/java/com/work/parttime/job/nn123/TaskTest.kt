/*
 * Robolectric tests of the task tab and its lists: the category grid, task lists, help articles,
 * the withdrawal ranking and paging. `pull` fakes vertical drags on the refresh layouts: downward
 * drags refresh, and upward drags at the list end load the next page. `more` and `row` scroll the
 * `RecyclerView` so that these drags and clicks hit rows that are bound. The stub `server` is
 * stopped and restarted on the same port to force error tips and reloads. The server's data fixes
 * the expected counts: ten rows per page, twelve tasks for a category, three ranking entries.
 */
package com.work.parttime.job.nn123

import android.os.Bundle
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.rank.RankFrg
import com.work.parttime.job.nn123.ui.task.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.URL

class TaskTest : MineBase() {
    /** A vertical drag on a MySmoothRefreshLayout: down (dy > 0) refreshes, up loads more. */
    private fun pull(v: View, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // A downward drag starts near the top and an upward one near the bottom, so the finger
        // stays inside the view.
        val y = if (dy > 0) 50f else 400f
        // There are five moves of `dy / 5` each, and the up event lands at `y + dy * 6 / 5`. With
        // dy = 300 the finger goes from 50 to 410; with dy = -300 it goes from 400 to 40.
        for (i in 0..6) v.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) 0 else if (i == 6) 1 else 2, 50f, y + dy * i / 5, 0))
    }

    private fun more(a: View) {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        // The drag up loads more only once the list cannot scroll further down.
        waitFor("list end") { !rv.canScrollVertically(1) }
        pull(a.findViewById(R.id.refreshLayout), -300f)
    }

    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        // Rows scrolled off screen have no view holder, so the test waits until the scrolled-to
        // row is bound.
        waitFor("row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun list(a: android.app.Activity) = a.findViewById<RecyclerView>(R.id.recyclerview)
    private fun count(a: android.app.Activity) = list(a).adapter?.itemCount

    /** Opens the app's first tab and waits for its four categories. */
    private fun categories(): Pair<MainAty, RecyclerView> {
        val main = open(MainAty::class.java)
        val rv = main.supportFragmentManager.fragments[0].view!!.findViewById<RecyclerView>(R.id.recyclerview)
        // The stub serves four categories.
        waitFor("categories") { rv.childCount == 4 }
        return main to rv
    }

    /** Categories after a failed first load and its reload, pull-to-refresh, each flag's screen with its extras, a refresh that finds none. */
    @Test
    fun taskTab() {
        // With the server stopped, the first tab's initial load fails and shows the error tip.
        server.stop()
        val main = open(MainAty::class.java)
        val v = main.supportFragmentManager.fragments[0].view!!
        val tip = v.findViewById<View>(R.id.loadingTip)
        waitFor("error tip") { tip.isShown && texts(tip).contains("加载失败，点击重试") }
        // Restarted on the host's port so the app's configured URL reaches it again.
        server = StubServer.start(URL(host).port)
        click(tip)
        val rv = v.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("categories") { rv.childCount == 4 && !tip.isShown }
        assertEquals(listOf("文字分享", "图片分享", "视频分享", "新手帮助"), (0..3).map { texts(rv.getChildAt(it))[0] })
        val refresh = v.findViewById<View>(R.id.refreshLayout)
        pull(refresh, 300f)
        // The header shows the refreshing text while the request runs, then returns to the
        // pull-down text; the count stays 4.
        assertTrue(texts(refresh).contains("正在刷新..."))
        waitFor("refreshed") { texts(refresh).contains("下拉刷新") }
        assertEquals(4, rv.adapter!!.itemCount)
        // Row 3 opens the help list and row 1 opens the task list, each with the row's text as
        // `title` and the category's flag.
        for ((i, cls, flag) in listOf(Triple(3, HelpListAty::class.java, "shareHelp"), Triple(1, TaskListAty::class.java, "sharePicture"))) {
            click(rv.getChildAt(i))
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(listOf(cls.name, texts(rv.getChildAt(i))[0], flag), listOf(intent.component!!.className, intent.getStringExtra("title"), intent.getStringExtra("flag_text")))
        }
        // After the categories are cleared, a refresh empties the grid instead of keeping the old
        // rows.
        server.clearCategories()
        pull(refresh, 300f)
        waitFor("categories gone") { texts(refresh).contains("下拉刷新") && rv.childCount == 0 }
    }

    /** Two columns, page 2 appended by a pull-up, a row opens its details (a full task), a flag with no tasks shows the empty tip. */
    @Test
    fun taskList() {
        val (main, rv0) = categories()
        click(rv0.getChildAt(0))
        val l = follow(main, TaskListAty::class.java)
        assertEquals("文字分享", text(l, R.id.tv_title))
        val rv = list(l)
        waitFor("page 1") { rv.childCount > 2 }
        val (a, b, c) = (0..2).map { rv.getChildAt(it) }
        assertEquals(listOf("文字分享任务1", "0.60", "1/100"), texts(a))
        // The first two rows share a top edge, the second lies to the right, and the third is
        // lower, so the list has two columns.
        assertTrue(a.top == b.top && b.left > a.left && c.top > a.top)
        more(l.window.decorView)
        // Page 2 adds two rows to the ten of page 1.
        waitFor("page 2") { count(l) == 12 }
        val last = row(rv, 11)
        assertEquals("文字分享任务12", texts(last)[0])
        click(last)
        val d = follow(l, TaskListDetailsAty::class.java)
        assertEquals(listOf("12", "shareSrc"), listOf(d.intent.getStringExtra("id"), d.intent.getStringExtra("flag_text")))
        // Task 12 has reached its limit, so the details button shows the full state.
        waitFor("full task") { text(d, R.id.tv_next) == "任务已上限" }
        val e = open(TaskListAty::class.java, Bundle().apply { putString("flag_text", "shareAudio") })
        // A flag with no tasks shows the no-data tip.
        waitFor("empty tip") { texts(e.findViewById(R.id.loadingTip)).contains("暂无数据") }
    }

    /** Help list from its category, paged (an empty last page keeps the rows), an article's HTML. */
    @Test
    fun help() {
        val (main, rv0) = categories()
        click(rv0.getChildAt(3))
        val h = follow(main, HelpListAty::class.java)
        assertEquals("新手帮助", text(h, R.id.tv_title))
        waitFor("page 1") { count(h) == 10 }
        assertEquals(listOf("新手帮助1", "第1个常见问题的简要说明"), texts(list(h).getChildAt(0)))
        more(h.window.decorView)
        waitFor("page 2") { count(h) == 12 }
        more(h.window.decorView)
        // The third page is empty: the footer returns to its pull-up label and the twelve rows
        // stay.
        waitFor("page 3") { texts(h.findViewById(R.id.refreshLayout)).contains("上拉加载更多") }
        assertEquals(12, count(h))
        click(row(list(h), 11))
        val w = follow(h, HelpDetailsAty::class.java).findViewById<WebView>(R.id.webview)
        waitFor("article") { shadowOf(w).lastLoadDataWithBaseURL?.data?.contains("<h3>新手帮助12</h3>") == true }
    }

    /** The ranking tab, a pull-up past its one page keeps the rows, a failed refresh shows the error tip, reload. */
    @Test
    fun ranking() {
        val main = open(MainAty::class.java)
        click(main.findViewById(R.id.linlay_02))
        val v = main.supportFragmentManager.fragments.first { it is RankFrg }.view!!
        assertEquals("提现排行", texts(v.findViewById(R.id.tv_title))[0])
        val rv = v.findViewById<RecyclerView>(R.id.recyclerview)
        val tip = v.findViewById<View>(R.id.loadingTip)
        fun rows() = (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
        // The ranking fits on one page of three rows.
        waitFor("ranking") { rv.childCount == 3 }
        val shown = listOf(listOf("小明", "推广总数: 1", "150.00"), listOf("小红", "推广总数: 1", "50.00"), listOf("小刚", "推广总数: 0", "10.00"))
        assertEquals(shown, rows())
        more(v)
        waitFor("page 2") { texts(v).contains("上拉加载更多") }
        // A pull-up past the single page keeps the same rows.
        assertEquals(shown, rows())
        server.stop()
        pull(v.findViewById(R.id.refreshLayout), 300f)
        // A refresh with the server down shows the error tip; tapping it after the restart reloads
        // the same rows.
        waitFor("error tip") { tip.isShown && texts(tip).contains("加载失败，点击重试") }
        server = StubServer.start(URL(host).port)
        click(tip)
        waitFor("reloaded") { !tip.isShown && rows() == shown }
    }

    /** A failed load-more of the ranking is asked for again by the next one. */
    @Test
    fun rankingPaging() {
        // Eleven new users each save a payout account, get a balance of 1 and withdraw it. With
        // the three existing entries that makes 14 ranking rows: ten on page 1 and four on page 2.
        for (i in 10..20) {
            use(newUser("139000000$i"))
            ask { Mine().saveCashWay(it, null, "用户$i", "u$i@example.com", null, null, null) }
            server.addBalance("139000000$i", "1")
            ask { Mine().addCash(it, "alipay", "1") }
        }
        val main = open(MainAty::class.java)
        click(main.findViewById(R.id.linlay_02))
        val v = main.supportFragmentManager.fragments.first { it is RankFrg }.view!!
        val rv = v.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("page 1") { rv.childCount > 0 && rv.adapter!!.itemCount == 10 }
        offline {
            more(v)
            // The failed load-more leaves the footer on its pull-up label and the rows unchanged.
            waitFor("failed") { texts(v).contains("上拉加载更多") }
        }
        more(v)
        // The next pull-up asks for page 2 again and reaches all 14 rows.
        waitFor("page 2") { rv.adapter!!.itemCount == 14 }
    }

    /** Paging rules of the task list: an empty later page keeps the rows, a refresh replaces them with page 1. */
    @Test
    fun taskListPaging() {
        val l = open(TaskListAty::class.java, Bundle().apply { putString("flag_text", "shareSrc") })
        waitFor("page 1") { count(l) == 10 }
        more(l.window.decorView)
        waitFor("page 2") { count(l) == 12 }
        more(l.window.decorView)
        waitFor("page 3") { texts(l.findViewById(R.id.refreshLayout)).contains("上拉加载更多") }
        assertEquals(12, count(l))
        list(l).scrollToPosition(0)
        // A downward drag refreshes only when the list is at its top.
        waitFor("top") { !list(l).canScrollVertically(-1) }
        pull(l.findViewById(R.id.refreshLayout), 300f)
        // The refresh replaces the rows with page 1, and the next pull-up loads page 2 again.
        waitFor("refreshed") { count(l) == 10 }
        more(l.window.decorView)
        waitFor("page 2 again") { count(l) == 12 }
    }
}
