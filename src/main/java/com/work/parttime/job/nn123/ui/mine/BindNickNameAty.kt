/*
 * Changes the user's nickname. The commit button rejects an empty field, opens a progress dialog
 * and sends only the nickname through Mine.updateProfile. On code "1" the reply handler stores the
 * field's text under the "nickname" preference and finishes; any other code shows the server
 * message.
 */
package com.work.parttime.job.nn123.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.rentatro.replugin.work_pay.BaseAty
import org.xutils.http.RequestParams

/**
 * 绑定昵称
 *
 */
class BindNickNameAty : BaseAty() {
    /**
     * Created in initView; the update is skipped while it is null.
     */
    private var mine: Mine? = null

    override fun initView() {
        mine = Mine()
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_bind_nickname
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top) as RelativeLayout, findViewById(R.id.imgv_ttt) as ImageView, R.color.main_color)
        (findViewById(R.id.tv_title) as TextView).text = "修改昵称"
        (findViewById(R.id.relay_back) as RelativeLayout)
                .setOnClickListener { finish() }

        (findViewById(R.id.tv_commit) as TextView).setOnClickListener {
            // Only emptiness is checked; a nickname of spaces passes.
            val nickname = (findViewById(R.id.edit_yqm) as EditText).text.toString()
            if (TextUtils.isEmpty(nickname)) {
                showShortToast("昵称不能为空！")
                return@setOnClickListener
            }
            startProgressDialog()
            // The field is read again for the request, and null fills the other two profile slots,
            // so only the nickname is sent.
            mine?.updateProfile(this@BindNickNameAty, (findViewById(R.id.edit_yqm) as EditText).text.toString(), null, null)
        }
    }

    public override fun onComplete(params: RequestParams?, response: String?, type: String?) {
        super.onComplete(params, response, type)
        stopProgressDialog()
        val map = JSONUtils.parseKeyAndValueToMap(response)
        // A null parse result throws here; the dialog is already closed.
        if ("1" == map!!["code"]) {
            // Reads the field when the reply arrives, so the stored nickname is whatever the field
            // holds at that moment.
            PreferencesUtils.putString(this, "nickname", (findViewById(R.id.edit_yqm) as EditText).text.toString())
            finish()
        } else {
            showShortToast(map["msg"])
        }
    }
}
