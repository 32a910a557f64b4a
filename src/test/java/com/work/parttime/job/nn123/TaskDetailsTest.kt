/*
 * Robolectric tests of task details and the user's tasks. They cover claiming a task and
 * submitting proof images, sharing and saving text, pictures and video, the video dialog and image
 * viewer, the "my tasks" tabs with their paging, account verification, and the rules of the
 * proof-image grid. Server-side state is prepared through `api`, which signs and posts form data
 * as the app does, and through `verify`, which leaves account `m` logged in and approved. A
 * typical step changes state with `server.reviewUserTasks` or `server.login` and then drives the
 * UI, usually with a refresh via `pull` or `drag`, or with a click. The step then waits for the
 * labels or the grid size to change. `grid` always holds one image tile per picked image plus an
 * add tile while images can still be added.
 */
package com.work.parttime.job.nn123

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.VideoView
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.ui.BigimgAty
import com.work.parttime.job.nn123.ui.MainAty
import com.work.parttime.job.nn123.ui.ShareDialog
import com.work.parttime.job.nn123.ui.WebAty
import com.work.parttime.job.nn123.ui.lar.BindPhoneAty
import com.work.parttime.job.nn123.ui.lar.LoginAllAty
import com.work.parttime.job.nn123.ui.mine.alipay.BindAlipayAty
import com.work.parttime.job.nn123.ui.mine.task.TaskMyAty
import com.work.parttime.job.nn123.ui.mine.task.TaskMyFrg
import com.work.parttime.job.nn123.ui.task.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class TaskDetailsTest : MineBase() {
    /**
     * The verified account whose tasks `server.reviewUserTasks(m, …)` approves or rejects.
     */
    private val m = "13800000002"

    /** Calls the server's API as the app does (signed, multipart with a small file part). */
    private fun api(path: String, vararg kv: String): JSONObject {
        // `kv` must come as key, value pairs; an odd count leaves a one-element chunk, and `it[1]`
        // then throws. The sorted map puts the fields in key order for the signature.
        val p = kv.toList().chunked(2).associate { it[0] to it[1] }.toSortedMap()
        // The sign is the lowercase hex MD5 of the entries joined as `key=value` with `&`. For
        // example, `mobile`=`1`, `event`=`register` is signed as `event=register&mobile=1`. `sign`
        // is added after hashing, so it is not part of its own input, and `%02x` on a byte always
        // gives two digits.
        p["sign"] = MessageDigest.getInstance("MD5").digest(p.entries.joinToString("&").toByteArray()).joinToString("") { "%02x".format(it) }
        val c = URL(host + path).openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b")
        // Each field goes in its own part under boundary `b`, followed by a one-byte `file` part
        // named `a.png` and the closing `--b--`.
        c.outputStream.write((p.entries.joinToString("") { "--b\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n" } +
                "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\nx\r\n--b--\r\n").toByteArray())
        // Reading the input stream sends the request; `HttpURLConnection` throws an `IOException`
        // there on an error status instead of returning a body.
        return JSONObject(c.inputStream.reader().readText())
    }

    /**
     * Uploads the dummy file part and returns the stored file's URL from `data.url`.
     */
    private fun up(t: String) = api("api/common/upload", "token", t).getJSONObject("data").getString("url")

    /** Logs [m] in with an approved verification; returns the token. */
    private fun verify(): String {
        login(m)
        val t = PreferencesUtils.getString(app, "token")
        api("api/user_verify/upAccVerifyImg", "token", t, "we_img", up(t))
        server.reviewVerify(m, true)
        return t
    }

    private fun pick(a: Activity) {
        // The next started intent must be the content picker, which also consumes it so later
        // checks see only newer intents.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, i.action)
        val f = File(app.cacheDir, "p.png")
        // A 9×9 PNG is enough for the picker result to point at a real image.
        f.outputStream().use { Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /**
     * Sends seven touch events sharing one down time: action 0 (down), five of action 2 (move) and
     * action 1 (up). The y coordinate runs from 50 to 410 in 60-pixel steps, a 360-pixel downward
     * drag that starts a refresh.
     */
    private fun pull(v: View) {
        val t = SystemClock.uptimeMillis()
        for (i in 0..6) v.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) 0 else if (i == 6) 1 else 2, 50f, 50f + 60 * i, 0))
    }

    private fun details(flag: String, row: Int): TaskListDetailsAty {
        val l = open(TaskListAty::class.java, Bundle().apply { putString("flag_text", flag) })
        val rv = l.findViewById<RecyclerView>(R.id.recyclerview)
        // Waits until the row exists before clicking it, since the list fills asynchronously.
        waitFor("list") { rv.childCount > row }
        click(rv.getChildAt(row))
        val d = follow(l, TaskListDetailsAty::class.java)
        // The loading tip being gone means the details have loaded and `tv_next` shows the real
        // state.
        waitFor("details") { d.findViewById<View>(R.id.loadingTip).visibility == View.GONE }
        return d
    }

    private fun next(d: Activity) = text(d, R.id.tv_next)
    private fun grid(d: Activity) = d.findViewById<RecyclerView>(R.id.recyclerview2)
    /**
     * The add tile is always the last child of the grid, so this clicks it whatever the number of
     * images.
     */
    private fun addTile(d: Activity) = click(grid(d).let { it.getChildAt(it.childCount - 1) })
    private fun dialog(d: Activity, opt: Int) {
        // `tv_save` opens a `ShareDialog`; `opt` picks which of its actions is clicked.
        click(d.findViewById(R.id.tv_save))
        val g = ShadowDialog.getLatestDialog()
        assertTrue(g is ShareDialog)
        click(g.findViewById(opt))
    }
    private fun clip() = (app.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * The share text the stub gives text-share task `n`.
     */
    private fun shareText(n: Int) = "分享赚：每天分享一条，轻松赚零花钱！（文字分享任务$n）"

    /** Claim redirects (-1/-2/-3), claim, proof images (pick, delete, none), a refused upload, submit, reject and resubmit. */
    @Test
    fun claimAndSubmit() {
        login(m)
        val d = details("shareSrc", 0)
        val next = d.findViewById<View>(R.id.tv_next)
        // Each click on `tv_next` below meets the next unmet precondition in turn: verification,
        // Alipay binding, phone binding. Once all are met, the click claims the task.
        assertEquals("领取任务", next(d))
        click(next)
        waitToast("请先完成账号认证")
        follow(d, ReviewUserAty::class.java)
        val n = "13900000009"
        api("api/sms/send", "mobile", n, "event", "register")
        // Registers a new account with the SMS code the stub issued, so that the next check fails
        // on the missing Alipay binding instead of on verification.
        api("api/user/register", "mobile", n, "password", "123456", "captcha", server.lastSmsCode(n))
        login(n)
        click(next)
        waitToast("请先绑定支付宝")
        follow(d, BindAlipayAty::class.java)
        val w = JSONObject(URL(host + "sns/oauth2/access_token?code=c").readText())
        // Logs in through the stub's OAuth token endpoint and `thirdLogin`, and stores the token
        // directly, giving an account without a bound phone.
        PreferencesUtils.putString(app, "token", api("api/user/thirdLogin", "access_token", w.getString("access_token"), "openid", w.getString("openid")).getJSONObject("data").getString("token"))
        click(next)
        waitToast("请先绑定手机号")
        follow(d, BindPhoneAty::class.java)
        // Switches back to the verified account `m`, which passes every check, so the next click
        // claims the task.
        verify()
        click(next)
        waitFor("claimed") { next(d) == "提交审核" }
        click(next)
        // Submitting with no images is refused locally with a toast.
        assertEquals("请上传图片", toast())
        // Before each add the grid must hold `it + 1` children (images so far plus the add tile),
        // so that the previous pick has been applied.
        repeat(2) { waitFor { grid(d).childCount == it + 1 }; addTile(d); pick(d) }
        waitFor("2 images") { grid(d).childCount == 3 }
        // Deleting the first image leaves one image plus the add tile.
        click(grid(d).getChildAt(0).findViewById(R.id.imgv_delete))
        waitFor("deleted") { grid(d).childCount == 2 }
        // A server-side login of `m` makes the next submit get the login-required toast, with the
        // progress dialog closed afterwards.
        server.login(m, "123456")
        click(next)
        waitToast("请先登录")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        login(m)
        click(next)
        waitFor("submitted") { next(d) == "审核中" }
        assertEquals("提交成功，等待审核", toast())
        // The stub rejects `m`'s submission; only the refresh makes the details show the rejected
        // state, with the kept image and the add tile back.
        server.reviewUserTasks(m, false)
        pull(d.findViewById(R.id.refreshLayout))
        waitFor("rejected") { next(d) == "未通过" && grid(d).childCount == 2 }
        addTile(d)
        pick(d)
        waitFor("added") { grid(d).childCount == 3 }
        click(next)
        // In review the add tile is hidden, so two children means the two submitted images.
        waitFor("resubmitted") { next(d) == "审核中" && grid(d).childCount == 2 }
        assertTrue(texts(grid(d)).isEmpty())
    }

    /** Share/copy text, share one picture (nothing while the media store refuses it), save several, download the video with progress. */
    @Test
    fun shareAndSave() {
        grantStorage()
        var d = details("sharePicture", 0)
        dialog(d, R.id.tv_wei2)
        // No output stream is registered for the media store yet, so saving the picture fails. The
        // app deletes the inserted row, and no share activity starts.
        waitFor("media store refused") { shadowOf(app.contentResolver).deletedUris.isNotEmpty() }
        assertNull(shadowOf(d).nextStartedActivity)
        // Registers a writable stream at the media URI that the image share below is asserted to
        // carry.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), java.io.ByteArrayOutputStream())
        d = details("shareSrc", 0)
        assertEquals("分享", text(d, R.id.tv_save))
        dialog(d, R.id.tv_wei)
        val i = shadowOf(d).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, shareText(1)), listOf(i.action, i.getStringExtra(Intent.EXTRA_TEXT)))
        dialog(d, R.id.tv_save)
        assertEquals(listOf(shareText(1), "复制成功"), listOf(clip(), toast()))
        d = details("sharePicture", 0)
        assertEquals("分享图片", text(d, R.id.tv_save))
        dialog(d, R.id.tv_wei2)
        waitFor("image share") { shadowOf(d).peekNextStartedActivity() != null }
        // The image share is wrapped in a chooser, so the real send intent is read from
        // `EXTRA_INTENT`.
        val c = shadowOf(d).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("image/*", "content://media/external/images/media/2"), listOf(c.type, c.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()))
        d = details("sharePicture", 1)
        assertEquals("保存图片", text(d, R.id.tv_save))
        click(d.findViewById(R.id.tv_save))
        val dir = File(Environment.getExternalStorageDirectory(), "分享赚")
        // The multi-picture task saves three files, indexed 0 to 2, under the external `分享赚`
        // folder.
        waitFor("3 images") { (0..2).all { File(dir, "多图分享任务1_14_${it}_img.png").length() > 0 } }
        click(d.findViewById(R.id.tv_save))
        // A second save answers with a toast at once, since the files already exist.
        assertEquals("图片已保存", toast())
        d = details("shareVideo", 0)
        dialog(d, R.id.tv_save)
        waitFor("video") { toast()?.startsWith("视频已保存") == true }
        val pb = d.findViewById<ProgressBar>(R.id.pbProgress)
        // After the download the progress bar is full and the button label changes to the
        // video-share label.
        assertEquals(listOf(pb.max, "分享视频"), listOf(pb.progress, text(d, R.id.tv_save)))
        // The downloaded video is 48 × 1024 = 49152 bytes.
        assertEquals(48 * 1024L, File(dir, "视频分享任务1_16.mp4").length())
        dialog(d, R.id.tv_save)
        // Saving again is answered by the already-exists toast instead of a second download.
        assertEquals("视频已存在", toast())
    }

    /** Video dialog (播放地址为空 on a task without a video, shown for a video task without pictures), link page, copy text, image viewer. */
    @Test
    fun detailsExtras() {
        val l = open(TaskListAty::class.java, Bundle().apply { putString("flag_text", "shareVideo") })
        waitFor("list") { l.findViewById<RecyclerView>(R.id.recyclerview).childCount > 0 }
        click(l.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(0))
        var d = follow(l, TaskListDetailsAty::class.java)
        waitFor("details") { d.findViewById<View>(R.id.loadingTip).visibility == View.GONE }
        // The first video task opens a `TaskVideoDialog` whose `VideoView` points at the stub's
        // video file.
        click(d.findViewById(R.id.v_video))
        val v = ShadowDialog.getLatestDialog()
        assertTrue(v is TaskVideoDialog && v.isShowing)
        assertEquals(host + "files/task_video.mp4", shadowOf(v.findViewById<VideoView>(R.id.videoview)).videoURIString)
        d = details("shareSrc", 1)
        click(d.findViewById(R.id.v_video))
        // The second text task has no video, so tapping the video area only toasts.
        assertEquals("播放地址为空", toast())
        assertEquals("查看任务链接：文字分享任务2", text(d, R.id.tv_link_desc))
        click(d.findViewById(R.id.tv_link_desc))
        assertEquals(host + "page/task", shadowOf(follow(d, WebAty::class.java).findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        click(d.findViewById(R.id.tv_share2))
        assertEquals(listOf(shareText(2), "复制成功"), listOf(clip(), toast()))
        d = details("sharePicture", 1)
        click(d.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(1))
        // The second of three pictures opens the viewer titled with a 1-based position, `2/3`.
        assertEquals("2/3", text(follow(d, BigimgAty::class.java), R.id.tv_title))
        d = details("shareVideo", 1)
        click(d.findViewById(R.id.v_video))
        val v2 = ShadowDialog.getLatestDialog()
        // Another video task opens a new dialog instance, not the earlier one.
        assertTrue(v2 is TaskVideoDialog && v2 !== v && v2.isShowing)
    }

    /** 我的任务 needs login; the user's tasks of each status under its tab, of each type under its type tab; a row opens its details; a refresh drops rows gone from a tab. */
    @Test
    fun myTasks() {
        val main = open(MainAty::class.java)
        click(main.findViewById(R.id.linlay_03))
        val entry = main.findViewById<View>(R.id.linlay_my_task)
        click(entry)
        // Without login, the "my tasks" entry opens the login screen instead.
        follow(main, LoginAllAty::class.java)
        val t = verify()
        // Claims tasks 1, 2, 3, 4 and 13 and keeps the ids of the user's task records.
        val c = listOf(1, 2, 3, 4, 13).map { api("api/task/addTask", "token", t, "id", "$it").getJSONObject("data").getString("id") }
        val u = up(t)
        // For k=0 the submission is approved (completed), for k=1 it is rejected (failed), and for
        // k=2 it stays in review. Task 4 is never submitted (in progress), which gives the order
        // 4, 3, 1, 2 across the status tabs checked below. Task 13 appears only under the picture
        // type tab.
        for (k in 0..2) {
            api("api/task/saveTask", "token", t, "id", c[k], "auth_img", u)
            if (k < 2) server.reviewUserTasks(m, k == 0)
        }
        click(entry)
        val a = follow(main, TaskMyAty::class.java)
        val f = a.supportFragmentManager.fragments[0] as TaskMyFrg
        assertEquals(listOf("进行中", "审核中", "已完成", "未通过"), texts(f.view!!.findViewById(R.id.layoutTab)))
        val lists = f.list_frg!!.map { it.view!!.findViewById<RecyclerView>(R.id.recyclerview) }
        waitFor("lists") { lists.all { it.childCount == 1 } }
        assertEquals(listOf(4, 3, 1, 2).map { "文字分享任务$it" }, lists.map { texts(it)[0] })
        click(lists[1].getChildAt(0))
        val d = follow(a, TaskListDetailsAty::class.java)
        waitFor("details") { next(d) == "审核中" }
        // Approving the in-review task and refreshing that tab leaves it empty with the no-data
        // tip.
        server.reviewUserTasks(m, true)
        val review = f.list_frg!![1].view!!
        drag(review.findViewById(R.id.refreshLayout), 400f)
        waitFor("reviewed away") { lists[1].adapter!!.itemCount == 0 && texts(review.findViewById(R.id.loadingTip)) == listOf("暂无数据") }
        click(a.findViewById(R.id.tv_02))
        // The type tab adds a new `TaskMyFrg`, so the last fragment holds the picture tasks.
        val p = (a.supportFragmentManager.fragments.last() as TaskMyFrg).list_frg!![0].view!!.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("picture tasks") { p.childCount == 1 && texts(p)[0] == "单图分享任务" }
    }

    /** My tasks: a failed load-more is asked for again by the next one. */
    @Test
    fun myTasksPaging() {
        val t = verify()
        // Eleven claimed tasks fill a first page of ten and leave one for page 2.
        for (i in 1..11) api("api/task/addTask", "token", t, "id", "$i")
        val a = open(TaskMyAty::class.java)
        val v = (a.supportFragmentManager.fragments[0] as TaskMyFrg).list_frg!![0].view!!
        val rv = v.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("page 1") { rv.adapter?.itemCount == 10 }
        rv.scrollToPosition(9)
        idle()
        // After the failed load-more, the next pull-up must ask for page 2 again and reach eleven
        // rows.
        failLoadMore(v)
        drag(v.findViewById(R.id.refreshLayout), -400f)
        waitFor("page 2") { rv.adapter!!.itemCount == 11 }
    }

    /** 请选择图片 with none, pick → upload → submit closes; reopened it shows 审核中 and the history. */
    @Test
    fun verification() {
        login("13800000003")
        val main = open(MainAty::class.java)
        click(main.findViewById(R.id.linlay_03))
        click(main.findViewById(R.id.relay_level))
        var r = follow(main, ReviewUserAty::class.java)
        waitFor("verify") { r.findViewById<View>(R.id.loadingTip).visibility == View.GONE }
        assertEquals("普通会员", text(r, R.id.tv_level))
        click(r.findViewById(R.id.tv_commit))
        // Committing without an image is refused locally with a toast.
        assertEquals("请选择图片", toast())
        click(r.findViewById(R.id.imgv))
        pick(r)
        // The upload's progress dialog closing means the image is on the server before commit.
        waitFor("upload") { !ShadowDialog.getLatestDialog().isShowing }
        click(r.findViewById(R.id.tv_commit))
        waitFor("submitted") { r.isFinishing }
        assertEquals("提交成功，请等待审核", toast())
        click(main.findViewById(R.id.relay_level))
        r = follow(main, ReviewUserAty::class.java)
        // Once submitted, the commit button shows the in-review label and the history shows the
        // review status.
        waitFor("reopened") { text(r, R.id.tv_commit) == "审核中" }
        assertEquals("审核状态：审核中", texts(r.findViewById(R.id.recyclerview))[0])
        click(r.findViewById(R.id.imgv))
        // While in review, tapping the image starts no picker.
        assertNull(shadowOf(r).nextStartedActivity)
    }

    /** Proof-image grid: five at most, a proof image opens the viewer, 审核中 is read-only, an unchanged resubmit. */
    @Test
    fun proofImageRules() {
        // Claims task 1 for the verified account so the details open in the submit state.
        api("api/task/addTask", "token", verify(), "id", "1")
        val d = details("shareSrc", 0)
        assertEquals("提交审核", next(d))
        // Five picks fill the grid to five images plus the add tile; tapping the tile again starts
        // no picker, so five is the limit.
        repeat(5) { waitFor { grid(d).childCount == it + 1 }; addTile(d); pick(d) }
        waitFor("5 images") { grid(d).childCount == 6 }
        addTile(d)
        assertNull(shadowOf(d).nextStartedActivity)
        click(grid(d).getChildAt(1))
        // Opening the second proof image shows the viewer at `2/5`.
        assertEquals("2/5", text(follow(d, BigimgAty::class.java), R.id.tv_title))
        click(d.findViewById(R.id.tv_next))
        // In review the add tile is gone and no delete icon is visible.
        waitFor("submitted") { next(d) == "审核中" && grid(d).childCount == 5 }
        fun deletes() = (0 until grid(d).childCount).count { grid(d).getChildAt(it).findViewById<View>(R.id.imgv_delete).visibility == View.VISIBLE }
        assertEquals(0, deletes())
        server.reviewUserTasks(m, false)
        pull(d.findViewById(R.id.refreshLayout))
        // After rejection the add tile returns and all five delete icons show; resubmitting
        // without changes is accepted.
        waitFor("rejected") { next(d) == "未通过" && grid(d).childCount == 6 }
        assertEquals(5, deletes())
        click(d.findViewById(R.id.tv_next))
        waitFor("resubmitted") { next(d) == "审核中" }
    }
}
