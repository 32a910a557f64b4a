/*
 * Checks the team and invite screens against the accounts from Seed.fill, where 13800000001 is 小明,
 * who invited 小红, who in turn invited 小刚. team() logs in as 小明 and walks the three team levels,
 * including the paged first-level list. invite() takes a fresh account through the rules page, the
 * enlarged QR code, the copied link and the WeChat share, which needs com.tencent.mm installed and
 * a phone bound before it shares.
 */
package com.work.parttime.job.nn123

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.webkit.WebView
import com.work.parttime.job.nn123.ui.BigimgAty
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.lar.BindPhoneAty
import com.work.parttime.job.nn123.ui.mine.GroupInviAty
import com.work.parttime.job.nn123.ui.mine.group.GroupMyAty
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

class TeamTest : MineBase() {
    @Test
    fun team() {
        // Adds eleven accounts, 13900000010 to 13900000020, all given YQ1001; together with 小红
        // they make the 12 first-level rows expected after the second page loads.
        for (i in 10..20) newUser("139000000$i", "YQ1001")
        login("13800000001")
        val main = open(MainAty::class.java)
        val v = tab(main)
        // 13 is the whole team the test goes on to expect: 12 first-level rows, 1 second-level row
        // and none at the third level.
        waitFor("user info") { tv(v, R.id.tv_group) == "13" }
        click(v.findViewById(R.id.linlay_my_group))
        val g = follow(main, GroupMyAty::class.java)
        assertEquals(listOf("一级团队", "二级团队", "三级团队"), texts(g.findViewById(R.id.layoutTab)))
        // Takes the first three fragments in manager order; it.view!! needs each of them to have
        // its view created by now.
        val (one, two, three) = g.supportFragmentManager.fragments.map { it.view!! }
        val rv = one.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("first level") { rv.childCount > 0 }
        // 55.00元 here and 15.00元 for 小刚 below agree with Seed.fill crediting each user cashed +
        // 500: 5000 + 500 = 5500 and 1000 + 500 = 1500, read as hundredths.
        assertEquals(listOf("小红", "邀请人：", "小明", "55.00元"), texts(rv.getChildAt(0)))
        assertEquals(10, rv.adapter!!.itemCount)
        // Scrolling to the tenth row and idling lets the list settle before the upward drag of
        // 400, which must bring in the last 2 of 12 rows.
        rv.scrollToPosition(9)
        idle()
        failLoadMore(one)
        drag(one.findViewById(R.id.refreshLayout), -400f)
        waitFor("page 2") { rv.adapter!!.itemCount == 12 }
        val rv2 = two.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("second level") { rv2.childCount == 1 }
        assertEquals(listOf("小刚", "邀请人：", "小红", "15.00元"), texts(rv2.getChildAt(0)))
        waitFor("third level") { texts(three.findViewById(R.id.loadingTip)) == listOf("暂无数据") }
        // Child 0 of layoutTab is the tab row that SlidingTabLayout builds, and its child 2 is the
        // third tab, whose click sets the pager to page 2.
        click((g.findViewById<android.view.ViewGroup>(R.id.layoutTab).getChildAt(0) as android.view.ViewGroup).getChildAt(2))
        assertEquals(2, g.findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    @Test
    fun invite() {
        use(newUser(null))
        val (main, v) = mine()
        click(v.findViewById(R.id.relay_wei))
        val a = follow(main, GroupInviAty::class.java)
        // 邀请规则 is the heading of Seed.SPREAD_RULE, which must reach the WebView through
        // loadDataWithBaseURL.
        waitFor("rules") { shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL?.data?.contains("邀请规则") == true }
        click(a.findViewById(R.id.imgv_crode))
        val big = follow(a, BigimgAty::class.java)
        assertEquals(listOf(host + "files/qr_YQ1004.png"), big.intent.getStringArrayListExtra("list"))
        assertEquals("1/1", text(big, R.id.tv_title))
        click(a.findViewById(R.id.imgv_link))
        assertEquals("复制成功", toast())
        assertEquals(host + "page/invite?code=YQ1004", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        click(a.findViewById(R.id.imgv_wei))
        assertEquals("请先安装微信", toast())
        // Registering com.tencent.mm lets the next click pass the install check and reach the
        // phone check.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        click(a.findViewById(R.id.imgv_wei))
        assertEquals("未绑定手机号", toast())
        val b = follow(a, BindPhoneAty::class.java)
        put(b, R.id.edit_phone, "13900000025")
        click(b.findViewById(R.id.tv_sendcode))
        waitFor("code") { text(b, R.id.edit_code).isNotEmpty() }
        click(b.findViewById(R.id.tv_commit))
        waitFor("phone bound") { b.isFinishing }

        val img = ByteArrayOutputStream()
        // Whatever the app writes to this media URI lands in img, so the saved picture can be
        // decoded below.
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), img)
        click(a.findViewById(R.id.imgv_wei))
        var share: Intent? = null
        waitFor("share") { started(a)?.also { share = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, share!!.action)
        val send = share!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", send.type)
        assertEquals("content://media/external/images/media/1", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals(96, BitmapFactory.decodeByteArray(img.toByteArray(), 0, img.size()).width)
    }
}
