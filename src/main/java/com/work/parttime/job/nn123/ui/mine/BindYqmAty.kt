/*
 * Binds an invite code to the account. The commit button opens a progress dialog and sends the
 * field's text through Mine.updateProfile, in the second slot, with null in the other two. The
 * reply handler always shows the server message and finishes only on code "1".
 */
package com.work.parttime.job.nn123.ui.mine

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BaseAty
import org.xutils.http.RequestParams

/**
 * 绑定邀请码
 *
 */
class BindYqmAty : BaseAty() {
    /**
     * Created in initView; the update is skipped while it is null.
     */
    private var mine: Mine? = null

    override fun getLayoutId(): Int {
        return R.layout.aty_bind_yqm
    }

    override fun initView() {
        mine = Mine()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top) as RelativeLayout, findViewById(R.id.imgv_ttt) as ImageView, R.color.main_color)
        (findViewById(R.id.tv_title) as TextView).text = "绑定邀请码"
        (findViewById(R.id.relay_back) as RelativeLayout)
                .setOnClickListener { finish() }
        // Links the input with the cancel icon through MyUtils; how they interact is set inside
        // addEditTextListen.
        MyUtils.with().addEditTextListen(findViewById(R.id.edit_yqm) as EditText, findViewById(R.id.ic_cancel) as ImageView)
        (findViewById(R.id.tv_commit) as TextView).setOnClickListener {
            // No check on the input, so an empty field is sent as "".
            startProgressDialog()
            mine?.updateProfile(this@BindYqmAty, null, (findViewById(R.id.edit_yqm) as EditText).text.toString(), null)
        }
    }

    public override fun onComplete(params: RequestParams?, response: String?, type: String?) {
        super.onComplete(params, response, type)
        stopProgressDialog()
        val map = JSONUtils.parseKeyAndValueToMap(response)
        // A null parse result throws here. The msg is shown for every reply, so a success message
        // appears just before the screen closes.
        showShortToast(map!!["msg"])
        if ("1" == map["code"]) {
            finish()
        }
    }
}
