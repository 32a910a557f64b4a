/*
 * Robolectric tests of the profile screens. `personalInfo` works on an existing account and covers
 * its nickname, copying its invite code, uploading an avatar from a picker result, an upload
 * refused after a server-side login, editing the nickname and logging out. `bindInviteCode`
 * registers a fresh user and binds an inviter, first with an unknown code and then with a valid
 * one. State flows through the stub `server` and through the preferences that the app writes
 * (`avatar`, `token`, `mobile`). The screens are refreshed by `pause().resume()` or by calling
 * `tab` again.
 */
package com.work.parttime.job.nn123

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.ui.mine.BindNickNameAty
import com.work.parttime.job.nn123.ui.mine.BindYqmAty
import com.work.parttime.job.nn123.ui.mine.MineInfoAty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ProfileTest : MineBase() {
    @Test
    fun personalInfo() {
        // The nickname and the invite code asserted below (`小红`, `YQ1002`) are those of this
        // account in the stub server's data.
        login("13800000002")
        var (main, v) = mine()
        click(v.findViewById(R.id.relay_mine))
        val c = go(main, MineInfoAty::class.java)
        val a = c.get()
        assertEquals("小红", text(a, R.id.tv_nickname))
        click(a.findViewById(R.id.imgv_copty))
        // The toast is read at once without waiting, so copying happens synchronously on the
        // click.
        assertEquals("复制成功", toast())
        assertEquals("YQ1002", (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)

        click(a.findViewById(R.id.imgv_head))
        val png = File(app.cacheDir, "pick.png")
        // Writes a real 300×200 PNG into the cache so that the picker result points at a file the
        // app can read.
        png.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the intent started by the avatar tap with the PNG's file URI, as a gallery
        // picker would.
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The upload's progress dialog closing marks the end of the upload.
        waitFor("avatar saved") { !ShadowDialog.getLatestDialog().isShowing }
        v = tab(main)
        // The saved avatar becomes a URL under the stub host's `uploads/` path.
        waitFor("new avatar") { PreferencesUtils.getString(app, "avatar").startsWith(host + "uploads/") }
        // Logging the same account in again on the server side causes the next upload to be
        // answered with the login-required toast, and the dialog is expected to be closed by then.
        server.login("13800000002", "123456")
        click(a.findViewById(R.id.imgv_head))
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitToast("请先登录")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Logs back in so that the nickname and logout steps run with a valid token.
        login("13800000002")

        click(a.findViewById(R.id.relay_nickname))
        val n = go(a, BindNickNameAty::class.java).get()
        click(n.findViewById(R.id.tv_commit))
        // An empty nickname is refused locally: the toast is present right after the click.
        assertEquals("昵称不能为空！", toast())
        put(n, R.id.edit_yqm, "红红")
        click(n.findViewById(R.id.tv_commit))
        waitFor("nickname saved") { n.isFinishing }
        // `MineInfoAty` shows the new nickname only after this pause/resume cycle.
        c.pause().resume()
        assertEquals("红红", text(a, R.id.tv_nickname))

        click(a.findViewById(R.id.tv_lougout))
        assertTrue(a.isFinishing)
        assertFalse(Config.isLogin())
        // Concatenating both preferences and comparing with an empty string asserts that the token
        // and the mobile were both cleared.
        assertEquals("", PreferencesUtils.getString(app, "token") + PreferencesUtils.getString(app, "mobile"))
        assertEquals("未登录", tv(tab(main), R.id.tv_nickname))
    }

    @Test
    fun bindInviteCode() {
        // A freshly registered user has no inviter, so the inviter label is bare.
        use(newUser("13900000020"))
        var (main, v) = mine()
        assertEquals("邀请人:", tv(v, R.id.tv_nickname_yq))
        click(v.findViewById(R.id.relay_bind_yqm))
        val b = follow(main, BindYqmAty::class.java)
        val edit = b.findViewById<EditText>(R.id.edit_yqm)
        edit.setText("YQ9999")
        click(b.findViewById(R.id.tv_commit))
        // An unknown code keeps `BindYqmAty` open so the user can correct it; a valid code
        // finishes it.
        waitToast("邀请码不存在")
        assertFalse(b.isFinishing)
        edit.setText("YQ1001")
        click(b.findViewById(R.id.tv_commit))
        waitToast("绑定成功")
        assertTrue(b.isFinishing)
        v = tab(main)
        waitFor("inviter shown") { tv(v, R.id.tv_nickname_yq) == "邀请人: 小明  (YQ1001)" }
        click(v.findViewById(R.id.relay_bind_yqm))
        // Once an inviter is bound, the row answers with a toast at once instead of opening the
        // bind screen.
        assertEquals("您已经绑定邀请码", toast())
    }
}
