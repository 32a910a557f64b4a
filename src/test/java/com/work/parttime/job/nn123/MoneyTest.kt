/*
 * Covers the money screens reached from the 我的 tab: binding and changing an Alipay account,
 * withdrawing, the income and withdrawal records, and failed changes when the host is down or the
 * code is wrong. Each test signs in through MineBase, opens MainAty on the tab with mine, and
 * follows each started activity. Afterwards it reselects the tab so the fragment reloads the
 * changed values. Amounts come from the stub server's seed data; for example, 13800000002 starts
 * with a 5.00 balance.
 */
package com.work.parttime.job.nn123

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.mine.WithdrawAty
import com.work.parttime.job.nn123.ui.mine.alipay.BindAlipayAty
import com.work.parttime.job.nn123.ui.mine.alipay.ModifyAlipayAty
import com.work.parttime.job.nn123.ui.mine.income.OutInAty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyTest : MineBase() {
    @Test
    fun alipay() {
        // A fresh SMS user, so no Alipay account is bound yet.
        use(newUser("13900000021"))
        var (main, v) = mine()
        click(v.findViewById(R.id.relay_bind_alipay))
        val b = follow(main, BindAlipayAty::class.java)
        val commit = b.findViewById<View>(R.id.tv_commit)
        // Validation checks the name first, then the account, and each failure shows a toast
        // before any request is sent.
        click(commit)
        assertEquals("姓名不能为空", toast())
        put(b, R.id.edit_name, "张三")
        click(commit)
        assertEquals("支付宝账号不能为空", toast())
        put(b, R.id.edit_phone, "zs@example.com")
        click(commit)
        waitFor("bound") { b.isFinishing }
        assertEquals("绑定成功", toast())
        v = tab(main)
        waitFor("account shown") { tv(v, R.id.tv_alipay) == "zs@example.com" }

        click(v.findViewById(R.id.relay_bind_alipay))
        val b2 = follow(main, BindAlipayAty::class.java)
        // Once an account is bound, the bind screen shows it, locks the name field and offers 编辑
        // to change it.
        assertEquals("zs@example.com", text(b2, R.id.edit_phone))
        assertFalse(b2.findViewById<View>(R.id.edit_name).isEnabled)
        assertEquals("编辑", text(b2, R.id.tv_right))
        click(b2.findViewById(R.id.tv_right))
        val m = follow(b2, ModifyAlipayAty::class.java)
        click(m.findViewById(R.id.tv_sendcode))
        waitFor("code sent") { text(m, R.id.tv_des) == "验证码已发送13900000021手机，请注意查收！" }
        // After the code is sent, the send button switches to its countdown label.
        assertTrue(text(m, R.id.tv_sendcode).matches(Regex("重新发送（\\d+s\\)")))
        put(m, R.id.edit_name, "李四")
        put(m, R.id.edit_account, "ls@example.com")
        click(m.findViewById(R.id.tv_commit))
        assertEquals("验证码不能为空", toast())
        put(m, R.id.edit_code, server.lastSmsCode("13900000021"))
        click(m.findViewById(R.id.tv_commit))
        waitFor("changed") { m.isFinishing }
        assertEquals("修改成功", toast())
        // A successful change also closes the bind screen underneath.
        assertTrue(b2.isFinishing)
        v = tab(main)
        waitFor("new account shown") { tv(v, R.id.tv_alipay) == "ls@example.com" }
    }

    @Test
    fun withdraw() {
        login("13800000002")
        val (main, v) = mine()
        click(v.findViewById(R.id.tv_tixian))
        val w = follow(main, WithdrawAty::class.java)
        val rv = w.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("amounts") { rv.childCount > 1 }
        // The adapter holds five amounts but only some are laid out at first, hence the wait for
        // more than one child.
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals("可用余额：5.00", text(w, R.id.tv_money))
        val (one, ten) = (0..1).map { rv.getChildAt(it) }
        assertEquals(listOf("1", "元", "1", "10", "元", "10"), texts(one) + texts(ten))
        // Only the 10 option shows imgv_01, and picking it with 5.00 available still leaves no
        // amount chosen.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(one, ten).map { it.findViewById<View>(R.id.imgv_01).visibility })
        click(w.findViewById(R.id.tv_commit))
        assertEquals("请选择提现金额", toast())
        click(ten)
        click(w.findViewById(R.id.tv_commit))
        assertEquals("请选择提现金额", toast())
        click(one)
        click(w.findViewById(R.id.tv_commit))
        waitToast("提现申请已提交")
        // A 1.00 withdrawal leaves 4.00 once the balance reloads.
        waitFor("balance reloaded") { text(w, R.id.tv_money) == "可用余额：4.00" }
    }

    @Test
    fun records() {
        login("13800000002")
        // Eleven additions of 1 take the income total to 66.00, up from the seeded 55.00. Together
        // with eleven withdrawals of 1, this gives both lists a second page: 10 rows at first, 12
        // after the next page loads.
        repeat(11) { server.addBalance("13800000002", "1") }
        val (main, v) = mine()
        repeat(11) { ask { Mine().addCash(it, "alipay", "1") } }
        click(v.findViewById(R.id.tv_inout))
        val o = follow(main, OutInAty::class.java)
        // The two pager fragments, income and then withdrawals, both exist from the start.
        val (inc, out) = o.supportFragmentManager.fragments.map { it.view!! }
        val rvIn = inc.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("income") { rvIn.childCount > 0 }
        assertEquals("66.00元", tv(inc, R.id.tv_total_money))
        assertEquals(listOf("平台奖励", "1.00"), texts(rvIn.getChildAt(0)).filter { !it.contains(":") })
        assertEquals(10, rvIn.adapter!!.itemCount)
        // Scrolls to the last row of the first page. A pull-up that fails offline must keep the
        // rows, so the next pull loads page 2 and reaches 12.
        rvIn.scrollToPosition(9)
        idle()
        failLoadMore(inc)
        drag(inc.findViewById(R.id.refreshLayout), -400f)
        waitFor("page 2") { rvIn.adapter!!.itemCount == 12 }

        click(o.findViewById(R.id.tv_out))
        assertEquals(1, o.findViewById<ViewPager>(R.id.viewpager).currentItem)
        // The selected tab's text turns white and the other tab's text takes main_color.
        assertEquals(listOf(0xFFFFFFFF.toInt(), w(o, R.color.main_color)), listOf(R.id.tv_out, R.id.tv_in).map { o.findViewById<TextView>(it).currentTextColor })
        val rvOut = out.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("withdrawals") { rvOut.childCount > 0 }
        // The newest withdrawal comes first and is still under review.
        assertEquals("+￥1.00", tv(rvOut.getChildAt(0), R.id.tv_money))
        assertEquals("审核中", tv(rvOut.getChildAt(0), R.id.tv_status))
        assertEquals(10, rvOut.adapter!!.itemCount)
        rvOut.scrollToPosition(9)
        idle()
        failLoadMore(out)
        drag(out.findViewById(R.id.refreshLayout), -400f)
        waitFor("page 2 of withdrawals") { rvOut.adapter!!.itemCount == 12 }
    }

    @Test
    fun alipayChangeFailures() {
        login("13800000003")
        val (main, v) = mine()
        click(v.findViewById(R.id.relay_bind_alipay))
        val b = follow(main, BindAlipayAty::class.java)
        click(b.findViewById(R.id.tv_right))
        // With the server stopped, the modify screen's first load fails and shows a retry tip, and
        // the send button keeps its idle label.
        server.stop()
        val m = follow(b, ModifyAlipayAty::class.java)
        waitFor("error tip") { tip(m) == listOf("加载失败，点击重试") }
        assertEquals("获取验证码", text(m, R.id.tv_sendcode))
        // After the restart, the retry reaches the new server, which answers 请先登录; no code is sent
        // and tv_des stays empty.
        restart()
        click(m.findViewById(R.id.loadingTip))
        waitToast("请先登录")
        assertEquals(listOf("获取验证码", ""), listOf(text(m, R.id.tv_sendcode), text(m, R.id.tv_des)))
        // After logging in again, sending works; the wrong code x is rejected and neither screen
        // closes.
        login("13800000003")
        click(m.findViewById(R.id.tv_sendcode))
        waitFor("code sent") { text(m, R.id.tv_des) == "验证码已发送13800000003手机，请注意查收！" }
        for ((id, s) in listOf(R.id.edit_name to "小刚", R.id.edit_account to "xg@example.com", R.id.edit_code to "x")) put(m, id, s)
        click(m.findViewById(R.id.tv_commit))
        waitToast("验证码错误")
        assertFalse(m.isFinishing || b.isFinishing)
    }

    /**
     * Reads a color resource to compare with a text color.
     */
    private fun w(o: android.app.Activity, id: Int) = o.resources.getColor(id)
}
